/*
 * Runs inside the save transaction of the period-end transfer bill and keeps three stored record
 * sets in step with the bill's entries: percent expressions (gl_autotrans_percent), data
 * expressions (gl_autotransexpression) and accounting-dimension rows (gl_finalprocess_assgrp). The
 * caller passes everything through OperateOption variables: JSON lists of ids or rowids to delete,
 * JSON maps from entry rowid to a serialized record, and the org id. beginOperationTransaction
 * first carries out the explicit deletions. It then replaces stored records with fresh copies
 * rebuilt from the cached ones, matched by org and rowid, and finally removes percent expressions
 * that no longer apply. AutoTransSaveValidator is registered as the validator for the operation.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 期末结转处理的保存操作插件
 * 
 */
public class AutoTransSavePlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * Option variable holding the org id as a decimal string. The explicit deletions parse it with
	 * Long.valueOf, so it must be present and numeric whenever the data or dimension delete list
	 * is non-empty.
	 */
	private static final String OPTION_KEY_ORG = "option-key-org";
	
	/**
	 * This key and the next two name option variables that carry JSON arrays: rowids of data
	 * expressions, rowids of dimension rows, and ids of percent expressions to delete.
	 */
	private static final String CACHE_KEY_DATADELROWIDS = "pagecahce-datadelrow-list";
	
	private static final String CACHE_KEY_ASSGRPDELROWIDS = "pagecahce-assgrpdelrow-list";
	
	private static final String CACHE_KEY_PERCENTDELROWIDS = "pagecahce-percentdelrow-list";
	
	/**
	 * This key and the next name option variables that carry a JSON object mapping an entry rowid
	 * to the serialized data expression or dimension record for that entry.
	 */
	private static final String CACHE_KEY_DATAEXP = "pagecahce-dataexp-map";
	
	private static final String CACHE_KEY_ASSGRPEXP = "pagecahce-assgrpexp-map";
	
	/**
	 * Rowid fields that link a stored dimension row (this one) or data expression (next) to the
	 * bill entry whose autorowid holds the same value.
	 */
	private static final String ASSGRPEXP_ROWID_KEY = "assgrprow";
	
	private static final String DATAEXP_ROWID_KEY = "autorowid";
	
	private static final String ENTITY_ASSGRP = "gl_finalprocess_assgrp";
	
	private static final String ENTITY_DATAEXP = "gl_autotransexpression";
	
	private static final String ENTITY_PERCENTEXP = "gl_autotrans_percent";
	
	private static final String Key_Entryentity = "autotransentry";
	
	private static final String Key_Rowid = "autorowid";

	private static final String Key_Datatype = "datasourcetype";

	private static final String Key_PercentType = "percenttype";
	
	private static final String Key_PercentExp = "percentexp";
	
	private static final String Key_Account = "accountid";
	
    private static final String Key_TransType = "transfertype";
	
	
	/**
	 * datasourcetype values for which an entry keeps a data expression. Every other type has its
	 * stored data expression deleted when the data cache map is non-empty.
	 */
	private static final String protransferout = "5";
	
	private static final String protransferin = "6";
	

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the entry fields that beginOperationTransaction reads, so they are loaded on the
        // bills it receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Key_Entryentity);
        fieldKeys.add(Key_Rowid);
        fieldKeys.add(Key_Datatype);
        fieldKeys.add(Key_Account);
        fieldKeys.add(Key_TransType);
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AutoTransSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	// The explicit deletions run first. If they ran after the saves below, a rowid present
    	// both in a delete list and in a cache map would lose its newly saved record.
    	OperateOption option = getOption();
    	DynamicObject[] bills = e.getDataEntities();
    	//删除预留比例
    	if (option.containsVariable(CACHE_KEY_PERCENTDELROWIDS)) {
    		String expsStr = option.getVariableValue(CACHE_KEY_PERCENTDELROWIDS);
    		if (StringUtils.isNotBlank(expsStr)) {
    			List<Object> exps = SerializationUtils.fromJsonString(expsStr, List.class);
    			if (!exps.isEmpty()) {
    				QFilter rowFilter = new QFilter("id", "in", exps);
    		    	DeleteServiceHelper.delete(ENTITY_PERCENTEXP, new QFilter[]{rowFilter});
    			}
    		}
    	}
    	//删除取数配置		
    	if (option.containsVariable(CACHE_KEY_DATADELROWIDS)) {
    		String rowidsStr = option.getVariableValue(CACHE_KEY_DATADELROWIDS);
    		if (StringUtils.isNotBlank(rowidsStr)) {
    			List<Object> rowids = SerializationUtils.fromJsonString(rowidsStr, List.class);
    			if (!rowids.isEmpty()) {
    				// The delete is limited to the org named in the option, so records with the
    				// same rowid under another org are kept.
    				String orgVal = option.getVariableValue(OPTION_KEY_ORG);
    				QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgVal));
    				QFilter rowFilter = new QFilter(DATAEXP_ROWID_KEY, "in", rowids);
    		    	DeleteServiceHelper.delete(ENTITY_DATAEXP, new QFilter[]{orgFilter, rowFilter});
    			}
    		}
    	}
    	//删除核算维度
    	if (option.containsVariable(CACHE_KEY_ASSGRPDELROWIDS)) {
    		String rowidsStr = option.getVariableValue(CACHE_KEY_ASSGRPDELROWIDS);
    		if (StringUtils.isNotBlank(rowidsStr)) {
    			List<Object> rowids = SerializationUtils.fromJsonString(rowidsStr, List.class);
    			if (!rowids.isEmpty()) {
    				String orgVal = option.getVariableValue(OPTION_KEY_ORG);
    				QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgVal));
    				QFilter rowFilter = new QFilter(ASSGRPEXP_ROWID_KEY, "in", rowids);
    		    	DeleteServiceHelper.delete(ENTITY_ASSGRP, new QFilter[]{orgFilter, rowFilter});
    			}
    		}
    	}
    	
    	//取数配置缓存
		Map<String, Object> allDataExpFromCache = null;
		// A missing or blank variable leaves the map null, and the matching save section below is
		// then skipped.
		if (option.containsVariable(CACHE_KEY_DATAEXP)) {
    		String dataExpMapStr = option.getVariableValue(CACHE_KEY_DATAEXP);
    		if (StringUtils.isNotBlank(dataExpMapStr)) {
    			allDataExpFromCache = SerializationUtils.fromJsonString(dataExpMapStr, Map.class);
    		}
    	}
		
		//核算维度缓存
		Map<String, Object> allAssgrpExpFromCache = null;
		if (option.containsVariable(CACHE_KEY_ASSGRPEXP)) {
    		String assgrpExpMapStr = option.getVariableValue(CACHE_KEY_ASSGRPEXP);
    		if (StringUtils.isNotBlank(assgrpExpMapStr)) {
    			allAssgrpExpFromCache = SerializationUtils.fromJsonString(assgrpExpMapStr, Map.class);
    		}
    	}
    	
		//保存取数配置
    	if (allDataExpFromCache != null && !allDataExpFromCache.isEmpty()) {
    		List<Long> orgids = new ArrayList<>(bills.length);
    		List<String> delRowids = new ArrayList<>();
    		List<DynamicObject> exps = new ArrayList<>();
    		MainEntityType dataExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP);
    		// Entries of type 5 or 6 that have a cached string get their stored expression
    		// replaced by a rebuilt copy. Entries of type 5 or 6 with no cache entry keep what is
    		// stored. Every other type is queued for deletion with no replacement. Example: entry
    		// A (type 5, cached), entry B (type 6, not cached), entry C (type 1) gives: A is
    		// deleted and re-saved, B is untouched, and C's expression is deleted.
    		for (DynamicObject bill : bills) {
    			orgids.add(Long.valueOf(bill.getLong("org.id")));
    			DynamicObjectCollection entries = bill.getDynamicObjectCollection(Key_Entryentity);
    			for (DynamicObject row : entries) {
    				String rowid = row.getString(Key_Rowid);
    				String type = row.getString(Key_Datatype);
    				if (protransferout.equals(type) || protransferin.equals(type)) {
    					Object dataExpStr = allDataExpFromCache.get(rowid);
    					if (StringUtils.isNotBlank(dataExpStr)) {
    						DynamicObject oldDataExpDyn = fromDynamicString(dataExpStr.toString(), dataExpEntityType);
    						DynamicObject newExpDyn = newDataExpDyn(oldDataExpDyn, dataExpEntityType);
    						exps.add(newExpDyn);
    						delRowids.add(rowid);
    					}
    				}
    				else {
    					delRowids.add(rowid);
    				}
    			}	
    		}
    		//删除旧的取数配置
    		if (!delRowids.isEmpty()) {
				// The delete matches the rowids against all orgs of the bills in this operation at
				// once. It runs before the save, because the rebuilt records carry the same rowids
				// and would otherwise be deleted along with the old ones.
				QFilter orgFilter = new QFilter("org", "in", orgids);
				QFilter rowFilter = new QFilter(DATAEXP_ROWID_KEY, "in", delRowids);
		    	DeleteServiceHelper.delete(ENTITY_DATAEXP, new QFilter[]{orgFilter, rowFilter});
			}
			//保存新的取数配置
			if (!exps.isEmpty()) {
				SaveServiceHelper.save(dataExpEntityType, exps.toArray(new DynamicObject[0]));
			}
    	}	
    	//保存核算维度
    	if (allAssgrpExpFromCache != null && !allAssgrpExpFromCache.isEmpty()) {
    		List<Long> orgids = new ArrayList<>(bills.length);
    		List<String> delRowids = new ArrayList<>();
    		List<DynamicObject> exps = new ArrayList<>();
    		MainEntityType assgrpExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ASSGRP);
    		for (DynamicObject bill : bills) {
    			orgids.add(Long.valueOf(bill.getLong("org.id")));
    			DynamicObjectCollection entries = bill.getDynamicObjectCollection(Key_Entryentity);
    			// Unlike data expressions, dimension rows are replaced for an entry of any type.
    			// Entries without a cached string keep their stored rows.
    			for (DynamicObject row : entries) {
    				String rowid = row.getString(Key_Rowid);
    				Object assgrpExpStr = allAssgrpExpFromCache.get(rowid);
    				if (StringUtils.isNotBlank(assgrpExpStr)) {
						DynamicObject oldAssgrpExpDyn = fromDynamicString(assgrpExpStr.toString(), assgrpExpEntityType);
						DynamicObject newExpDyn = newAssgrpExpDyn(oldAssgrpExpDyn, assgrpExpEntityType);
						exps.add(newExpDyn);
						delRowids.add(rowid);
					}
    			}
    		}
    		//删除原有核算维度
    		if (!delRowids.isEmpty()) {
				QFilter orgFilter = new QFilter("org", "in", orgids);
				QFilter rowFilter = new QFilter(ASSGRPEXP_ROWID_KEY, "in", delRowids);
		    	DeleteServiceHelper.delete(ENTITY_ASSGRP, new QFilter[]{orgFilter, rowFilter});
			}
			//保存本次核算维度
			if (!exps.isEmpty()) {
				SaveServiceHelper.save(assgrpExpEntityType, exps.toArray(new DynamicObject[0]));
			}
    	}
		
		//比例类型不为"1"时，去除分录上残留的转账比例ID（预留比例）
    	List<Object> percentexps = new ArrayList<>();
    	// Each entry whose percenttype is not "1" contributes its current percentexp id, which may
    	// be 0. The field is then set to 0 on the in-memory bill row.
    	for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(Key_Entryentity);
			for (DynamicObject row : entries) {
				String ptype = row.getString(Key_PercentType);
				if (!"1".equalsIgnoreCase(ptype)) {
					percentexps.add(Long.valueOf(row.getLong(Key_PercentExp)));
					row.set(Key_PercentExp, 0L);
				}
			}
    	}	
    	if (!percentexps.isEmpty()) {
    		QFilter rowFilter = new QFilter("id", "in", percentexps);
        	DeleteServiceHelper.delete(ENTITY_PERCENTEXP, new QFilter[]{rowFilter}); 
		}
	}

    /**
     * 将临时取数配置保存为正式取数配置，设置核算组织和分录行标识
     */
	private static DynamicObject newDataExpDyn(DynamicObject oldAutoDyn, MainEntityType entityType) {
		// Builds a new record rather than saving the deserialized one, and copies only the fields
		// set below. Any other property of the cached object, its id included, is not carried
		// over.
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(ENTITY_DATAEXP);
		newExpDyn.set("org", oldAutoDyn.getLong("org_id"));
		newExpDyn.set(DATAEXP_ROWID_KEY, oldAutoDyn.getString(DATAEXP_ROWID_KEY));
		newExpDyn.set("account", oldAutoDyn.getDynamicObject("account"));
		newExpDyn.set("assgrp", oldAutoDyn.getDynamicObject("assgrp"));
		newExpDyn.set("currency", oldAutoDyn.getDynamicObject("currency"));
		newExpDyn.set("unit", oldAutoDyn.getDynamicObject("unit"));
		newExpDyn.set("qty", oldAutoDyn.getBigDecimal("qty"));
		newExpDyn.set("amounttype", oldAutoDyn.getString("amounttype"));
		newExpDyn.set("periodrange", oldAutoDyn.getString("periodrange"));
		return newExpDyn;
	}
	
	/**
     * 将临时核算维度保存为正式核算维度，新增核算组织
     */
	private DynamicObject newAssgrpExpDyn(DynamicObject oldAssgrpDyn, MainEntityType entityType) {
		// org and rowid are copied. Then each dimension entry is recreated with a reference to its
		// field and either its text value or its list of base-data ids.
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSGRP);
		newExpDyn.set("org", oldAssgrpDyn.getLong("org_id"));
		newExpDyn.set(ASSGRPEXP_ROWID_KEY, oldAssgrpDyn.getString(ASSGRPEXP_ROWID_KEY));
		DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection coll = oldAssgrpDyn.getDynamicObjectCollection("entryentity");
		// Clears any rows the new object starts with, so the result holds only the copied rows.
		newColl.clear();
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
			newRow.set("fieldname", row.get("fieldname_id"));
			// Requires the cached row's fieldname reference to be present along with its
			// valuetype, which fromDynamicString keeps by deserializing complex properties.
			// Valuetype "3" takes txtval; any other type takes the multi-select base-data list,
			// rebuilt holding only each element's id.
			String valueType = row.getDynamicObject("fieldname").getString("valuetype");
			if ("3".equals(valueType)) {
				newRow.set("txtval", row.getString("txtval"));
			}
			else {
				DynamicObjectCollection mulBaseColl = row.getDynamicObjectCollection("value");
				DynamicObjectCollection newMulBaseColl = newRow.getDynamicObjectCollection("value");
				for (DynamicObject mulRow : mulBaseColl) {
					long id = mulRow.getLong("fbasedataid_id");
					DynamicObject mulBaseRow = new DynamicObject(mulBaseColl.getDynamicObjectType());
					mulBaseRow.set("fbasedataid", id);
					newMulBaseColl.add(mulBaseRow);
				}
				newRow.set("value", newMulBaseColl);
			}
			newColl.add(newRow);
		}
		return newExpDyn;
	}
	
	private static DynamicObject fromDynamicString(String value, MainEntityType entityType) {
        // Binds the JSON to the given entity type and reads complex properties and full locale
        // values. With setOnlyDbProperty(false), it also accepts properties that are not stored
        // columns.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return (DynamicObject) jser.deserializeFromString(value, null);
    }
}

/*
 * Builds an AutoTransDataFormula for each scheme row whose data source type is 5 or 6. It reads
 * the row's expression from gl_autotransexpression within the account book's org, taking the
 * account, assist group, currency, unit, quantity and period range. It also picks which balance
 * fields to read based on the amount type.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.result.AutoTransDataFormula;

public class AutoTransFormulaValueParser extends AbstractAutoTransExpParser<Map<String, AutoTransDataFormula>>{

	public AutoTransFormulaValueParser(AutoTransGenVchInfo schemeInfo) {
		super(schemeInfo);
	}

	@Override
	public Map<String, AutoTransDataFormula> parse() {
		List<String> rowIds = new ArrayList<>(this.entries.size());
		
		// Only rows with data source type 5 or 6 have expressions to load.
		for (DynamicObject row : entries) {
			String dataType = row.getString(Key_DataType);
			if (!"6".equals(dataType) &&
				!"5".equals(dataType)) {
				continue;
			}
			
			rowIds.add(row.getString(Key_Rowid));
		}
		
		// The org comes from the account book here, not from the scheme's org field.
		QFilter orgFilter = new QFilter(Key_Org, "=", accountBookInfo.getOrgId());
		QFilter rowFilter = new QFilter(Key_Rowid, "in", rowIds);
		
		DynamicObjectCollection formulaDyns = QueryServiceHelper.query("gl_autotransexpression",
	            "autorowid, account, assgrp.id assgrpid, assgrp.value value, currency, " +
	            "unit, qty, amounttype, periodrange", new QFilter[] {orgFilter, rowFilter});
		
		Map<String, AutoTransDataFormula> result = new HashMap<>(formulaDyns.size());
		
		for (DynamicObject formulaDyn : formulaDyns) {
			String locAmountKey = null;
			String oriAmountKey = null;
			String amountType = formulaDyn.getString("amounttype");
			// Amount type "2" selects debit fields and "3" credit fields. Anything else, including
			// null, selects end balance, so "3" gives creditlocal and creditfor.
			if ("2".equals(amountType)) {
				//借方
				locAmountKey = "debitlocal";
				oriAmountKey = "debitfor";
			} else if ("3".equals(amountType)) {
				//贷方
				locAmountKey = "creditlocal";
				oriAmountKey = "creditfor";
			} else {
				//期末
				locAmountKey = "endlocal";
				oriAmountKey = "endfor";
			}
			
			String assgrpJsonVal = formulaDyn.getString("value");
			
			// When create returns null, hgIdSet stays null and is passed on as null.
			FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(assgrpJsonVal);
			
			DataSet hgIdSet = null;
			if (finalProcessAssgrp != null) {
				hgIdSet = finalProcessAssgrp.getHgIdSet();
			}
			
			// Results are keyed by autorowid, so several expression rows for one row id leave only
			// the last.
			result.put(formulaDyn.getString("autorowid"), new AutoTransDataFormula(
					formulaDyn.getLong("account"), formulaDyn.getLong("assgrpid"), hgIdSet,
					formulaDyn.getLong("currency"), formulaDyn.getLong("unit"),
					formulaDyn.getBigDecimal("qty"), 
					locAmountKey, oriAmountKey, formulaDyn.getString("periodrange")));
		}
		
		return result;
	}

}

/*
 * Synchronizes the number of a collaborated voucher in a destination book with its source
 * voucher's number. The validator reads the chosen destination book from an option and pairs each
 * selected source voucher with its destination voucher through gl_voucher_relation. It then checks
 * each pair and builds a new destination number by swapping the sequence part of the destination
 * number for the source's. Accepted pairs wait in synDynMap, keyed by the new number.
 * beginOperationTransaction then writes each number to t_gl_voucher by SQL and saves one
 * gl_syncnumvoucher_log record per change, so validation must run first on the same plug-in
 * instance.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;

public class VoucherNumSynOp extends AbstractOperationServicePlugIn {

    /**
     * Shared between validation and the transaction: new number -> {source voucher, destination
     * voucher, index in dataEntities}. Keying by the new number lets two vouchers aiming at the
     * same number in one batch be caught.
     */
    private Map<String, Object[]> synDynMap = new HashMap<>(16);
    /**
     * Log entity type resolved once when the class loads; each synchronized voucher gets one
     * instance of it.
     */
    private static final DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_syncnumvoucher_log");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 解析选择的账簿
                long selectDestBookId = Long.parseLong(this.getOption().getVariableValue("Option_DestBookId", "0"));
                // 当前查询的凭证的id
                List<Long> srcVoucherIdList = new ArrayList<>(this.dataEntities.length);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    Long srcVoucherId = (Long) this.dataEntities[i].getDataEntity().getPkValue();
                    srcVoucherIdList.add(srcVoucherId);
                }
                // 查询出对应的协同过凭证关联单据
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher_relation",
                        "srcvoucherid,destvoucherid",
                        new QFilter[]{new QFilter("srcvoucherid", "in", srcVoucherIdList)
                                .and("destbook", "=", selectDestBookId)});
                // 查询出所有关联协同单据
                List<Long> destVoucherIdList = new ArrayList<>(dynamicObjectCollection.size());
                // Keyed by destination id. If one source has several destination vouchers in the
                // chosen book, each later one overwrites slot 1 of the source's pair in the
                // attaching loop below.
                Map<Long, Long> voucherRelationMap = new HashMap<>(srcVoucherIdList.size());
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long srcVchId = dynamicObject.getLong("srcvoucherid");
                    Long destVchId = dynamicObject.getLong("destvoucherid");

                    destVoucherIdList.add(destVchId);
                    voucherRelationMap.put(destVchId, srcVchId);

                }
                // 查询原始单据
                Map<Long, DynamicObject[]> srcVchDynMap = new HashMap<>(srcVoucherIdList.size());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
                DynamicObject[] srcVchCollection = BusinessDataServiceHelper.load(srcVoucherIdList.toArray(),
                        dataEntityType);
                for (DynamicObject dyn : srcVchCollection) {
                    // Each source gets a pair {source, destination}; slot 1 stays null until a
                    // matching destination voucher is found.
                    srcVchDynMap.put(dyn.getLong("id"), new DynamicObject[]{dyn, null});
                }
                // 查询协同账簿被协同的单据
                DynamicObject[] destVchCollection = BusinessDataServiceHelper.load(destVoucherIdList.toArray(), dataEntityType);
                Long destBookTypeId = null;
                for (DynamicObject dyn : destVchCollection) {
                    // The book type of the first loaded destination voucher stands for the whole
                    // batch and later limits the clash query. It stays null if no destination
                    // voucher loads.
                    if (destBookTypeId == null) destBookTypeId = dyn.getLong("booktype.id");
                    Long destVchId = dyn.getLong("id");
                    Long srcVchId = voucherRelationMap.get(destVchId);

                    if (srcVchId != null) {
                        DynamicObject[] dynamicObjects = srcVchDynMap.get(srcVchId);
                        dynamicObjects[1] = dyn;
                    }
                }

                // 判断是否可以协同
                Long orgId = this.dataEntities[0].getDataEntity().getLong("org.id");
                // A voucher with audited status "B" and the first selected voucher's org is built
                // only to look up the gl_voucher code rule. That one rule then decodes both source
                // and destination numbers.
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
                obj.set("billstatus", "B");
                obj.set("org", orgId);
                CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, String.valueOf(orgId));
                // Checks run in order, and the first failure adds a message and skips the voucher.
                // The checks are: no destination voucher, destination in status "A", equal
                // numbers, a number shorter than the rule's tail, a sequence that already matches,
                // or a new number already claimed earlier in this batch.
                for (int i = 0; i < this.dataEntities.length; i++) {
                    Long srcVoucherId = (Long) this.dataEntities[i].getDataEntity().getPkValue();
                    DynamicObject[] dynamicObjects = srcVchDynMap.get(srcVoucherId);
                    DynamicObject srcVoucher = dynamicObjects[0];
                    DynamicObject destVoucher = dynamicObjects[1];
                    String srcVoucherNumber = srcVoucher.getString("billno");
                    if (destVoucher == null) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，没有协同过凭证，无需同步。",
                                "VoucherNumSynOp_1", GLApp.instance.formpluginModule()), srcVoucherNumber));
                        continue;
                    }
                    String destVoucherNumber = destVoucher.getString("billno");
                    if ("A".equals(destVoucher.getString("billstatus"))) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，为暂存凭证，不允许同步。",
                                "VoucherNumSynOp_2", GLApp.instance.formpluginModule()), destVoucherNumber));
                        continue;
                    }
                    if (srcVoucherNumber.equals(destVoucherNumber)) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，与主账簿凭证号相同，无需同步。",
                                "VoucherNumSynOp_3", GLApp.instance.formpluginModule()), destVoucherNumber));
                        continue;
                    }

                    // Each array is {length of the number after the sequence, length of
                    // the sequence}.
                    int[] srcVchNumIndexs = getVchNumIndexByCodeRule(srcVoucher, codeRuleInfo);
                    int[] destVchNumIndexs = getVchNumIndexByCodeRule(destVoucher, codeRuleInfo);

                    String srcVchNum = srcVoucher.getString("billno");
                    String destVchNum = destVoucher.getString("billno");
                    // Guards the substring positions in getVchNumByCodeRule; for example, indexes
                    // {2, 4} need at least 6 characters, or the start index would fall below zero.
                    if (srcVchNum.length() < (srcVchNumIndexs[0] + srcVchNumIndexs[1])) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，编码规则已改变，请先调整凭证号。",
                                "VoucherNumSynOp_5", GLApp.instance.formpluginModule()), srcVchNum));
                        continue;
                    }
                    if (destVchNum.length() < (destVchNumIndexs[0] + destVchNumIndexs[1])) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，编码规则已改变，请先调整凭证号。",
                                "VoucherNumSynOp_5", GLApp.instance.formpluginModule()), srcVchNum));
                        continue;
                    }

                    // Example with rule {2, 4}: source "PZ0005-X" and destination "ZB0012-X" give
                    // sequences "0005" and "0012", so the new number is "ZB0005-X".
                    String synVchNum = getVchNumByCodeRule(srcVchNum, destVchNum, srcVchNumIndexs, destVchNumIndexs);
                    if (synVchNum.equals(destVchNum)) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，流水号已协同一致无需调整。",
                                "VoucherNumSynOp_6", GLApp.instance.formpluginModule()), srcVchNum));
                        continue;
                    }
                    // A second voucher in this batch that maps to the same new number is rejected,
                    // and the first one keeps it.
                    if (synDynMap.containsKey(synVchNum)) {
                        this.addMessage(this.dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，已被占用，请先人工调整该凭证号。",
                                "VoucherNumSynOp_4", GLApp.instance.formpluginModule()), synVchNum));
                        continue;
                    }
                    // Index i is kept so that a clash found later in the database is reported on
                    // the right entity.
                    synDynMap.put(synVchNum, new Object[]{srcVoucher, destVoucher, i});
                }

                // Any voucher of the destination book type that already holds a proposed number
                // removes that entry from synDynMap, so the number is not written in the
                // transaction.
                QFilter qFilter = new QFilter("billno", "in", synDynMap.keySet())
                        .and("booktype", "=", destBookTypeId);
                DynamicObjectCollection srcVchNumCollection = QueryServiceHelper.query("gl_voucher", "billno", new QFilter[]{qFilter});
                for (DynamicObject dyn : srcVchNumCollection) {
                    String vchNum = dyn.getString("billno");
                    if (synDynMap.containsKey(vchNum)) {
                        Object[] objects = synDynMap.remove(vchNum);
                        this.addMessage(this.dataEntities[(int) objects[2]], String.format(ResManager.loadKDString("凭证号%s，已被占用，请先人工调整该凭证号。",
                                "VoucherNumSynOp_4", GLApp.instance.formpluginModule()), vchNum));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // fnumber is set by direct SQL on the fi route, not by saving the voucher entity.
        String updateSql = "update t_gl_voucher set fnumber = ? where fid = ? ";
        List<Object[]> batchParams = new ArrayList<>(1024);
        List<DynamicObject> lstSaveDatas = new ArrayList<>(synDynMap.size());
        for (Map.Entry<String, Object[]> entry : synDynMap.entrySet()) {
            String synVchNum = entry.getKey();
            Object[] dynamicObjects = entry.getValue();
            DynamicObject srcVoucher = (DynamicObject) dynamicObjects[0];
            DynamicObject destVoucher = (DynamicObject) dynamicObjects[1];
            String destVoucherNumber = destVoucher.getString("billno");

            // Parameter order follows the placeholders: the new number first, then the destination
            // voucher id.
            batchParams.add(new Object[]{synVchNum, destVoucher.getLong("id")});

            DynamicObject saveObj = (DynamicObject) logType.createInstance();
            saveObj.set("org", destVoucher.getLong("org.id"));
            saveObj.set("booktype", destVoucher.getLong("booktype.id"));
            saveObj.set("period", destVoucher.getLong("period.id"));
            saveObj.set("vouchertype", destVoucher.getLong("vouchertype.id"));
            saveObj.set("bizdate", destVoucher.getDate("bizdate"));
            saveObj.set("bookeddate", destVoucher.getDate("bookeddate"));
            // In the log, srcvouchernum is the destination's old number, destvouchernum is its new
            // number and mainvouchernum is the source voucher's number.
            saveObj.set("srcvouchernum", destVoucherNumber);
            saveObj.set("destvouchernum", synVchNum);
            saveObj.set("adjustdate", new Date());
            saveObj.set("adjuster", ContextUtil.getUserId());
            saveObj.set("mainvouchernum", srcVoucher.getString("billno"));
            lstSaveDatas.add(saveObj);

            // Flushes once more than 1000 rows are pending, that is in chunks of 1001. The log
            // records are saved together with their updates.
            if (batchParams.size() > 1000) {
                this.batchUpdateVch(updateSql, batchParams);
                batchParams.clear();
                SaveServiceHelper.save(logType, lstSaveDatas.toArray(new DynamicObject[0]));
                lstSaveDatas.clear();
            }
        }
        // Writes the remainder. lstSaveDatas matches batchParams row for row because both are
        // cleared together.
        if (batchParams.size() > 0) {
            this.batchUpdateVch(updateSql, batchParams);
            SaveServiceHelper.save(logType, lstSaveDatas.toArray(new DynamicObject[0]));
        }
    }

    public void batchUpdateVch(String updateSql, List<Object[]> batchParams) {
        DB.executeBatch(new DBRoute("fi"), updateSql, batchParams);
    }

    private String getVchNumByCodeRule(String srcVchNum, String destVchNum, int[] srcVchNumIndexs, int[] destVchNumIndexs) {
        // The sequence start is counted from the end as the length minus (suffix + sequence
        // length). For "ZB0012-X" with {2, 4}: 8 - 6 = 2, so the sequence is "0012".
        int srcBeginIndex = srcVchNum.length() - (srcVchNumIndexs[0] + srcVchNumIndexs[1]);
        int destBeginIndex = destVchNum.length() - (destVchNumIndexs[0] + destVchNumIndexs[1]);
        String srcSeq = srcVchNum.substring(srcBeginIndex, srcBeginIndex + srcVchNumIndexs[1]);
        String destSeq = destVchNum.substring(destBeginIndex, destBeginIndex + destVchNumIndexs[1]);
        // replaceLast replaces the last occurrence of destSeq anywhere in destVchNum.
        return replaceLast(destVchNum, destSeq, srcSeq);
    }

    /**
     * Returns {length of the number after the sequence, sequence length}. A
     * random-number entry is taken as 8 characters.
     */
    private int[] getVchNumIndexByCodeRule(DynamicObject vchDyn, CodeRuleInfo codeRuleInfo) {
        int[] indexs = new int[2];
        Iterator codeRule = codeRuleInfo.getRuleEntry().iterator();
        StringBuilder number = new StringBuilder();
        String entryValue = "";
        // -1 means no sequence or random-number entry has been seen yet.
        int seqEnd = -1;
        boolean isFirst = true;
        while (codeRule.hasNext()) {
            CodeRuleEntryInfo codeRuleEntry = (CodeRuleEntryInfo) codeRule.next();
            boolean isVisable = codeRuleEntry.getVisable();
            // No separator goes before the first entry. A later visible entry with a non-blank
            // separator gets it appended first, even when its own value is blank.
            if (isFirst) {
                isFirst = false;
            } else if (StringUtils.isNotBlank(codeRuleEntry.getSplitSign()) && isVisable)
                number.append(codeRuleEntry.getSplitSign());


            CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
            switch (enums) {
                case TYPE_FIX_TEXT: {
                    entryValue = codeRuleEntry.getFormat();
                    break;
                }
                case TYPE_SYSTEM_TIME_FIELD: {
                    entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                    break;
                }
                case TYPE_DATE_FIELD: {
                    // Date and item entries take their value from the voucher itself, so the
                    // source and destination vouchers can give different widths under the same
                    // rule.
                    entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, vchDyn);
                    break;
                }
                case TYPE_ITEM_FIELD: {
                    entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, vchDyn);
                    break;
                }
                case TYPE_SEQ: {
                    entryValue = "";
                    // The sequence adds no characters to the built number; only its configured
                    // length is recorded.
                    indexs[1] = codeRuleEntry.getLength();
                    break;
                }
                case TYPE_RANDOM_NUMBER: {
                    entryValue = "";
                    indexs[1] = 8;
                    break;
                }
            }
            entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
            if (StringUtils.isNotBlank(entryValue) && isVisable) {
                number.append(entryValue);
            }
            if (enums == CodeRuleEntryTypeEnum.TYPE_SEQ || enums == CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER) {
                // seqEnd is the built length just after the sequence. If several sequence or
                // random-number entries exist, the last one counts.
                seqEnd = number.length();
            }
        }
        // This is the visible width after the sequence; without a sequence entry, the last entry's value.
        indexs[0] = seqEnd < 0 ? entryValue.length() : number.length() - seqEnd;
        // Example: entries "PZ", a sequence of length 4, then "X" with separator "-" build "PZ-X".
        // seqEnd is 2, so indexs is {4 - 2, 4} = {2, 4}.
        return indexs;
    }

    private String replaceLast(String text, String strToReplace, String replaceWithThis) {
        // (?s) lets "." match line breaks, and the negative lookahead demands no later occurrence,
        // so replaceFirst hits only the last match.
        return text.replaceFirst("(?s)" + strToReplace + "(?!.*?" + strToReplace + ")", replaceWithThis);
    }
}

/*
 * Adjusts the supplementary cash-flow data of general-ledger vouchers. The validator added in
 * onAddValidators loads the selected vouchers. It builds, for each distinct org and book type, a
 * map from account master id to supplementary cash-flow item id, and stores that map per voucher
 * in vchMasterIdMaps. It rejects archived vouchers, vouchers in closed periods unless the org
 * parameter allows them, and vouchers whose entry accounts have no mapping. The setCf override
 * then reads the same maps to write an item and an amount into each entry.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

public class VoucherCfAdjustOp extends AbstractVoucherCfAdjustPlugIn {

    /**
     * Maps a voucher id to its account master id to supplementary item id map, built for the org
     * and book type of that voucher. The validator fills it and setCf reads it, so setCf only works
     * after validation has run on the same instance.
     */
    private Map<Long, Map<Long, Long>> vchMasterIdMaps = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] entities = getDataEntities();
                // Ids are collected first so that all vouchers load in one call and each voucher
                // is reported once per error.
                Set<Long> vchSet = new HashSet<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    vchSet.add(entity.getDataEntity().getLong("id"));
                }
                // The org of each voucher is used for its own parameter and period checks.
                Map<Long, Boolean> mdifyParams = new HashMap<>(entities.length);
                Map<String, Map<Long, Long>> groupMaps = new HashMap<>();
                Map<Long, DynamicObject> vchDyns = new HashMap<>(vchSet.size());
                MainEntityType voucherType = EntityMetadataCache.getDataEntityType("gl_voucher");
                // Full voucher objects are loaded because the checks need org, book type, period,
                // the entries and their account master ids and names.
                DynamicObject[] vouchers = BusinessDataServiceHelper.load(vchSet.toArray(), voucherType);
                for (DynamicObject vch : vouchers) {
                    vchDyns.put(vch.getLong("id"), vch);
                    // Org and book type are taken from each voucher; the mapping is built once
                    // per distinct pair.
                    Long vchOrgId = vch.getLong("org.id");
                    Long bookType = vch.getLong("booktype.id");
                    // For example, org 1001 and book type 2 give the key "1001_2", and all
                    // vouchers with that pair share one map object.
                    String groupKey = vchOrgId + "_" + bookType;
                    Map<Long, Long> groupMap = groupMaps.get(groupKey);
                    if (groupMap == null) {
                        groupMap = new HashMap<>();
                        Map<Long, Long> map = VoucherCfAdjustOp.getAccAddendMap(vchOrgId, bookType);
                        // The setup stores account ids, but entries are matched on
                        // account.masterid, so each id is translated to its master id; if two ids
                        // share a master id, the later row overwrites the earlier.
                        DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview", "id,masterid",
                            new QFilter[] {new QFilter("id", "in", map.keySet())});
                        for (DynamicObject acct : accts) {
                            long accId = acct.getLong("id");
                            long accMasterId = acct.getLong("masterid");
                            groupMap.put(accMasterId, map.get(accId));
                        }
                        groupMaps.put(groupKey, groupMap);
                    }
                    // Every loaded voucher gets an entry here, even when its group map is empty,
                    // so the entry loop below can look it up.
                    vchMasterIdMaps.put(vch.getLong("id"), groupMap);
                }
                Set<Long> archivedVocuher = getArchivedVocuher(vchSet);
                // Caches the closed-period result per org, book type and period, so
                // GLUtil.isClosePeriod runs once per distinct period.
                Map<String, Boolean> closePeriods = new HashMap<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    Long vchId = entity.getDataEntity().getLong("id");
                    DynamicObject vchDyn = vchDyns.get(vchId);
                    // The archived check comes first, and an archived voucher gets no further
                    // checks or messages.
                    if (archivedVocuher.contains(vchId)) {
                        addErrorMessage(entity,
                            ResManager.loadKDString("凭证已归档，无法调整。", "VoucherCancelAdjustOp_0", "fi-gl-opplugin", new Object[0]));
                        continue;
                    }
                    Long orgId = vchDyn.getLong("org.id");
                    // The parameter is read once per org and defaults to false; only when it is
                    // false is the period checked, so true lets vouchers of closed periods pass.
                    if (!mdifyParams.computeIfAbsent(orgId, id -> SystemParamHelper.getBooleanParam("mdifyhiscfitem", id, false))) {
                        // For example, org 1001, book type 2 and period 5 give "1001_2_5".
                        String periodKey = orgId + "_" + vchDyn.getLong("booktype.id") + "_" + vchDyn.getLong("period.id");
                        Boolean isClosePeriod = closePeriods.get(periodKey);
                        if (isClosePeriod == null) {
                            isClosePeriod = GLUtil.isClosePeriod(orgId, vchDyn.getLong("booktype.id"), vchDyn.getLong("period.id"));
                            closePeriods.put(periodKey, isClosePeriod);
                        }
                        if (isClosePeriod) {
                            addErrorMessage(entity,
                                ResManager.loadKDString("凭证未启用修改结账期间的现金流量。", "VoucherCancelAdjustOp_1", "fi-gl-opplugin", new Object[0]));
                            continue;
                        }
                    }
                    DynamicObjectCollection entries = vchDyn.getDynamicObjectCollection("entries");
                    Map<Long, Long> vchMap = vchMasterIdMaps.get(vchId);
                    // checkedAcc makes an unmapped account produce one message per voucher even
                    // when it appears on several entries; mapped entries add nothing.
                    Set<Long> checkedAcc = new HashSet<>(vchMap.size());
                    for (DynamicObject entry : entries) {
                        long accountId = entry.getLong("account.masterid");
                        Long suppId = vchMap.get(accountId);
                        if (suppId == null) {
                            if (checkedAcc.add(accountId)) {
                                String accountName = entry.getString("account.name");
                                addErrorMessage(entity, String.format(ResManager.loadKDString("科目：%s，未设置补充资料，请先设置。", "VoucherCfAdjustOp_3",
                                    "fi-gl-opplugin", new Object[0]), accountName));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up each voucher's map by voucher id and, for every entry, sets the cash-flow item
     * loaded for the entry's account master id and an amount of local credit minus local debit;
     * for example, debit 100 and credit 0 give -100, credit 30 and debit 0 give 30. The voucher's
     * suppstatus is then set to "c".
     */
    @Override
    protected void setCf(DynamicObject[] vouchers) {
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            Map<Long, Long> vchMap = vchMasterIdMaps.get(voucher.getLong("id"));
            for (DynamicObject entry : entries) {
                long accountId = entry.getLong("account.masterid");
                BigDecimal debitlocal = entry.getBigDecimal("debitlocal");
                BigDecimal creditlocal = entry.getBigDecimal("creditlocal");
                Long suppId = vchMap.get(accountId);
                entry.set("suppcfitem", getCashFlowItemDyn(suppId));
                entry.set("suppcfamount", creditlocal.subtract(debitlocal));
            }
            voucher.set("suppstatus", "c");
        }
    }

    @Override
    protected String getFailMessage() {
        // The text is loaded from the fi-gl-opplugin resources under key VoucherCfAdjustOp_2 and
        // ends in a newline.
        return ResManager.loadKDString("应用失败\n", "VoucherCfAdjustOp_2", "fi-gl-opplugin", new Object[0]);
    }

    /**
     * Flattens the one gl_accedit record of the org and book type: each entry names a
     * supplementary item and a list of accounts, and every account id maps to that item; an
     * account listed under several entries keeps the item of the last entry iterated. With no
     * record it returns the immutable empty map.
     */
    private static Map<Long, Long> getAccAddendMap(Long org, Long booktype) {
        Map<Long, Long> map = new HashMap<>(10);
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter booktypeFilter = new QFilter("booktype", "=", booktype);
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accedit", "id", new QFilter[] {orgFilter, booktypeFilter});
        if (dyn == null) {
            return Collections.EMPTY_MAP;
        }
        // queryOne fetched only the id, so the full record with its entry collections is loaded
        // from the cache.
        DynamicObject accedit = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dyn.getLong("id")), "gl_accedit");

        // 获取 entryentity 集合
        DynamicObjectCollection entryentity = accedit.getDynamicObjectCollection("entryentity");
        // 遍历 entryentity
        for (DynamicObject obj : entryentity) {
            // 获取 suppitem 值
            long suppitem = obj.getLong("suppitem_id");
            // 获取 accounts 集合
            DynamicObjectCollection accounts = obj.getDynamicObjectCollection("accounts");
            // 遍历 accounts
            for (DynamicObject account : accounts) {
                // 获取 fbasedataid 值
                long accId = account.getLong("fbasedataid_id");
                // 将 fbasedataid 值插入 Map 集合
                map.put(accId, suppitem);
            }
        }

        return map;
    }

    /**
     * The item is loaded from the cache by id, so the same item reused across entries does not go
     * to the database each time.
     */
    private DynamicObject getCashFlowItemDyn(long id) {
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "gl_cashflowitem");
        return item;
    }
}

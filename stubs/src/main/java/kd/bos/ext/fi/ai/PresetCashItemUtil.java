// Stand-in for the host platform's kd.bos.ext.fi.ai.PresetCashItemUtil.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Preset cash-flow items: gl_presetcashflowitem rows map an account (and assist group, direction) to an item. */
public class PresetCashItemUtil {

    /**
     * The preset item (its group) for each param among the presets of the account table visible to the
     * org: same account, item type and direction; a preset with the param's assist group wins over one
     * without an assist group. Params without a preset are left out.
     */
    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params, long orgId, long accountTableId) {
        Map<PresetCashFlowItemParam, Long> result = new HashMap<>();
        if (params.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("gl_presetcashflowitem",
                "group.id itemid, group.type type, entryentity.account account, entryentity.assgrp assgrp, entryentity.dc dc",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_presetcashflowitem", orgId),
                        new QFilter("accounttable", "=", accountTableId)});
        for (PresetCashFlowItemParam p : params) {
            for (DynamicObject row : rows) {
                if (row.getLong("account") != p.accountId || !Objects.equals(p.type, row.getString("type")) || !Objects.equals(p.dc, row.getString("dc"))) {
                    continue;
                }
                long assgrp = row.getLong("assgrp");
                if (assgrp == p.assgrpId || assgrp == 0L && !result.containsKey(p)) {
                    result.put(p, row.getLong("itemid"));
                }
            }
        }
        return result;
    }

    /** Ids of the presets of the account table that the org uses. */
    public static List<Object> getUsedPresetIds(long orgId, Long accountTableId) {
        return new ArrayList<>(QueryServiceHelper.queryPrimaryKeys("gl_presetcashflowitem",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_presetcashflowitem", orgId),
                        new QFilter("accounttable", "=", accountTableId)}, null, -1));
    }
}

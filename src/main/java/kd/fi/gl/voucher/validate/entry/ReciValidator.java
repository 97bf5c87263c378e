/*
 * Refuses a voucher when an entry account's reci init state for the voucher's org and book type
 * has ended initialization in a later period. States are loaded in one query, then keyed by
 * org-booktype-masterid, and each account id is looked up with the voucher's own org and book
 * type.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/** 校验凭证期间<科目结束往来初始化期间
 *  科目已结束往来初始化时 不允许录入该期间之前的凭证
 */
public class ReciValidator implements IVchEntriesSummaryValidator {
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {

        ValidateResult result = ValidateResult.create();
        // 科目往来初始化状态
        Map<String, DynamicObject> map = new HashMap<>();
        //凭证分录往来科目主数据ID
        List<Long> acAccMasterIdList = vchDynWrapper.getAcAccMasterIdList();
        // An empty list skips the query, so the loop below finds nothing and no error is set.
        if (!acAccMasterIdList.isEmpty()){
            QFilter facctId = new QFilter("account.masterid", "in", acAccMasterIdList);
            DynamicObjectCollection col = QueryServiceHelper.query("gl_reci_init_state",
                    "org,booktype,account.masterid,endinitperiod,isendinit", new QFilter[] {facctId});

            for (DynamicObject obj : col) {
                // The query filters by account only, so other orgs' and book types' states load
                // too; the key separates them, and a later duplicate key replaces an earlier one.
                String key = obj.getLong("org") + "-" + obj.getLong("booktype") +"-" + obj.getLong("account.masterid");
                map.put(key, obj);
            }
        }

        for (Long acctId : acAccMasterIdList){
            String key = vchDynWrapper.getOrgId() + "-" + vchDynWrapper.getBookTypeId() + "-" + acctId;
            if (map.containsKey(key)) {
                DynamicObject reci = map.get(key);
                long initPeriod = reci.getLong("endinitperiod");
                // Period ids are compared as numbers: id 5 against endinitperiod 7 fails when
                // isendinit is true, but passes when it is false.
                if (vchDynWrapper.getPeriodId() < initPeriod){
                    boolean isEndInit = reci.getBoolean("isendinit");
                    if (isEndInit){
                        return result.setErrorMsg(ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证", "ReciValidator_0", GLApp.instance.oppluginModule()));
                    }
                }
            }
        }
        return result;
    }

}

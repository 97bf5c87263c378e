/*
 * Blocks changes to an existing entry line whose status in the context's reci status map is
 * anything but "0", when its account has isAccheck set. The entry-only form is never enabled and
 * returns an empty result. The row form runs only with both wrappers present. It decides whether
 * the line changed by comparing the current entry with the stored row field by field.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class ReciEntryValidator implements IVchEntryValidator{

    @Override
    public boolean cancelValidate(ValidateResult result) {
        // A failed result asks for cancellation; a successful one does not.
        return !result.isSuccess();
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper,
                            VoucherContext pluginContext) {
        return false;
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper,
                            VoucherRowWrapper vchRowMapper, VoucherContext pluginContext) {
        return vchEntryWrapper != null && vchRowMapper != null;
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper,
                                   VchEntryWrapper vchEntryWrapper, VoucherContext pluginContext) {
        return ValidateResult.create();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper,
                                   VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext pluginContext) {
        ValidateResult result = ValidateResult.create();
        // Also guards direct calls, though isEnable already requires both wrappers.
        if(vchRowWrapper == null || vchEntryWrapper == null){
            return result;
        }
        Map<Long, String> reciMap = pluginContext.getReciStatusMapFromDb();
        // Entry ids absent from the map, or accounts without the check flag, pass with no
        // comparison.
        if (reciMap.containsKey(vchRowWrapper.getEntryId())
                && vchEntryWrapper.getAccount().isAccheck()){
            boolean isModify = isModify(vchDynWrapper, vchEntryWrapper, vchRowWrapper);
            // An unchanged line passes whatever its status; a changed line passes only when the
            // stored status is "0".
            if(isModify && !reciMap.get(vchRowWrapper.getEntryId()).equals("0")){
                return result.setErrorMsg(ResManager.loadKDString("往来科目已核销，不能改动该行数据", "ReciEntryValidator_0", GLApp.instance.oppluginModule()));
            }
        }
        return result;
    }

    // 将分录当前值与数据库中的原行数据逐项比较
    private boolean isModify(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper,
                             VoucherRowWrapper vchRowMapper) {
        Row row = vchRowMapper.getRow();
        // One differing field is enough. Amounts use compareTo, so 10.0 matches 10.00; strings use
        // Objects.equals, so two nulls match; dates go through VoucherUtils.isDateEqual. The
        // numbers are field positions in the stored row.
        return    vchEntryWrapper.getAccId() != row.getLong(7)
                || vchDynWrapper.getPeriodId() != row.getLong(3)
                || vchEntryWrapper.getFlexObj().getId() != row.getLong(24)
                || vchEntryWrapper.getCurrencyId() != row.getLong(26)
                || !Objects.equals(vchEntryWrapper.getString("edescription"),row.getString(27))
                || !Objects.equals(vchEntryWrapper.getString("businessnum"),row.getString(20))
                || !VoucherUtils.isDateEqual(vchEntryWrapper.getExpireDate(),row.getDate(21))
                || !VoucherUtils.isDateEqual(vchDynWrapper.getVchDynWrapper().getBizDate(),row.getDate(2))
                || vchEntryWrapper.getDebitOriAmt().compareTo(row.getBigDecimal(13)) != 0
                || vchEntryWrapper.getCreditOriAmt().compareTo(row.getBigDecimal(11)) !=0
                || vchEntryWrapper.getDebitLocAmt().compareTo(row.getBigDecimal(12)) !=0
                || vchEntryWrapper.getCreditLocAmt().compareTo(row.getBigDecimal(10)) !=0;

    }
}

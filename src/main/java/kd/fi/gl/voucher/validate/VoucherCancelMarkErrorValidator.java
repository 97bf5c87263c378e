/*
 * Allows a rejection to be cancelled only for vouchers whose errorstatus is "1"; every other
 * voucher, including one with a null status, gets an error.
 */
package kd.fi.gl.voucher.validate;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLApp;

/**
 * 凭证取消标记错误
 */
public class VoucherCancelMarkErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (kd.bos.entity.ExtendedDataEntity dataEntity: dataEntities) {
            Optional<String> errorStr = validateStatus(dataEntity);
            errorStr.ifPresent(s -> addErrorMessage(dataEntity, s));
        }
    }

    /**
     * 凭证状态校验
     */
    private Optional<String> validateStatus(ExtendedDataEntity dataEntity) {
        String vchStatus = dataEntity.getDataEntity().getString("errorstatus");
        // This is the inverse of the audit check: "1" yields no message and anything else yields
        // one, which validate adds through ifPresent.
        if ("1".equals(vchStatus)) {
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("凭证没有错误，不需要取消驳回。", "VoucherCancelMarkErrorValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
    }
}

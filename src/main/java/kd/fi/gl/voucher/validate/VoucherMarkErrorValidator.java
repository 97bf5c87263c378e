/*
 * Checks each voucher in the batch before a review rejection and attaches a localized error to
 * every one whose `billstatus` is not "B". The message says only submitted vouchers may be
 * rejected. `validate` walks the entities and `validateStatus` returns either no message or the
 * text to report.
 */
package kd.fi.gl.voucher.validate;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLApp;

public class VoucherMarkErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Optional<String> errorStr = validateStatus(dataEntity);
            if (errorStr.isPresent()) {
                addErrorMessage(dataEntity, errorStr.get());
            }
        }
    }

    /**
     * Returns an empty Optional only for status "B". Any other value gives the error text,
     * including null, because the literal is the receiver of `equals`.
     */
    private Optional<String> validateStatus(ExtendedDataEntity dataEntity) {
        String vchStatus = dataEntity.getDataEntity().getString("billstatus");
        if ("B".equals(vchStatus)) {
            return Optional.empty();
        }
        return Optional
            .of(ResManager.loadKDString("只有已提交的凭证允许审核驳回。", "VoucherMarkErrorValidator_0", GLApp.instance.oppluginModule()));
    }
}

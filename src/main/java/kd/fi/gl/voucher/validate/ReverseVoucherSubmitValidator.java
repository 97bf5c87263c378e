/*
 * Applies the reversing-voucher rules in VoucherAgainst.saveValidator on submit, but only to
 * vouchers flagged isreverse; all others in the batch pass untouched.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.common.VoucherAgainst;

public class ReverseVoucherSubmitValidator extends VoucherSubmitValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            boolean isReverse = dataEntity.getDataEntity().getBoolean("isreverse");
            if (isReverse) {
                entryValidate(dataEntity);
            }
        }
    }

    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject v = dataEntity.getDataEntity();
        String message = VoucherAgainst.saveValidator(v, false);
        // A blank result means the voucher passed; any other text is attached through addMessage,
        // not addErrorMessage.
        if (StringUtils.isNotBlank(message)) {
            this.addMessage(dataEntity, message);
        }
    }
}

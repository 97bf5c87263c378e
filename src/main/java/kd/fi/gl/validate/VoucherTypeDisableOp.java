/*
 * Operation plugin that registers VouvherTypeDisableValidator, so disabling a voucher type is
 * refused while any account book uses it as its default.
 */
package kd.fi.gl.validate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 凭证字禁用操作插件
 * 
 */
public class VoucherTypeDisableOp extends AbstractOperationServicePlugIn{
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VouvherTypeDisableValidator());
    }
}

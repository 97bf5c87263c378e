/*
 * Attaches TemplateVoucherSaveValidator to the operation as its only validator.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class TemplateVoucherSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new TemplateVoucherSaveValidator());
    }

}

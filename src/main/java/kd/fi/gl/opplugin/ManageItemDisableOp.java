/*
 * Loads the rptunit field with the operation's data and registers MangageItemDisableValidator to
 * check the entities.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.validate.MangageItemDisableValidator;

public class ManageItemDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds rptunit to the field keys the platform loads for the entities in this operation.
        e.getFieldKeys().add("rptunit");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MangageItemDisableValidator());
    }
}

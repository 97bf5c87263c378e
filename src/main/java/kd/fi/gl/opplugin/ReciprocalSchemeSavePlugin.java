/*
 * Registers ReciprocalSchemeSaveValidator as the only validator this operation plug-in adds.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.gl.validate.ReciprocalSchemeSaveValidator;

public class ReciprocalSchemeSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new ReciprocalSchemeSaveValidator());
    }

}

/*
 * Rejects each risk setting whose accounts collection is empty by adding a localized error to that
 * record.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AccRiskSettingValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String msg = ResManager.loadKDString("请设置科目", "AccRiskSettingValidator_0", "fi-gl-opplugin", new Object[0]);
            DynamicObjectCollection accounts = (DynamicObjectCollection)dataEntity.getValue("accounts");
            // An error, unlike a warning, stops the operation for that record.
            if (accounts.isEmpty()) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}

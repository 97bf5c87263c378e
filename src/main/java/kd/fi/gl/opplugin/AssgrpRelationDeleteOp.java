/*
 * Delete-operation plugin that adds a validator rejecting each assist-group relation record whose
 * creating org differs from the deleteOrg option variable. The two values are compared as strings
 * and must match exactly. A null createorg_id is always rejected, and a null deleteOrg rejects
 * every record.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 核算维度关系删除插件
 */
public class AssgrpRelationDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssgrpRelationDeleteValidator());
    }

    static class AssgrpRelationDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            final OperateOption option = getOption();
            String deleteOrg = option.getVariableValue("deleteOrg");

            for (ExtendedDataEntity entity : getDataEntities()) {
                final DynamicObject value = entity.getDataEntity();
                String createOrg = value.getString("createorg_id");
                if (createOrg == null || !createOrg.equals(deleteOrg)) {
                    addErrorMessage(entity, ResManager.loadKDString("删除失败,非本组织创建的数据",
                            "AssgrpRelationDeleteOp_0", "fi-gl-opplugin", new Object[0]));
                }
            }
        }
    }

}

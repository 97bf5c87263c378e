/*
 * Blocks deleting records whose create organization differs from the useorg option, through an
 * anonymous validator registered for the operation.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 
 * 预置科目删除
 * 
 */
public class PresetAccountDelOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		e.getValidators().add(new AbstractValidator() {
			
			@Override
			public void validate() {
				// Read as a string; when it is absent no row is checked, and a non-numeric value
				// makes Long.parseLong throw NumberFormatException.
				final String orgId = (String) this.getOption().getVariables().get("useorg");
				
				for (final ExtendedDataEntity entity : this.getDataEntities()) {
					final DynamicObject dyo = entity.getDataEntity();
					final long createOrgId = dyo.getLong("createorg_id");
					final DynamicObject createOrg = dyo.getDynamicObject("createorg");
					// Uses an empty name when the create org object is missing, so the message
					// still formats.
					final String orgName = createOrg == null ? "" : createOrg.getString("name");
					// For example, useorg "100" with createorg_id 200 gives an error, while
					// createorg_id 100 passes.
					if(orgId != null && Long.parseLong(orgId)!= createOrgId) {
						this.addMessage(entity, String.format(ResManager.loadKDString("\u5f53\u524d\u57fa\u7840\u6570\u636e\u7684\u521b\u5efa\u7ec4\u7ec7\u4e3a%s\uff0c\u4e0d\u5141\u8bb8\u5220\u9664", "PresetAccountDelOp_0", "fi-gl-opplugin", new Object[0]), orgName), ErrorLevel.Error);
					}
				}
				
			}
		});
	}
}

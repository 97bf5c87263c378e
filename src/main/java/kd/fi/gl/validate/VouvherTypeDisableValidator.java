/*
 * Collects the ids of the voucher types being disabled and queries "gl_accountbook" rows whose
 * defaultvouchertype is one of them. It then adds an error naming the book's org to each type that
 * is still referenced. Types no book uses pass.
 */
package kd.fi.gl.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证字禁用操作校验
 *
 */
public class VouvherTypeDisableValidator extends AbstractValidator {
    
    @Override
    public void validate() {
        
        List<Long> typeIds = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            long typeId = dataEntity.getDataEntity().getLong("id");
            typeIds.add(typeId);
        }
        
        QFilter voucherTypeFilter = new QFilter("defaultvouchertype", QCP.in, typeIds);
        
        // org.name is aliased "org", so each row's "org" field holds the org name, not its id.
        DynamicObjectCollection quoteVoucherTypes = QueryServiceHelper.query("gl_accountbook", "org.name org,defaultvouchertype", new QFilter[] {voucherTypeFilter});
        Map<Long , String> typeAndOrg = new HashMap<>();
        
        for (DynamicObject typeQuote : quoteVoucherTypes) {
            // When several books use the same type, a later row overwrites the earlier one, so the
            // message names only one org.
            typeAndOrg.put(typeQuote.getLong("defaultvouchertype"), typeQuote.getString("org"));
        }
        
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            long typeId = dataEntity.getDataEntity().getLong("id");
            // Types are matched by id, so every selected entity using a referenced type gets its
            // own error.
            if(typeAndOrg.containsKey(typeId)){
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("被 %s 的账簿引用，不可以禁用", "VouvherTypeDisableValidator_0", "fi-gl-opplugin", new Object[0]),
                    typeAndOrg.get(typeId)));
            }
        }

    }
}

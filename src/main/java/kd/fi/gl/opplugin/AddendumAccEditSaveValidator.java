/*
 * Reports an entity in which one account appears in more than one entry row. The first row that
 * holds an account claims it. A later row holding the same account raises an error naming the
 * account and both addendum items.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddendumAccEditSaveValidator extends AbstractValidator {
    
    @Override
    public void validate() {
        entityLoop:
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.getValue("entryentity");
            // Maps each account id to the addendum item of the first row that holds it. The map is
            // rebuilt for each entity.
            Map<Long, DynamicObject> map = new HashMap<>();
            for (DynamicObject dyn : entryentity) {
                DynamicObject suppitem = dyn.getDynamicObject("suppitem");
                DynamicObjectCollection accounts = dyn.getDynamicObjectCollection("accounts");
                for (DynamicObject account : accounts) {
                    // The same account listed twice within one row also triggers the error, and
                    // the message then names the same item twice.
                    long accountId = account.getLong("fbasedataid.id");
                    if (map.containsKey(accountId)) {
                        String accountName = account.getString("fbasedataid.name");
                        String suppA = map.get(accountId).getString("name");
                        String suppB = suppitem.getString("name");
                        String msg =
                            String.format(ResManager.loadKDString("科目：%1$s不能对应多个补充资料：%2$s，%3$s",
                                "AddendumAccEditSaveValidator_0", "fi-gl-opplugin", new Object[0]),
                                accountName, suppA, suppB);
                        addErrorMessage(dataEntity, msg);
                        // Stops checking this entity at the first conflict and moves on to the
                        // next entity in the batch.
                        continue entityLoop;
                    }
                    map.put(accountId, suppitem);
                }
            }
        }
    }
}

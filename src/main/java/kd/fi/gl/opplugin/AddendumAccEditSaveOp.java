/*
 * Save operation for addendum data. It registers AddendumAccEditSaveValidator, and for entities
 * that pass validation it drops entry rows with no accounts and renumbers the remaining rows from
 * 1.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 补充资料：根据分录，一个科目不能对应多个补充资料。
 */
public class AddendumAccEditSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AddendumAccEditSaveValidator());
    }
    
    /** 操作执行阶段 */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> entities = e.getValidExtDataEntities();
        
        // 循环删除 分录科目为空
        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection entryentity = entity.getDataEntity().getDynamicObjectCollection("entryentity");
            // For example, rows with seq 1, 2 and 3, where row 2 has no accounts, become two rows
            // with seq 1 and 2.
            entryentity.removeIf(entryRow -> entryRow.getDynamicObjectCollection("accounts").size() == 0);
            
            // 重编分录序列
            int seq = 1;
            for (DynamicObject row : entryentity) {
                row.set("seq", seq++);
            }
        }
    }
}

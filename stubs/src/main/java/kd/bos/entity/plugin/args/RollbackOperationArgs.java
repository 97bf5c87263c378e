// Stand-in for the host platform's kd.bos.entity.plugin.args.RollbackOperationArgs.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {
    private final DynamicObject[] dataEntities;

    public RollbackOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}

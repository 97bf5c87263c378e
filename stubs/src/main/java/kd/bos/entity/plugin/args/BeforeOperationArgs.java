// Stand-in for the host platform's kd.bos.entity.plugin.args.BeforeOperationArgs.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {
    private final List<ExtendedDataEntity> valid;
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(List<ExtendedDataEntity> valid) {
        this.valid = valid;
    }

    public DynamicObject[] getDataEntities() {
        DynamicObject[] list = new DynamicObject[valid.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = valid.get(i).getDataEntity();
        }
        return list;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return valid;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

// Stand-in for the host platform's kd.bos.entity.plugin.PreparePropertysEventArgs.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {
    private List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
}

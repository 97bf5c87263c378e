// Stand-in for the host platform's kd.bos.context.TenantInfo.
package kd.bos.context;

import java.io.Serializable;

public class TenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public TenantInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

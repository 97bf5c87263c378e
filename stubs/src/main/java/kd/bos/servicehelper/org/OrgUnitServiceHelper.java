// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The organisation with no parent (the first by id), or 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null, "id")) {
            if (org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}

// Stand-in for the host platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Store;

public class AppMetaServiceHelper {

    /** The application's bos_app object in the store, or null when there is none of that id. */
    public static DynamicObject loadDynamicAppObjectById(String appId) {
        return Store.loadRef("bos_app", appId);
    }
}

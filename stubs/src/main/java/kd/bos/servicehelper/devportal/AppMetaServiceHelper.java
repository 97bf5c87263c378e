// Stand-in for the host platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public class AppMetaServiceHelper {

    /** The stand-in keeps no application metadata, so no application object is found. */
    public static DynamicObject loadDynamicAppObjectById(String appId) {
        return null;
    }
}

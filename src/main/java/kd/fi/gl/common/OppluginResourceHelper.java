/*
 * Supplies full-width Chinese punctuation as localized strings loaded by resource key under the
 * plugin module.
 */
package kd.fi.gl.common;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class OppluginResourceHelper {

    private OppluginResourceHelper() {

    }

    /**
     * 中文分号
     */
    public static String getSemicolon() {
        // The literal passed here is the default text for key OppluginResourceHelper_0.
        return ResManager.loadKDString("；", "OppluginResourceHelper_0", GLApp.instance.oppluginModule());
    }

    /**
     * 中文逗号
     */
    public static String getComma() {
        return ResManager.loadKDString("，", "OppluginResourceHelper_1", GLApp.instance.oppluginModule());
    }

}

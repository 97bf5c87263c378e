package kd.fi.gl.util;

/**
 * Names of the general ledger's resource modules.
 */
public class GLApp {

    /**
     * The one shared instance; the constructor is private.
     */
    public static final GLApp instance = new GLApp();

    private GLApp() {
    }

    /**
     * The resource module of the operation plug-ins.
     */
    public String oppluginModule() {
        // Used as the resource module argument of ResManager.loadKDString, as ExcelUtils does with
        // this same text.
        return "fi-gl-opplugin";
    }

    /**
     * The resource module of the form plug-ins.
     */
    public String formpluginModule() {
        return "fi-gl-formplugin";
    }
}

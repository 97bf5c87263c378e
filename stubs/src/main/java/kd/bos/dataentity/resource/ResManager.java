// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the default text unchanged; there is one language here. */
    public static String loadKDString(String text, String key, String bundle, Object... args) {
        return text;
    }
}

// Stand-in for the host platform's kd.bos.entity.plugin.ImportLogger.
package kd.bos.entity.plugin;

/** Import log holder; only its entry type is named by the code. */
public class ImportLogger {

    /** One import log entry. */
    public static class ImportLog {
    }
}

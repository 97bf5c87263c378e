package kd.fi.gl.checkstatus.service;

/**
 * Picks the cancel-check service of a notice entity.
 */
public class NoticeCancelCheckServiceFactory {

    /**
     * The cancel-check service of the notice entity; null for an entity without one.
     */
    public static AbstractNoticeCancelCheckService getCancelCheckService(String entityName) {
        // Only gl_acnotice has a cancel-check service; callers must handle null.
        if ("gl_acnotice".equals(entityName)) {
            return new ACNoticeCancelCheckService();
        }
        return null;
    }
}

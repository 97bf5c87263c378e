package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the check service of a notice entity.
 */
public class NoticeCheckServiceFactory {

    /**
     * The check service of the notice entity; null for an entity without one.
     */
    public static AbstractNoticeCheckService getCheckService(String entityName) {
        if ("gl_acnotice".equals(entityName)) {
            // Only gl_acnotice has a check service; callers must handle null.
            return new ACNoticeCheckService();
        }
        return null;
    }

    /**
     * Fields the entity's notice wrapper reads besides the common ones: local amount, local
     * currency and account for AC notices, the main cash flow item for CF notices.
     */
    public static List<String> getFieldKeys(String entityName) {
        if ("gl_acnotice".equals(entityName)) {
            // A new modifiable list on each call, so callers may add fields to it.
            return new ArrayList<>(Arrays.asList("locamount", "localcur", "account"));
        }
        if ("gl_cfnotice".equals(entityName)) {
            return new ArrayList<>(Arrays.asList("maincfitem"));
        }
        // Any other entity reads only the common fields.
        return new ArrayList<>();
    }
}

// Stand-in for the sibling module's kd.fi.bd.service.balance.AppHelper.
package kd.fi.bd.service.balance;

/** Application lookups. */
public class AppHelper {

    /** The application of a form: the prefix of its key ("gl_voucher" -> "gl"). */
    public static String getAppIdByFormId(String formId) {
        int i = formId.indexOf('_');
        return i < 0 ? formId : formId.substring(0, i);
    }

    /** A JVM system property, or the default. */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}

// Stand-in for the host platform's kd.bos.ext.fi.fcm.ExecuteStatus.
package kd.bos.ext.fi.fcm;

/** Outcome of one close-period check item. */
public enum ExecuteStatus {
    PASS("pass"), FAIL("fail");

    private final String code;

    ExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

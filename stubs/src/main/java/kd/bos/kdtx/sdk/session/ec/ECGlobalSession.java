// Stand-in for the host platform's kd.bos.kdtx.sdk.session.ec.ECGlobalSession.
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import stubs.host.Dtx;

public class ECGlobalSession {

    public static void begin(String name, DBRoute route, boolean flag) {
        Dtx.begin(name);
    }

    /** Services run synchronously when the session ends, whatever the flag. */
    public static void setAsync(boolean async) {
    }

    public static void setGlobalError(String message) {
        Dtx.setGlobalError(message);
    }

    public static void register(String cloudId, String appId, String serviceName, Param param) {
        Dtx.register(serviceName, param);
    }

    public static void end() {
        Dtx.end();
    }
}

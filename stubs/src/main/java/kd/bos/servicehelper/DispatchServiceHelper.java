// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.servicehelper;

import java.util.logging.Logger;

public class DispatchServiceHelper {

    private static final Logger LOG = Logger.getLogger(DispatchServiceHelper.class.getName());

    /**
     * The called applications are not in this process: each call gives the neutral answer its
     * caller goes on with (no formula results, no report is audited, nothing to report).
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        LOG.info("no application " + cloudId + "/" + appId + " here for " + serviceName + "." + methodName);
        switch (serviceName + "." + methodName) {
            case "CalculateMsService.calculateFormulas":
                return (T) "{}";
            case "ReportToVoucherMsService.isAuditted":
                return (T) Boolean.FALSE;
            default:
                return null;
        }
    }
}

// Stand-in for the host platform's kd.bos.ext.fi.fcm.CheckItemExecutionParam.
package kd.bos.ext.fi.fcm;

/** What a close-period check runs for: application, book type, org, period and period dimension. */
public class CheckItemExecutionParam {
    final String appId;
    final String bizTypeId;
    final Long orgId;
    final Long periodId;
    final String dimensionName;

    public CheckItemExecutionParam(String appId, String bizTypeId, Long orgId, Long periodId, String dimensionName) {
        this.appId = appId;
        this.bizTypeId = bizTypeId;
        this.orgId = orgId;
        this.periodId = periodId;
        this.dimensionName = dimensionName;
    }
}

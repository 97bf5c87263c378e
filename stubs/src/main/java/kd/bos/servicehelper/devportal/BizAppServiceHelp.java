// Stand-in for the host platform's kd.bos.servicehelper.devportal.BizAppServiceHelp.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    /** An application is identified by its number in the stand-in. */
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}

// Stand-in for the host platform's kd.bos.servicehelper.inte.InteServiceHelper.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    /** Every user has the default number format. */
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}

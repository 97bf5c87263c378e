/*
 * Saves a batch of vouchers together with their break-point records as a Callable that returns
 * true when the save call does not throw.
 */
package kd.fi.gl.opplugin;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.GLBreakPointUtil;

class SaveVoucherThread implements Callable<Boolean> {

    private List<Object[]> paramList;
    private List<DynamicObject> voucherBreakPointList;

    public SaveVoucherThread(List<Object[]> paramList, List<DynamicObject> voucherBreakPointList) {
        this.paramList = paramList;
        this.voucherBreakPointList = voucherBreakPointList;
    }

    @Override
    public Boolean call() throws Exception {
        // The break-point list is copied to an array and passed with the
        // "gl_checkbreakpoint_adjustbillno" key alongside the parameter rows.
        GLBreakPointUtil.saveVouchers(paramList, voucherBreakPointList.toArray(new DynamicObject[0]),
            "gl_checkbreakpoint_adjustbillno");

        return true;
    }
}

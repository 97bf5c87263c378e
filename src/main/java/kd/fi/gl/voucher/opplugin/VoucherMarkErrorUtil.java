/*
 * Two static helpers change a voucher's error flag and message together: "1" with the given
 * message, or "0" with an empty message.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

public class VoucherMarkErrorUtil {
	
	protected static void removeError(DynamicObject vchDyn){
		vchDyn.set("errorstatus", "0");	
		vchDyn.set("errormsg", "");
	}
	
	protected static void markError(DynamicObject vchDyn, String errorMsg){
		vchDyn.set("errorstatus", "1");	
		vchDyn.set("errormsg", errorMsg);
	}
	
	
}

/*
 * Builds error codes prefixed with fi.gl. and defines the one for editing a voucher outside the
 * current period, whose message takes the voucher in place of %s.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class FIGLErrorCode {

	public static ErrorCode create(String code,String message) {
		return new ErrorCode("fi.gl." + code,message);
	}

	private static String getVoucherNotInCurrentPeriodMsg() {
		return ResManager
				.loadKDString("凭证%s不在当前期间，不可编辑。", "FIGLErrorCode_0", "fi-gl-opplugin", new Object[0]);
	}

	/**
	 * The message text is loaded once, when the class initializes.
	 */
	public static final ErrorCode voucherNotInCurrentPeriod = create("voucherNotInCurrentPeriod",
			getVoucherNotInCurrentPeriodMsg());

}

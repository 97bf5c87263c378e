/*
 * Passes a list of voucher ids as a Param. The list is kept as the reference it was given, so
 * later changes by the caller show through.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.List;

import kd.bos.kdtx.common.Param;

/**
 * Ids of the submitted vouchers handed to the post-submit service.
 */
public class VidParam implements Param {

	/**
	 * A fixed value keeps serialized instances readable for as long as the fields stay unchanged.
	 */
	private static final long serialVersionUID = 3920571188474425106L;

	private final List<Long> voucherIds;

	public VidParam(List<Long> voucherIds) {
		this.voucherIds = voucherIds;
	}

	public List<Long> getVoucherIds() {
		return voucherIds;
	}

	@Override
	public String toString() {
		return "VidParam{voucherIds=" + voucherIds + "}";
	}
}

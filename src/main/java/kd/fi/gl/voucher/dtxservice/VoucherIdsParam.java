/*
 * Carries voucher data into the distributed transaction steps. The submit service reads only the
 * voucher id to bill number map, and the delete service reads only the map of bill type to lists
 * of voucher maps. The setters and getters store and return these maps as given.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.kdtx.common.Param;

public class VoucherIdsParam implements Param {

	private static final long serialVersionUID = -56340303212184960L;

	Map<Long, String> vchID2BillNo;

	Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher;

	public Map<Long, String> getVchID2BillNo() {
		return vchID2BillNo;
	}

	public void setVchID2BillNo(Map<Long, String> vchID2BillNo) {
		this.vchID2BillNo = vchID2BillNo;
	}

	public Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher() {
		return billtypeAndVoucher;
	}

	public void setBilltypeAndVoucher(Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
		this.billtypeAndVoucher = billtypeAndVoucher;
	}

}

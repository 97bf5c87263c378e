/*
 * Names one book by its organisation and book type, taken from either a balance or a cash flow log
 * key, so that BalanceUpdateUtil can gather the distinct books touched by stored logs in a HashSet
 * and recalculate each of them once.
 */
package kd.fi.gl.voucher.util;

import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLogKey;

class BookKey {
	private long orgId;
	private long bookTypeId;

	BookKey(BalanceLogKey key) {
		orgId = key.getOrgId();
		bookTypeId = key.getBookTypeId();
	}

	BookKey(CashflowLogKey key) {
		orgId = key.getOrgId();
		bookTypeId = key.getBookTypeId();
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (bookTypeId ^ bookTypeId >>> 32);
		result = prime * result + (int) (orgId ^ orgId >>> 32);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BookKey other = (BookKey) obj;
		if (bookTypeId != other.bookTypeId)
			return false;
		if (orgId != other.orgId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BookKey [orgId=" + orgId + ", bookTypeId=" + bookTypeId + "]";
	}
}

/*
 * Immutable key of five long ids that tells opening cash flows apart; equals and hashCode both use
 * all five, so keys built from the same ids match in hash maps and sets. Unlike the opening
 * balance key, it has no measure unit and is built only from ids.
 */
package kd.fi.gl.balcal;

import java.util.Objects;

/**
 * The dimensions that make an opening cash flow unique: org, book type, cash flow item (master id),
 * assist group and currency.
 */
public class InitCashFlowKey {

    private final long orgId;
    private final long bookTypeId;
    private final long cfItemMasterId;
    private final long assgrpId;
    private final long currencyId;

    public InitCashFlowKey(long orgId, long bookTypeId, long cfItemMasterId, long assgrpId, long currencyId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.cfItemMasterId = cfItemMasterId;
        this.assgrpId = assgrpId;
        this.currencyId = currencyId;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal keys hash alike.
        return Objects.hash(orgId, bookTypeId, cfItemMasterId, assgrpId, currencyId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is also false for null.
        if (!(obj instanceof InitCashFlowKey)) {
            return false;
        }
        InitCashFlowKey other = (InitCashFlowKey) obj;
        return orgId == other.orgId && bookTypeId == other.bookTypeId && cfItemMasterId == other.cfItemMasterId
                && assgrpId == other.assgrpId && currencyId == other.currencyId;
    }

    @Override
    public String toString() {
        return "InitCashFlowKey [org=" + orgId + ", booktype=" + bookTypeId + ", cfitem=" + cfItemMasterId
                + ", assgrp=" + assgrpId + ", currency=" + currencyId + "]";
    }
}

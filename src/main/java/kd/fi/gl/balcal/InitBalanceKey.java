/*
 * Immutable value key of six long ids that tells opening balances apart: equals and hashCode both
 * use all six fields, so two keys built from the same ids match in hash maps and sets. A key is
 * built either from the ids directly or from a loaded object through the field constructor, and
 * toString names each id.
 */
package kd.fi.gl.balcal;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The dimensions that make an opening balance unique: org, book type, account (master id), assist
 * group, currency and measure unit.
 */
public class InitBalanceKey {

    /**
     * All fields are final, so a key's hash cannot change while it is held in a hash map or set.
     */
    private final long orgId;
    private final long bookTypeId;
    private final long accountMasterId;
    private final long assgrpId;
    private final long currencyId;
    private final long measureUnitId;

    public InitBalanceKey(long orgId, long bookTypeId, long accountMasterId, long assgrpId, long currencyId,
            long measureUnitId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.accountMasterId = accountMasterId;
        this.assgrpId = assgrpId;
        this.currencyId = currencyId;
        this.measureUnitId = measureUnitId;
    }

    /**
     * Reads an opening balance object or query row by org_id, booktype_id, account.masterid,
     * assgrp_id, currency_id and measureunit_id.
     */
    public InitBalanceKey(DynamicObject initBalance) {
        // The arguments follow the field constructor's order: org, book type, account, assist
        // group, currency, measure unit.
        this(initBalance.getLong("org_id"), initBalance.getLong("booktype_id"),
                initBalance.getLong("account.masterid"), initBalance.getLong("assgrp_id"),
                initBalance.getLong("currency_id"), initBalance.getLong("measureunit_id"));
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal keys always hash alike.
        return Objects.hash(orgId, bookTypeId, accountMasterId, assgrpId, currencyId, measureUnitId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is also false for null, so no separate null check is needed.
        if (!(obj instanceof InitBalanceKey)) {
            return false;
        }
        InitBalanceKey other = (InitBalanceKey) obj;
        // Keys that differ in one id only, such as measure unit 0 against 5, are different
        // balances.
        return orgId == other.orgId && bookTypeId == other.bookTypeId && accountMasterId == other.accountMasterId
                && assgrpId == other.assgrpId && currencyId == other.currencyId
                && measureUnitId == other.measureUnitId;
    }

    @Override
    public String toString() {
        return "InitBalanceKey [org=" + orgId + ", booktype=" + bookTypeId + ", account=" + accountMasterId
                + ", assgrp=" + assgrpId + ", currency=" + currencyId + ", measureunit=" + measureUnitId + "]";
    }
}

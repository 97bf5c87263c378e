package kd.fi.gl.autotrans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A transfer-ratio formula (gl_autotrans_percent): the balances of some accounts divided by the
 * balances of others, read in the book of the bill's org and book type. Each row of entryentity
 * is one account (account, optionally narrowed to a currency), the amount taken (amounttype "2"
 * debit, "3" credit, otherwise the period-end balance on the account's own side) and its place
 * (itemtype "2" the denominator, otherwise the numerator).
 */
public class PercentExpObject {

    private final long orgId;

    private final long bookTypeId;

    private final List<Item> numerator = new ArrayList<>();

    private final List<Item> denominator = new ArrayList<>();

    private PercentExpObject(long orgId, long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    /**
     * org_id and booktype_id are read straight from the bill. Nothing here checks that a book
     * exists for them.
     */
    public static PercentExpObject create(DynamicObject percentBill) {
        PercentExpObject exp = new PercentExpObject(percentBill.getLong("org_id"), percentBill.getLong("booktype_id"));
        for (DynamicObject row : percentBill.getDynamicObjectCollection("entryentity")) {
            long accountId = row.getLong("account_id");
            // Rows without an account are skipped.
            if (accountId == 0L) {
                continue;
            }
            Item item = new Item(accountId, row.getLong("currency_id"), row.getString("amounttype"));
            // Only itemtype "2" goes to the denominator; any other value, null included, counts as
            // numerator. A bill with no denominator rows makes build return zero.
            if ("2".equals(row.getString("itemtype"))) {
                exp.denominator.add(item);
            } else {
                exp.numerator.add(item);
            }
        }
        return exp;
    }

    long getOrgId() {
        return orgId;
    }

    long getBookTypeId() {
        return bookTypeId;
    }

    List<Item> getNumerator() {
        // The lists are returned as read-only views, so callers cannot change the formula's items.
        return Collections.unmodifiableList(numerator);
    }

    List<Item> getDenominator() {
        return Collections.unmodifiableList(denominator);
    }

    /**
     * One account of the formula.
     */
    static class Item {

        final long accountId;

        /** 0 for every currency. */
        final long currencyId;

        final String amountType;

        Item(long accountId, long currencyId, String amountType) {
            this.accountId = accountId;
            this.currencyId = currencyId;
            this.amountType = amountType;
        }
    }
}

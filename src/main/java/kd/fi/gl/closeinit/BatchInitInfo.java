/*
 * Collects a batch of initial-balance rows. add records each row's account, assgrp, currency and
 * measureunit ids in de-duplicating sets, and stores an InitBalInfo under a key built from seven
 * columns. clear empties everything so the same object and its collections can gather the next
 * batch.
 */
package kd.fi.gl.closeinit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;

public class BatchInitInfo {
    Set<Long> accounts;
    Set<Long> assgrps;
    Set<Long> currencys;
    Set<Long> measureunits;
    Map<String, InitBalInfo> initBals;

    public BatchInitInfo() {
        this.accounts = new HashSet<>(5000);
        this.assgrps = new HashSet<>(10000);
        this.currencys = new HashSet<>(10);
        this.measureunits = new HashSet<>(10);
        this.initBals = new HashMap<>(10000);
    }



    /**
     * A second row with the same key replaces the stored InitBalInfo, while the sets stay
     * unchanged because they already hold its ids.
     */
    public void add(Row initBal, long startPeriodId) {
        this.accounts.add(initBal.getLong("account"));
        this.assgrps.add(initBal.getLong("assgrp"));
        this.currencys.add(initBal.getLong("currency"));
        this.measureunits.add(initBal.getLong("measureunit"));
        this.initBals.put(getKey(initBal), new InitBalInfo(initBal, startPeriodId));
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Set<Long> getAssgrps() {
        return assgrps;
    }

    public Set<Long> getCurrencys() {
        return currencys;
    }

    public Set<Long> getMeasureunits() {
        return measureunits;
    }

    public Map<String, InitBalInfo> getInitBal() {
        return initBals;
    }

    /**
     * Joins the columns with "-" in this order; for example, org 1, booktype 2, accounttable 3,
     * account 4, assgrp 0, currency 5 and measureunit 0 give "1-2-3-4-0-5-0".
     */
    private String getKey(Row initBal) {
        return String.join("-", initBal.getString("org"), initBal.getString("booktype"), initBal.getString("accounttable"),
            initBal.getString("account"), initBal.getString("assgrp"), initBal.getString("currency"), initBal.getString("measureunit"));
    }

    public void clear() {
        accounts.clear();
        assgrps.clear();
        currencys.clear();
        measureunits.clear();
        initBals.clear();
    }

}

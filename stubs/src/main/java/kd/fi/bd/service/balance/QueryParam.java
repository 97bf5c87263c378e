// Stand-in for the sibling module's kd.fi.bd.service.balance.QueryParam.
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

/** Options of a balance query; by default all accounts, currencies and units, zero rows kept. */
public class QueryParam {
    QFilter accountFilter;
    Long[] currencyIds;
    Long[] measureUnitIds;
    boolean onlyLeafAcctBal;
    boolean zeroBalNoDisplay;

    /** Filter on bd_accountview selecting the accounts to read. */
    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    /** Drops rows whose end balance (quantity, original and local) is zero. */
    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }
}

// Stand-in for the sibling module's kd.fi.bd.rate.ExchangeRate.
package kd.fi.bd.rate;

import java.math.BigDecimal;

/** A rate value with its quotation type. */
public class ExchangeRate {
    private BigDecimal value;
    private RateType rateType;

    public BigDecimal getValue() {
        return value;
    }

    public RateType getRateType() {
        return rateType;
    }

    public void setDirectRate(BigDecimal value) {
        this.value = value;
        this.rateType = RateType.DIRECT;
    }

    public void setIndirectRate(BigDecimal value) {
        this.value = value;
        this.rateType = RateType.INDIRECT;
    }
}

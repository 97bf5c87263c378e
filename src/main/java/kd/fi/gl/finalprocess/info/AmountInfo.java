package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * One amount to book as a voucher entry: account, assist group, currency, unit, amounts and side
 * ("1" debit, "-1" credit). Amounts, quantity and price start at zero, the rate unset (null) and
 * the assist group, currency and unit at 0.
 */
public class AmountInfo {

    /**
     * No default: null until set.
     */
    private Long accountId;
    /**
     * Assist group, currency and unit start at 0, and their setters turn null into 0, so their
     * getters never return null.
     */
    private Long assgrpId = 0L;
    private Long crrencyId = 0L;
    private Long measureUnitId = 0L;
    /**
     * Unlike the amounts, the rate has no default and may stay null.
     */
    private BigDecimal rate;
    /**
     * Amounts, quantity and price are never null, because the setters replace null with zero;
     * multiplyPercent relies on this.
     */
    private BigDecimal locAmount = BigDecimal.ZERO;
    private BigDecimal oriAmount = BigDecimal.ZERO;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Null until set; BalanceInfo counts anything but "1", null included, as credit.
     */
    private String dc;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId == null ? 0L : assgrpId;
    }

    public Long getCrrencyId() {
        return crrencyId;
    }

    public void setCrrencyId(Long crrencyId) {
        this.crrencyId = crrencyId == null ? 0L : crrencyId;
    }

    /**
     * Measure unit; same as {@link #getMeasureUnitID()}.
     */
    public Long getUnitId() {
        return measureUnitId;
    }

    public void setUnitId(Long unitId) {
        this.measureUnitId = unitId == null ? 0L : unitId;
    }

    public Long getMeasureUnitID() {
        return measureUnitId;
    }

    /**
     * Both unit setters write the same field.
     */
    public void setMeasureUnitID(Long measureUnitId) {
        setUnitId(measureUnitId);
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getLocAmount() {
        return locAmount;
    }

    public void setLocAmount(BigDecimal locAmount) {
        this.locAmount = zeroIfNull(locAmount);
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = zeroIfNull(oriAmount);
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = zeroIfNull(qty);
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = zeroIfNull(price);
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /**
     * Scales the local and original amounts and the quantity by the percent (a fraction, e.g.
     * 0.25), rounded half up to the scales; a quantity scale of -1 (no unit) leaves the quantity
     * unrounded. A percent of 0 means no percent is set, and nothing changes.
     */
    public void multiplyPercent(BigDecimal percent, int locScale, int oriScale, int qtyScale) {
        if (percent == null || percent.signum() == 0) {
            return;
        }
        // E.g. local 10.03 × 0.5 = 5.015, which rounds half up at scale 2 to 5.02.
        locAmount = locAmount.multiply(percent).setScale(locScale, RoundingMode.HALF_UP);
        oriAmount = oriAmount.multiply(percent).setScale(oriScale, RoundingMode.HALF_UP);
        // A zero quantity is left as it is, with its scale unchanged.
        if (qty.signum() != 0) {
            qty = qty.multiply(percent);
            // With a scale of -1 the quantity keeps the scale that comes out of the
            // multiplication.
            if (qtyScale >= 0) {
                qty = qty.setScale(qtyScale, RoundingMode.HALF_UP);
            }
        }
    }

    /**
     * The amounts, one line each, for the log.
     */
    public static String displayInfos(List<AmountInfo> amountInfos) {
        StringBuilder sb = new StringBuilder();
        if (amountInfos != null) {
            for (AmountInfo info : amountInfos) {
                // Newlines go only between entries; a null or empty list gives "".
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info);
            }
        }
        return sb.toString();
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public String toString() {
        // toPlainString keeps large or small amounts out of exponent notation in the log.
        return "account=" + accountId + ", assgrp=" + assgrpId + ", currency=" + crrencyId + ", unit=" + measureUnitId
                + ", dc=" + dc + ", rate=" + rate + ", local=" + locAmount.toPlainString() + ", original="
                + oriAmount.toPlainString() + ", qty=" + qty.toPlainString() + ", price=" + price.toPlainString();
    }
}

// Stand-in for the sibling module's kd.fi.bd.rate.RateType.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Quotation type: direct (1 foreign = rate local) or indirect (1 local = rate foreign). */
public enum RateType {
    DIRECT(new IRateCalculator() {
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale) {
            return oriAmount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
        }

        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale) {
            return locAmount.divide(rate, scale, RoundingMode.HALF_UP);
        }

        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision) {
            return locAmount.divide(oriAmount, precision, RoundingMode.HALF_UP);
        }
    }),
    INDIRECT(new IRateCalculator() {
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale) {
            return oriAmount.divide(rate, scale, RoundingMode.HALF_UP);
        }

        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale) {
            return locAmount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
        }

        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision) {
            return oriAmount.divide(locAmount, precision, RoundingMode.HALF_UP);
        }
    });

    private final IRateCalculator calculator;

    RateType(IRateCalculator calculator) {
        this.calculator = calculator;
    }

    public IRateCalculator getRateCalculator() {
        return calculator;
    }
}

// Stand-in for the sibling module's kd.fi.bd.rate.IRateCalculator.
package kd.fi.bd.rate;

import java.math.BigDecimal;

/** Amount and rate arithmetic of one quotation type. */
public interface IRateCalculator {

    /** Local amount of an original amount at the rate, rounded half up to the scale. */
    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale);

    /** Original amount of a local amount at the rate, rounded half up to the scale. */
    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale);

    /** The rate that turns the original amount into the local amount, rounded half up to the precision. */
    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision);
}

package kd.fi.gl.finalprocess.constant;

/**
 * Values of the voucher amortisation scheme (gl_voucheramortacheme).
 */
public class VoucherAmortConstant {

    /**
     * How a destination row (destaccounts.desttype) takes its share of each period's amount: a
     * ratio (destratio, in percent) or a fixed amount (destamount).
     */
    public enum DestType {
        /**
         * Codes are compared as text with desttype. A ratio of 25 means a quarter of the period's
         * amount.
         */
        RATIO("1"),
        AMOUNT("2");

        private final String value;

        DestType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

package kd.fi.gl.model.schema.synvoucher;

/**
 * Options of the operation that synchronises vouchers to the book vouchers (syncbookvoucher).
 */
public class SynVoucherSchema {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final SynVoucherSchema INSTANCE = new SynVoucherSchema();

    /**
     * Synchronise in real time, right after the voucher is audited or posted.
     */
    public final Option Option_RealTime = new Option("realtime");

    private SynVoucherSchema() {
    }

    /**
     * One option of the operation; its type name is the key of the operate option variable.
     */
    public static final class Option {

        private final String typeName;

        /**
         * Options can only be created inside this class, so Option_RealTime and any sibling
         * options are the full set.
         */
        private Option(String typeName) {
            this.typeName = typeName;
        }

        public String toTypeName() {
            return typeName;
        }
    }
}

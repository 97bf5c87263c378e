// Stand-in for the host platform's kd.bos.entity.format.FormatFactory.
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;

public abstract class FormatFactory {

    private static final FormatFactory CURRENCY = new FormatFactory() {
        /** Grouped thousands and the fraction digits the user's currency format asks for. */
        @Override
        public Format getFormat(FormatObject formatObject) {
            int digits = formatObject.getCurrencyFormat().getMinimumFractionDigits();
            DecimalFormat format = new DecimalFormat("#,##0");
            format.setMinimumFractionDigits(digits);
            format.setMaximumFractionDigits(digits);
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format;
        }
    };

    public static FormatFactory get(FormatTypes type) {
        return CURRENCY;
    }

    public abstract Format getFormat(FormatObject formatObject);
}

// Stand-in for the host platform's kd.bos.entity.format.FormatObject.
package kd.bos.entity.format;

public class FormatObject {

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}

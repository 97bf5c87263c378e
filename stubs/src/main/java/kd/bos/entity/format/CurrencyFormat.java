// Stand-in for the host platform's kd.bos.entity.format.CurrencyFormat.
package kd.bos.entity.format;

public class CurrencyFormat {

    private int minimumFractionDigits = 2;

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }
}

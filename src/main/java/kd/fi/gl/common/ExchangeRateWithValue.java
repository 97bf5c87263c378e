/*
 * Holds one exchange rate value with a type string and a conversion-mode string, plus a precision
 * the constructor leaves at 0 until setPresion is called. The class is serializable and also
 * carries integer codes numbering get-items and return-items.
 */
package kd.fi.gl.common;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRateWithValue implements Serializable {
   private static final long serialVersionUID = 1L;
    /**
     * Shared instance with type and mode "1" and rate 1. Its setters are public, so changing it
     * affects every user.
     */
    public static final ExchangeRateWithValue STANDARD_EXCHANGERATE = new ExchangeRateWithValue("1", "1",
        BigDecimal.ONE);
    
    public static final int GET_LOCAL_EXCHANGERATE_TABLE = 0;
    public static final int GET_REPORTING_EXCHANGERATE_TABLE = 1;
    public static final int GET_ORIGINAL_CURRENCY = 2;
    public static final int GET_LOCAL_CURRENCY = 3;
    public static final int GET_REPORTING_CURRENCY = 4;
    public static final int GET_TIME = 5;
    public static final int GET_PERIOD_BEGIN_DATE = 6;
    public static final int GET_COMPANYID = 7;
    /**
     * END_OF_GET equals the count of GET_ codes (0 to 7), and END_OF_RETURN likewise counts the
     * two RETURN_ codes.
     */
    public static final int END_OF_GET = 8;
    
    public static final int RETURN_LOCALEXCHANGERATE = 0;
    public static final int RETURN_REPORTINGEXCHANGERATE = 1;
    public static final int END_OF_RETURN = 2;
    
    private String type;
    private String convertMode;
    private BigDecimal value;
    private int presion;
    
    public ExchangeRateWithValue( String t, String mode, BigDecimal val){
        this.type = t;
        this.convertMode = mode;
        this.value = val;
    }
    
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getConvertMode() {
        return convertMode;
    }
    public void setConvertMode(String convertMode) {
        this.convertMode = convertMode;
    }
    
    /**
     * value has no setter, so it keeps the value passed to the constructor.
     */
    public BigDecimal getValue() {
        return value;
    }

    public int getPresion() {
        return presion;
    }

    public void setPresion(int presion) {
        this.presion = presion;
    }
}

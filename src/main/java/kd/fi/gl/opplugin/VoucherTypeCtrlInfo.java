/*
 * Serializable holder for one voucher-type control rule. It stores a record id, an int rule type,
 * a currency id, and an account's id, number and long number. The constants list the rule type
 * codes that the type field is compared against.
 */
package kd.fi.gl.opplugin;

import java.io.Serializable;

public class VoucherTypeCtrlInfo implements Serializable {

    private static final long serialVersionUID = 3168286703882435536L;

    /**
     * Codes for the type field, from 0 to 5. setType accepts any int, and nothing in this class
     * checks it against these codes.
     */
    public static final int DEBIT_MUST_VALUE = 0;
    public static final int CREDIT_MUST_VALUE = 1;
    public static final int DEBIT_MUST_NOT_VALUE = 2;
    public static final int CREDIT_MUST_NOT_VALUE = 3;
    public static final int DEBIT_OR_CREDIT_MUST_VALUE = 4;
    public static final int DEBIT_AND_CREDIT_MUST_NOT_VALUE = 5;

    private Long pkID; //记录ID
    private int type; //规则类型
    private Long foreginID; //外币ID
    private Long actID;//科目ID
    private String actNum;//科目number
    private String actLongNum;//科目长编码

    public Long getPkID() {
        return pkID;
    }

    public void setPkID(Long pkID) {
        this.pkID = pkID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getForeginID() {
        return foreginID;
    }

    public void setForeginID(Long foreginID) {
        this.foreginID = foreginID;
    }

    public Long getActID() {
        return actID;
    }

    public void setActID(Long actID) {
        this.actID = actID;
    }

    public String getActNum() {
        return actNum;
    }

    public void setActNum(String actNum) {
        this.actNum = actNum;
    }

    public String getActLongNum() {
        return actLongNum;
    }

    public void setActLongNum(String actLongNum) {
        this.actLongNum = actLongNum;
    }

}

/*
 * Carries one balance row's account id and number, currency id, group id, acctDC, loc, org and qty
 * amounts, measure unit id and pltype in package-visible fields.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;

/**
 * <p>
 * Description: 余额实体类
 */
public class BalanceDTO {

    Long acctId;
    String accountnumber;
    Long curId;
    Long grpId;
    String acctDC;
    BigDecimal loc;
    BigDecimal org;
    BigDecimal qty;
    Long measureunitId;
    String pltype;

    /**
     * assvals, acctMasterID, acctBookTypeID and orgID are accepted but not stored, so the object
     * does not expose them.
     */
    public BalanceDTO(Long acctId, String accountnumber, Long curId, Long grpId, String assvals, String acctDC, BigDecimal loc,
                      BigDecimal org, BigDecimal qty, Long measureunitId, Long acctMasterID, String pltype, Long acctBookTypeID, Long orgID) {
        this.acctId = acctId;
        this.accountnumber = accountnumber;
        this.curId = curId;
        this.grpId = grpId;
        this.acctDC = acctDC;
        this.loc = loc;
        this.org = org;
        this.qty = qty;
        this.measureunitId = measureunitId;
        this.pltype = pltype;

    }

    /**
     * Takes primitive ids and boxes them for the constructor; measureunitId stays a Long and may
     * be null.
     */
    public static BalanceDTO build(long acctId, String accountnumber, long curId, long grpId, String assvals, String acctDC, BigDecimal loc,
                                   BigDecimal org, BigDecimal qty, Long measureunitId, long acctMasterID, String pltype, long acctBookTypeID, long orgID) {

        return new BalanceDTO(acctId, accountnumber, curId, grpId, assvals, acctDC, loc, org, qty, measureunitId, acctMasterID, pltype, acctBookTypeID, orgID);
    }

}

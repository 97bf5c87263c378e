/*
 * Loads the voucher fields needed at submit as a DataSet from gl_voucher, filtered to the given
 * voucher ids and sorted by the caller's order. The int constants give the zero-based position of
 * a field in SELECT: ID is id at 0, ACCOUNT is entries.account at 7, and CUR_AMTPRECISION is
 * entries.currency.amtprecision at 30. Positions 1, 4 and 6 have no constant. Reordering SELECT
 * means updating every constant after the moved field.
 */
package kd.fi.gl.voucher.validate;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证提交校验用的数据查询
 * 索引常量对应 SELECT 中字段的位置
 */
public class VoucherSubmitQueryUtil {

    public static final int ID = 0;


    public static final int BIZ_DATE = 2;

    public static final int PERIOD = 3;

    /**
     * This is the position of localcur.amtprecision.
     */
    public static final int LOC_CURRENCY_PRE = 5;


    public static final int ACCOUNT = 7;

    public static final int ENTRY_ID = 8;

    public static final int ENTRY_SEQ = 9;

    public static final int CREDIT_LOC = 10;

    public static final int CREDIT_ORI = 11;

    public static final int DEBIT_LOC = 12;

    public static final int DEBIT_ORI = 13;

    public static final int MAIN_CASH_ITEM = 14;

    public static final int MAIN_CASH_ASSGRP = 15;

    public static final int MAIN_CASH_AMOUNT = 16;

    public static final int SUPP_CASH_ITEM = 17;


    public static final int SUPP_CASH_AMOUNT = 18;

    public static final int QUANTITY = 19;

    public static final int BUSINESS_NUM = 20;

    public static final int EXPIRE_DATE = 21;

    public static final int PRICE = 22;

    public static final int ENTRY_DC = 23;

    public static final int ASSGRP = 24;

    public static final int MEASUREUNIT = 25;

    public static final int CURRENCY = 26;

    public static final int ENTRY_DESC = 27;

    public static final int CUR_PRICEPRECISION = 28;


    /**
     * This is the position of entries.localrate.
     */
    public static final int ENTRY_RATE = 29;

    public static final int CUR_AMTPRECISION = 30;

    public static final String SELECT = "id,sourcetype,bizdate,period,localcur,localcur.amtprecision," +
            "vouchertype.islimitmultdc," +
            "entries.account,entries.id,entries.seq,entries.creditlocal,entries.creditori,entries.debitlocal,entries.debitori,"
            + "entries.maincfitem,entries.maincfassgrp,entries.maincfamount," + "entries.suppcfitem,entries.suppcfamount,"
            + "entries.quantity,entries.businessnum,entries.expiredate,entries.price," + "entries.entrydc,entries.assgrp," +
             "entries.measureunit,entries.currency,entries.edescription," + "entries.currency.priceprecision," +
            "entries.localrate,entries.currency.amtprecision";//币别金额精度

    /**
     * The class has only static members and is not instantiated.
     */
    private VoucherSubmitQueryUtil() {
    }

    /**
     * orderBy is passed through unchanged. The deficit validator uses "id,entries.seq" so that
     * each voucher's rows arrive together and in row order.
     */
    public static DataSet query(Collection<Long> vchIds, String orderBy) {
        return QueryServiceHelper.queryDataSet(VoucherSubmitQueryUtil.class.getName(), "gl_voucher", SELECT,
                new QFilter("id", "in", vchIds).toArray(),
                orderBy);
    }
}

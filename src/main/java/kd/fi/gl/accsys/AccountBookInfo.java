/*
 * Copies the fields of one account book from a query row into final fields, so later changes to
 * the book are not seen. A row reaches the copying constructor either through load, which looks
 * the book up by id and throws when there is none, or from the package's query helper, which
 * callers can filter by org and book type and which gives null when nothing matches. Both paths
 * read the same SELECT projection.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Snapshot of one gl_accountbook, read when the object is built. Ids of missing references are 0.
 */
public class AccountBookInfo {

    /**
     * Every property the row constructor reads must be in this list, because query rows built from
     * it are that constructor's only input.
     */
    static final String SELECT = "id,org,bookstype,accounttable,basecurrency,curperiod,cashinitperiod,periodtype,"
            + "exratetable,enable,isendinit,isbizunit";

    private final Long id;
    private final long orgId;
    private final long bookTypeId;
    private final long accountTableId;
    private final long baseCurrencyId;
    private final long curPeriodId;
    private final long cashinitPeriodId;
    private final long periodTypeId;
    private final long exrateTableId;
    private final String enable;
    private final boolean isendinit;
    private final boolean isbizunit;

    /**
     * Reads the book with that id; a book that does not exist is an error.
     */
    public AccountBookInfo(long bookId) {
        // Delegates to load, so a missing book throws before any field is assigned.
        this(load(bookId));
    }

    /**
     * Expects a row that holds every SELECT property, such as one from query; a null row throws
     * NullPointerException at the first getLong.
     */
    AccountBookInfo(DynamicObject book) {
        this.id = book.getLong("id");
        this.orgId = book.getLong("org");
        this.bookTypeId = book.getLong("bookstype");
        this.accountTableId = book.getLong("accounttable");
        this.baseCurrencyId = book.getLong("basecurrency");
        this.curPeriodId = book.getLong("curperiod");
        this.cashinitPeriodId = book.getLong("cashinitperiod");
        this.periodTypeId = book.getLong("periodtype");
        this.exrateTableId = book.getLong("exratetable");
        this.enable = book.getBoolean("enable") ? "1" : "0";
        this.isendinit = book.getBoolean("isendinit");
        this.isbizunit = book.getBoolean("isbizunit");
    }

    /**
     * queryOne gives one matching row or null, and callers treat null as no book.
     */
    static DynamicObject query(QFilter... filters) {
        return QueryServiceHelper.queryOne("gl_accountbook", SELECT, filters);
    }

    private static DynamicObject load(long bookId) {
        DynamicObject book = query(new QFilter("id", "=", bookId));
        if (book == null) {
            // The localized message gets the requested id formatted into its placeholder.
            throw new KDBizException(String.format(ResManager.loadKDString("账簿%s不存在", "AccountBookInfo_0",
                    "fi-gl-opplugin"), bookId));
        }
        return book;
    }

    public Long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    /**
     * The specified period, or the current period when 0 is passed (no period specified).
     */
    public long getCurPeriodId(long specifiedPeriodId) {
        return specifiedPeriodId != 0L ? specifiedPeriodId : curPeriodId;
    }

    /**
     * Period in which the cash-flow initialisation was closed; 0 while it is not closed.
     */
    public long getCashinitPeriodId() {
        return cashinitPeriodId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getExrateTableId() {
        return exrateTableId;
    }

    /**
     * "1" for an enabled book, "0" for a disabled one.
     */
    public String getEnable() {
        return enable;
    }

    public boolean isIsendinit() {
        return isendinit;
    }

    public boolean isIsbizunit() {
        return isbizunit;
    }
}

package kd.fi.gl.constant.closeperiod;

import java.util.List;

/**
 * Body of a period-close request message (JSON): the orgs to close, the book type, the form that
 * holds the books and the period to reach, and the close record being written.
 */
public class ClosePeriodInfo {

    private String pageId;
    private List<Long> orgs;
    private String booktype;
    private String typeFieldName;
    private String formId;
    private String bizapp;
    /**
     * Boxed so that a period missing from the message stays null rather than 0.
     */
    private Long awaitPeriodId;
    private Long curPeriodId;
    /**
     * Filled through setCloseitemPK, which accepts both numbers and numeric text.
     */
    private Long closeitemPK;

    /**
     * The no-argument constructor and the setters let the message body be bound field by field.
     */
    public ClosePeriodInfo() {
    }

    /** The page that asked for the close; keys of its cache entries end with it. */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public List<Long> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs;
    }

    /** Book type id as text; blank for every book type. */
    public String getBooktype() {
        return booktype;
    }

    public void setBooktype(String booktype) {
        this.booktype = booktype;
    }

    /** The book-type field of the book form, e.g. bookstype. */
    public String getTypeFieldName() {
        return typeFieldName;
    }

    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName;
    }

    /** The book form, gl_accountbook or a sub-ledger's form. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The application closing, e.g. gl. */
    public String getBizapp() {
        return bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp;
    }

    /** The period the books are to reach. */
    public Long getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Long awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    /** The period the close record is written for. */
    public Long getCurPeriodId() {
        return curPeriodId;
    }

    /** Takes a period id in any number or text form. */
    public void setCurPeriodId(Object curPeriodId) {
        // Takes an Object so that a number and numeric text from the message both bind.
        this.curPeriodId = toLong(curPeriodId);
    }

    /** The close check record (bd_closecheckitem) of the close; 0 when there is none. */
    public Long getCloseitemPK() {
        return closeitemPK;
    }

    /** Takes a primary key in any number or text form. */
    public void setCloseitemPK(Object closeitemPK) {
        this.closeitemPK = toLong(closeitemPK);
    }

    /**
     * Null stays null. A number is truncated to long, so 12.9 gives 12. Text is trimmed and must
     * be a whole number: " 42 " gives 42, while "12.9" or "" throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}

/*
 * Builds a general-ledger voucher in memory and turns it into the gl_voucher object to be saved.
 * Header values must be set before createNewEntry, since each new entry copies the org and period
 * current at that moment. Call loadRefence after the header ids are set and before
 * toDynamicObject, so the references are written as loaded objects and not only as ids.
 * toDynamicObject can be called again after changes and rebuilds all entry rows on the same
 * object. copy starts a second voucher with the same header, and getGruopKey compares headers to
 * decide whether vouchers can be merged.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A voucher being generated: its header values and its entries. {@link #toDynamicObject()} turns
 * it into the gl_voucher object that the save operation stores. The voucher id is given when the
 * info is made, and every entry gets its row id when the object is built, so both are known
 * before the save.
 */
public class VoucherInfo {

    private static final String ENTITY = "gl_voucher";

    /**
     * Must hold a Number: toDynamicObject casts it, and regenerates it when it is null or zero.
     */
    private Object pk;
    private String desc;
    private Date bizDate;
    private Date bookedDate;
    private long period;
    private long creator;
    private int attachMent;
    /**
     * New vouchers start in the saved status "A".
     */
    private String status = "A";
    private String sourceSys;
    private long bookType;
    private long voucherType;
    private String sourceType;
    private long org;

    /**
     * getEntries returns this list itself, so changes a caller makes to it change the voucher.
     */
    private final VoucherEntryCollection entries = new VoucherEntryCollection();

    /**
     * Filled by loadRefence and shared with copies made by copy(); setRef uses each one only while
     * its id still matches the header id.
     */
    private DynamicObject orgDyn;
    private DynamicObject bookTypeDyn;
    private DynamicObject periodDyn;
    private DynamicObject voucherTypeDyn;
    private DynamicObject bookDyn;
    private DynamicObject localCurDyn;

    /** The object built by toDynamicObject, refreshed by later calls. */
    private DynamicObject voucher;

    public VoucherInfo() {
        // Each new instance, copies included, takes a fresh id, so no two infos share a voucher
        // id.
        this.pk = DB.genLongId("t_gl_voucher");
    }

    public Object getPK() {
        return pk;
    }

    public void setPK(Object pk) {
        this.pk = pk;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public int getAttachMent() {
        return attachMent;
    }

    public void setAttachMent(int attachMent) {
        this.attachMent = attachMent;
    }

    /**
     * Bill status of the voucher ("A" saved).
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Id of the application the voucher comes from.
     */
    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(long voucherType) {
        this.voucherType = voucherType;
    }

    /**
     * Source type of the voucher (gl_voucher.sourcetype, see {@link VoucherSourceType}).
     */
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public VoucherEntryCollection getEntries() {
        return entries;
    }

    /**
     * Appends a new entry and returns it; its seq is its position (from 1).
     */
    public VoucherEntryInfo createNewEntry() {
        VoucherEntryInfo entry = new VoucherEntryInfo();
        entries.add(entry);
        // The seq is the list size after the add, so the third entry created gets seq 3.
        entry.setSeq(entries.size());
        entry.setOrg(org);
        entry.setPeriod(period);
        return entry;
    }

    /**
     * Appends the given entries after the entries already there.
     */
    public void addEntries(VoucherEntryCollection others) {
        // Skips null and the voucher's own list, which would otherwise be appended to itself and
        // doubled. Appended entries keep their own seq and are not renumbered.
        if (others != null && others != entries) {
            entries.addAll(others);
        }
    }

    /**
     * Key of the header values that must be equal for vouchers to be merged into one.
     */
    public String getGruopKey() {
        // Dates are cut to the day, so two vouchers booked at different times on the same day
        // share a key; a null date becomes an empty part, and a null sourceSys or sourceType
        // appears as "null".
        return org + "_" + bookType + "_" + period + "_" + voucherType + "_" + day(bizDate) + "_" + day(bookedDate) + "_"
                + creator + "_" + sourceType + "_" + sourceSys + "_" + status;
    }

    private static String day(Date date) {
        // A new formatter for each call, because SimpleDateFormat instances are not thread-safe.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Loads the base data the header refers to: org, book type, period, voucher type, the book of
     * the org and book type, and the book's base currency.
     */
    public void loadRefence() {
        // A zero id yields null, and setRef then writes only the id.
        orgDyn = load(org, "bos_org");
        bookTypeDyn = load(bookType, "bd_accountbookstype");
        periodDyn = load(period, "bd_period");
        voucherTypeDyn = load(voucherType, "gl_vouchertype");
        // Cleared first so that an earlier call's book and currency do not remain when org or book
        // type is now zero or no book is found.
        bookDyn = null;
        localCurDyn = null;
        if (org != 0L && bookType != 0L) {
            bookDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                    new QFilter[]{new QFilter("org", "=", org), new QFilter("bookstype", "=", bookType)});
            if (bookDyn != null) {
                // The local currency is the base currency of the book found for this org and book
                // type.
                long baseCurrency = bookDyn.getLong("basecurrency_id");
                localCurDyn = load(baseCurrency, "bd_currency");
            }
        }
    }

    private static DynamicObject load(long id, String entity) {
        return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /**
     * Builds the gl_voucher object with its entries; a later call refreshes and returns the same
     * object. Entries without a row id get one here.
     */
    public DynamicObject toDynamicObject() {
        if (voucher == null) {
            // Made once; later calls reuse the object, so createtime keeps the time of the first
            // build.
            voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            voucher.set("createtime", new Date());
        }
        if (pk == null || ((Number) pk).longValue() == 0L) {
            pk = DB.genLongId("t_gl_voucher");
        }
        // Set on every build, so a PK changed with setPK after the first build reaches the object.
        voucher.setPkValue(pk);
        voucher.set("billstatus", status);
        setRef(voucher, "org", orgDyn, org);
        setRef(voucher, "booktype", bookTypeDyn, bookType);
        setRef(voucher, "period", periodDyn, period);
        setRef(voucher, "vouchertype", voucherTypeDyn, voucherType);
        // Written only when loaded; otherwise the object keeps what it held before, which on a
        // first build is nothing.
        if (bookDyn != null) {
            voucher.set("book", bookDyn);
        }
        if (localCurDyn != null) {
            voucher.set("localcur", localCurDyn);
        }
        voucher.set("bizdate", bizDate);
        voucher.set("bookeddate", bookedDate);
        voucher.set("creator_id", creator);
        voucher.set("attachment", attachMent);
        voucher.set("sourcetype", sourceType);
        if (sourceSys != null) {
            voucher.set("sourcesys_id", sourceSys);
        }
        voucher.set("description", desc);

        DynamicObjectCollection rows = voucher.getDynamicObjectCollection("entries");
        // The rows are rebuilt from the entry list on every call, so entries removed or reordered
        // since the last build are reflected.
        rows.clear();
        long[] ids = null;
        int idIndex = 0;
        // Ids are fetched in one call only for entries that lack them: with five entries of which
        // two already have ids, three ids are generated and handed out in list order.
        int missing = 0;
        for (VoucherEntryInfo entry : entries) {
            if (entry.getEntryId() == null) {
                missing++;
            }
        }
        if (missing > 0) {
            ids = DB.genLongIds("t_gl_voucherentry", missing);
        }
        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;
        for (VoucherEntryInfo entry : entries) {
            if (entry.getEntryId() == null) {
                // ids cannot be null here, since an entry without an id made missing at least one.
                entry.setEntryId(ids[idIndex++]);
            }
            DynamicObject row = rows.addNew();
            row.setPkValue(entry.getEntryId());
            row.set("seq", entry.getSeq());
            row.set("account_id", id(entry.getAccount()));
            row.set("assgrp_id", id(entry.getAssgrp()));
            row.set("currency_id", id(entry.getCurency()));
            row.set("measureunit_id", id(entry.getUnit()));
            row.set("localrate", entry.getLocRate());
            row.set("quantity", entry.getQty());
            row.set("price", entry.getPrice());
            row.set("entrydc", entry.getEntryDC());
            row.set("debitlocal", entry.getDebLoc());
            row.set("creditlocal", entry.getCreLoc());
            row.set("debitori", entry.getDebOri());
            row.set("creditori", entry.getCreOri());
            // The original amount on the entry's own side, as chosen by getOriAmt.
            row.set("oriamount", entry.getOriAmt());
            row.set("edescription", entry.getDesc());
            row.set("expiredate", entry.getExpireDate());
            // The entry's own org and period win unless zero, in which case the header values are
            // used.
            row.set("eorg_id", entry.getOrg() != 0L ? entry.getOrg() : org);
            row.set("eperiod_id", entry.getPeriod() != 0L ? entry.getPeriod() : period);
            // Totals add every entry's local debit and credit whatever its side, e.g. rows 100/0
            // and 0/100 give debit 100 and credit 100.
            debitTotal = debitTotal.add(entry.getDebLoc());
            creditTotal = creditTotal.add(entry.getCreLoc());
        }
        voucher.set("debitlocamount", debitTotal);
        voucher.set("creditlocamount", creditTotal);
        return voucher;
    }

    private static void setRef(DynamicObject voucher, String key, DynamicObject loaded, long id) {
        // The loaded object is used only when its pk matches the current id; if the header id
        // changed after loadRefence, for example from org 1 to org 2, only org_id is set to 2.
        if (loaded != null && ((Number) loaded.getPkValue()).longValue() == id) {
            voucher.set(key, loaded);
        } else {
            voucher.set(key + "_id", id);
        }
    }

    private static long id(Long id) {
        return id == null ? 0L : id;
    }

    /**
     * A copy of the header without entries and with a new id.
     */
    public VoucherInfo copy() {
        // The copy gets its own new id from the constructor and an empty entry list, while the
        // loaded reference objects are the same instances as in the source.
        VoucherInfo copy = new VoucherInfo();
        copy.desc = desc;
        copy.bizDate = bizDate;
        copy.bookedDate = bookedDate;
        copy.period = period;
        copy.creator = creator;
        copy.attachMent = attachMent;
        copy.status = status;
        copy.sourceSys = sourceSys;
        copy.bookType = bookType;
        copy.voucherType = voucherType;
        copy.sourceType = sourceType;
        copy.org = org;
        copy.orgDyn = orgDyn;
        copy.bookTypeDyn = bookTypeDyn;
        copy.periodDyn = periodDyn;
        copy.voucherTypeDyn = voucherTypeDyn;
        copy.bookDyn = bookDyn;
        copy.localCurDyn = localCurDyn;
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("voucher id=").append(pk).append(", org=").append(org).append(", booktype=").append(bookType)
                .append(", period=").append(period).append(", vouchertype=").append(voucherType).append(", bookeddate=")
                .append(day(bookedDate)).append(", sourcetype=").append(sourceType).append(", desc=").append(desc)
                .append(", entries=").append(entries.size());
        for (VoucherEntryInfo entry : entries) {
            // Each entry goes on its own indented line after the header summary.
            sb.append('\n').append("  ").append(entry);
        }
        return sb.toString();
    }
}

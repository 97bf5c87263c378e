package kd.fi.gl.finalprocess.info;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * What the generation of vouchers from one period-end scheme needs to know: the scheme, its book,
 * the period the vouchers go to and the voucher being built. The period is the one named by the
 * operation option "openedperiod", or the book's current period when the option is absent or 0.
 */
public abstract class AbstractSchemeInfo {

    private final DynamicObject scheme;

    private final OperateOption option;

    private final long specifiedPeriodId;

    private final String bookTypeKey;

    private final String voucherTypeKey;

    private AccountBookInfo accountBookInfo;

    private DynamicObject period;

    private DynamicObject baseCurrency;

    private VoucherInfo voucherInfo;

    /**
     * @param bookTypeKey    key of the scheme's book-type reference
     * @param voucherTypeKey key of the scheme's voucher-type reference (null when it has none)
     */
    protected AbstractSchemeInfo(DynamicObject scheme, OperateOption option, String bookTypeKey, String voucherTypeKey) {
        this.scheme = scheme;
        this.option = option;
        this.bookTypeKey = bookTypeKey;
        this.voucherTypeKey = voucherTypeKey;
        // With no option the period id is 0, which asks for the book's current period.
        String openedPeriod = option == null ? "0" : option.getVariableValue("openedperiod", "0");
        // Long.parseLong throws on a non-numeric value, so a bad "openedperiod" fails at
        // construction.
        this.specifiedPeriodId = Long.parseLong(openedPeriod);
    }

    public DynamicObject getDataEntity() {
        return scheme;
    }

    protected OperateOption getOption() {
        return option;
    }

    public long getOrgId() {
        return scheme.getLong("org_id");
    }

    /**
     * The book of the scheme's org and book type; a scheme without a book is an error.
     */
    public AccountBookInfo getAccountBookInfo() {
        // Loaded once and kept. Every book-based getter goes through here, so a missing book fails
        // on first use.
        if (accountBookInfo == null) {
            // The book-type id is read from bookTypeKey + "_id", e.g. "bookstype_id".
            accountBookInfo = AccSysUtil.getBookFromAccSys(getOrgId(), scheme.getLong(bookTypeKey + "_id"));
            if (accountBookInfo == null) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("找不到该方案的账簿信息，请查看是否已被删除",
                        "AbstractSchemeInfo_0", "fi-gl-opplugin"));
            }
        }
        return accountBookInfo;
    }

    public long getCurPeriodId() {
        return getAccountBookInfo().getCurPeriodId(specifiedPeriodId);
    }

    /**
     * The period the vouchers go to (bd_period); a period that does not exist is an error.
     */
    public DynamicObject getCurPeroid() {
        if (period == null) {
            // Loaded once and kept. The period id is fixed at construction, so the cached period
            // cannot go stale.
            period = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), "bd_period");
            if (period == null) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("没有查到期间数据。",
                        "AbstractSchemeInfo_1", "fi-gl-opplugin"));
            }
        }
        return period;
    }

    /**
     * Same as {@link #getCurPeroid()}.
     */
    public DynamicObject getPeriodDyn() {
        return getCurPeroid();
    }

    /**
     * The account table in force for the book in the period.
     */
    public long getAccountTableId() {
        // Looked up on every call, unlike the book and the period.
        return AccSysUtil.getCurPeriodAccountTableId(getOrgId(), getAccountBookInfo().getBookTypeId(), getCurPeriodId());
    }

    public Long getBaseCurrencyId() {
        return getAccountBookInfo().getBaseCurrencyId();
    }

    /**
     * The book's base currency (bd_currency).
     */
    public DynamicObject getBaseCurrencyDyn() {
        // A currency that does not load stays null and is looked up again on the next call.
        if (baseCurrency == null) {
            baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(getBaseCurrencyId(), "bd_currency");
        }
        return baseCurrency;
    }

    public long getExchangeTableId() {
        return getAccountBookInfo().getExrateTableId();
    }

    public long getVoucherTypeId() {
        // Without a voucher-type key this gives 0. Otherwise the id is read from the key plus
        // "_id", e.g. "vouchertype_id".
        return voucherTypeKey == null ? 0L : scheme.getLong(voucherTypeKey + "_id");
    }

    /**
     * The voucher being generated from the scheme (the same one on every call).
     */
    public VoucherInfo getVoucherInfo() {
        if (voucherInfo == null) {
            // Made lazily and kept so that every caller adds to the same voucher.
            voucherInfo = new VoucherInfo();
        }
        return voucherInfo;
    }

    /**
     * The version of the account in force in the period (found by master id or number in the
     * book's account table); null for no account. An account without such a version is an error.
     */
    protected DynamicObject getCurrentAccount(DynamicObject account) {
        if (account == null) {
            return null;
        }
        // The period and the book type decide which version is returned. The account's master id
        // and number identify it.
        return AccountRefUtils.getCurAccountForDap(new AccountVersionReplaceParam(getOrgId(), account.getLong("masterid"), 0L, 0L,
                account.getString("number"), getCurPeroid(), getAccountBookInfo().getBookTypeId(), account, 0L));
    }

    /**
     * The currencies an account may carry: only the base currency for a "nocurrency" account, the
     * listed ones for a "descurrency" account, and null (any currency) otherwise.
     */
    protected Set<Long> getAccountCurrencyIds(DynamicObject account) {
        // Any other value, null included, gives null. Callers must read null as no restriction,
        // not as no currency.
        String currencyType = account.getString("acctcurrency");
        if ("nocurrency".equals(currencyType)) {
            Set<Long> ids = new HashSet<>(1);
            ids.add(getBaseCurrencyId());
            return ids;
        }
        if ("descurrency".equals(currencyType)) {
            Set<Long> ids = new HashSet<>();
            // An empty currencyentry gives an empty set, which allows no currency, unlike null.
            for (DynamicObject row : account.getDynamicObjectCollection("currencyentry")) {
                ids.add(row.getLong("currency_id"));
            }
            return ids;
        }
        return null;
    }

    /**
     * The assist dimensions of an account: dimension type id to its flex field.
     */
    protected Map<Long, String> getAccountFlexProperties(DynamicObject account) {
        // Keeps the order of checkitementry. A later row of the same type replaces the earlier
        // flex field but keeps the first position.
        Map<Long, String> flexs = new LinkedHashMap<>();
        if (account != null) {
            for (DynamicObject row : account.getDynamicObjectCollection("checkitementry")) {
                DynamicObject item = row.getDynamicObject("asstactitem");
                // Rows without a dimension type are skipped.
                if (item != null) {
                    flexs.put(item.getLong("id"), item.getString("flexfield"));
                }
            }
        }
        return flexs;
    }
}

package kd.fi.gl.finalprocessing.info;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.AbstractSchemeInfo;
import kd.fi.gl.finalprocess.info.LeafAccounts;

/**
 * A profit-and-loss transfer scheme (gl_transplprogram) being turned into vouchers. The
 * profit-and-loss balances are carried to the year-profit account (yearprofitacct, in its version
 * of the period). Options of the scheme: isdesacct with transacct (only the given
 * profit-and-loss accounts), bypl (separate vouchers for the two kinds of profit-and-loss
 * accounts), isbasecurrency (year-profit entries in the base currency only), isasst (year-profit
 * entries per assist group, or all in the fixed group assgrp), isbaldirection (each balance
 * carried by its own sign instead of by its account's side).
 */
public class TransPLProgramInfo extends AbstractSchemeInfo {

    /**
     * The three fields below load on first use and are kept for the life of this info, which
     * serves one scheme and period.
     */
    private DynamicObject yearProfitAcct;

    private Map<Long, Long> hmPLAccount;

    private Set<Long> notEnableAccount;

    public TransPLProgramInfo(DynamicObject scheme, OperateOption option) {
        super(scheme, option, "book", "vouchertype");
    }

    public Date getCurPeriodEndDate() {
        return getCurPeroid().getDate("enddate");
    }

    /**
     * Description of the vouchers and their entries: the scheme's description, or its name.
     */
    public String getVoucherDesc() {
        String desc = getDataEntity().getString("description");
        return StringUtils.isBlank(desc) ? getDataEntity().getString("name") : desc;
    }

    /**
     * The profit-and-loss accounts to transfer (leaf accounts of the account table, id to master
     * id) when the scheme names them; empty for all of them.
     */
    public Map<Long, Long> getHmPLAccount() {
        // The map is worked out once, so later changes to the scheme's account list are not seen.
        if (hmPLAccount == null) {
            if (getDataEntity().getBoolean("isdesacct")) {
                Set<Long> ids = getDataEntity().getDynamicObjectCollection("transacct").stream()
                        .map(row -> row.getLong("fbasedataid_id")).filter(id -> id != 0L).collect(Collectors.toSet());
                hmPLAccount = LeafAccounts.of(getOrgId(), getAccountTableId(), ids);
            } else {
                // An empty map means no restriction: every profit-and-loss account is transferred.
                hmPLAccount = Collections.emptyMap();
            }
        }
        return hmPLAccount;
    }

    public boolean isByPl() {
        return getDataEntity().getBoolean("bypl");
    }

    /**
     * The year-profit account in its version of the period.
     */
    public Long getYearProfitAcct() {
        // Throws GLException when the scheme has no year-profit account for the period.
        return getYearProfitAcctDyn().getLong("id");
    }

    public String getYearProfitAcctNumber() {
        return getYearProfitAcctDyn().getString("number");
    }

    /**
     * The currencies the year-profit account may carry; null for any currency.
     */
    public Set<Long> getYearProfitAcctCurrencyIds() {
        return getAccountCurrencyIds(getYearProfitAcctDyn());
    }

    /**
     * The assist dimensions of the year-profit account: dimension type id to flex field.
     */
    public HashMap<Long, String> getYearProfitAcctBasedataUsedFlexProperties() {
        // The copy lets callers change the map without touching the cached account's own map.
        return new HashMap<>(getAccountFlexProperties(getYearProfitAcctDyn()));
    }

    /**
     * The fixed assist group of the year-profit entries; 0 for none.
     */
    public Long getAssgrpId() {
        return getDataEntity().getLong("assgrp_id");
    }

    public BigDecimal getZero() {
        return BigDecimal.ZERO;
    }

    /**
     * The disabled profit-and-loss accounts of the account table.
     */
    public Set<Long> getNotEnableAccount() {
        if (notEnableAccount == null) {
            // The accounts are those of the scheme's account table with account type "4" and
            // enable "0", limited to base data visible to the org.
            QFilter filter = new QFilter("accounttable", "=", getAccountTableId())
                    .and(new QFilter("accounttype.accounttype", "=", "4"))
                    .and(new QFilter("enable", "=", "0"))
                    .and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", getOrgId()));
            // The set is created before the query, so an empty result is cached too and not
            // queried again.
            notEnableAccount = new HashSet<>();
            for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id", filter.toArray())) {
                notEnableAccount.add(account.getLong("id"));
            }
        }
        return notEnableAccount;
    }

    public boolean isTransByBaseCurrency() {
        return getDataEntity().getBoolean("isbasecurrency");
    }

    public boolean isByAsstTrans() {
        return getDataEntity().getBoolean("isasst");
    }

    public boolean isTransPLByBalanceDirection() {
        return getDataEntity().getBoolean("isbaldirection");
    }

    /**
     * True when the year-profit account keeps quantities in that unit: it is a quantity account
     * and the unit is its unit or of its unit group.
     */
    public boolean isContainPLUnit(Long unitId) {
        // A null or 0 unit never counts.
        if (unitId == null || unitId == 0L) {
            return false;
        }
        DynamicObject account = getYearProfitAcctDyn();
        if (!account.getBoolean("isqty")) {
            return false;
        }
        if (account.getLong("measureunit_id") == unitId) {
            return true;
        }
        long groupId = account.getLong("measureunitgroup_id");
        // An account without a unit group matches only its own unit.
        if (groupId == 0L) {
            return false;
        }
        // An unknown unit id loads nothing and gives false.
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits");
        return unit != null && unit.getLong("group_id") == groupId;
    }

    private DynamicObject getYearProfitAcctDyn() {
        if (yearProfitAcct == null) {
            // Only a found account is cached. While none is found, every call looks again and
            // throws.
            yearProfitAcct = getCurrentAccount(getDataEntity().getDynamicObject("yearprofitacct"));
            if (yearProfitAcct == null) {
                // The message carries the scheme's billno so the user can tell which scheme lacks
                // the account.
                throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("%s：请设置本年利润科目。",
                        "TransPLProgramInfo_0", "fi-gl-opplugin"), getDataEntity().getString("billno")));
            }
        }
        return yearProfitAcct;
    }
}

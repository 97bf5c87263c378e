/*
 * Gives voucher validation a typed view of one bd_accountview record. load reads the record with
 * SELECT_FIELDS and keeps one wrapper per account id in the thread cache. create wraps a
 * DynamicObject and, by default, runs initValue. initValue copies the header flags, dates and
 * codes into fields. It then walks checkitementry to gather flex fields and the required and
 * detail flex maps, and walks currencyentry to gather currency ids. Getters only return those
 * fields, so they are meaningful after initValue has run.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.wrap.DynWrapper;

public class AccountWrapper extends DynWrapper {
	/**
	 * These are the fields requested when loading; a property that initValue reads must be
	 * reachable from this list, so a new read there needs its field added here.
	 */
	public static final String SELECT_FIELDS = String.join(",", 
			"id", "isleaf", "masterid", "isassist", "bw", "number", "dc", "accrualdirection",
			"acctcurrency", "isqty", "pltype", "iscash", "isbank", "iscashequivalent", "acnotice", "accheck", 
			"startdate", "enddate", "accounttable",
			"checkitementry.asstactitem","checkitementry.isrequire","checkitementry.isdetail",  
			"currencyentry.currency", 
			"accounttype.accounttype");

	public Long getPk() {
		return getId();
	}

	public String getNumber() {
		return number;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public boolean isAssist() {
		return assist;
	}

	public boolean isCash() {
		return cash;
	}

	public boolean isQty() {
		return qty;
	}

	public boolean isPl() {
		return pl;
	}

	public boolean isBw() {
		return bw;
	}

	public boolean isAcnotice() {
		return acnotice;
	}

	public String getAccrualdirection() {
		return accrualdirection;
	}

	public String getAcctcurrency() {
		return acctcurrency;
	}

	/**
	 * Returns the internal set itself, so a caller's change is seen by every later user of this
	 * same wrapper.
	 */
	public Set<Long> getCurrencyPkList() {
		return currencyPkList;
	}

	public Map<String, String> getRequiredFlexs() {
		return requiredFlexs;
	}

	private void setPl(boolean pl) {
		this.pl = pl;
	}

	private void setBw(boolean bw) {
		this.bw = bw;
	}

	private void setAcnotice(boolean acnotice) {
		this.acnotice = acnotice;
	}

	private void setAccrualdirection(String accrualdirection) {
		this.accrualdirection = accrualdirection;
	}

	private void setNumber(String number) {
		this.number = number;
	}

	private void setLeaf(boolean isleaf) {
		this.leaf = isleaf;
	}

	private void setAssist(boolean isassist) {
		this.assist = isassist;
	}

	private void setCash(boolean iscash) {
		this.cash = iscash;
	}

	private void setQty(boolean isqty) {
		this.qty = isqty;
	}

	private void setAcctcurrency(String acctcurrency) {
		this.acctcurrency = acctcurrency;
	}

	private void addRequiredFlex(String flexField, String flexName) {
		requiredFlexs.put(flexField, flexName);
	}

	private void addCurrencyPk(Long currencyPk) {
		currencyPkList.add(currencyPk);
	}

	public Map<String, String> getDetailFlexs() {
		return detailFlexs;
	}

	private void addDetailFlex(String flexField, String flexName) {
		detailFlexs.put(flexField, flexName);
	}

	public boolean isAccheck() {
		return accheck;
	}

	public void setAccheck(boolean accheck) {
		this.accheck = accheck;
	}

	public long getMasterId() {
      return masterId;
  }

  public void setMasterId(long masterId) {
      this.masterId = masterId;
  }

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public long getAccountTable() {
		return accountTable;
	}

	public void setAccountTable(long accountTable) {
		this.accountTable = accountTable;
	}

	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public List<String> getFlexFieldList() {
    	return flexFieldList;
	}

	public static AccountWrapper load(Long accountPk) {
		// The cache key is the ACCOUNT_INFO prefix, an underscore and the id, e.g. id 1001 gives
		// "ACCOUNT_INFO_1001". If the record loads as null, create returns null.
		return (AccountWrapper) ThreadCache.get(CacheKeyPrefix.ACCOUNT_INFO.name() + "_" + accountPk, () -> AccountWrapper
				.create(BusinessDataServiceHelper.loadSingleFromCache(accountPk, "bd_accountview", SELECT_FIELDS)));
	}

	public static AccountWrapper create(DynamicObject accDyn) {
		return create(accDyn, true);
	}

	/**
	 * A null record gives null. With initValue false, the wrapper keeps its default field values
	 * and getFlexFieldList returns null.
	 */
	public static AccountWrapper create(DynamicObject accDyn, boolean initValue) {
		if (accDyn == null) {
			return null;
		}
		AccountWrapper acc = new AccountWrapper(accDyn);
		if (!initValue) {
			return acc;
		}
		return acc.initValue();
	}

	private AccountWrapper(DynamicObject dyn) {
		super(dyn);
	}

	public AccountWrapper initValue() {
		setStartDate(this.getDate("startdate"));
		setEndDate(this.getDate("enddate"));
		setAccountTable(this.getLong("accounttable.id"));
		setNumber(getString("number"));
		setLeaf(getBoolean("isleaf"));
		setAssist(getBoolean("isassist"));
		setQty(getBoolean("isqty"));
		// An account counts as cash if any one of the bank, cash or cash-equivalent flags is set.
		setCash(getBoolean("isbank") || getBoolean("iscash") || getBoolean("iscashequivalent"));
		setBw(getBoolean("bw"));
		setAcnotice(getBoolean("acnotice"));
		setAccrualdirection(getString("accrualdirection"));
		setAcctcurrency(getString("acctcurrency"));
		setAccheck(getBoolean("accheck"));
		setMasterId(getLong("masterid"));
		// Only a pltype of exactly "0" makes this false; null or any other value marks the account
		// as profit and loss.
		setPl(!"0".equals(getString("pltype")));
		setDc(getString("dc"));
		setAccountType(getString("accounttype.accounttype"));

		DynamicObjectCollection asstColl = getDynamicObjectCollection("checkitementry");
		// flexFieldList is replaced on each call, but the flex maps and currency set are final and
		// only added to, so a second initValue call keeps their earlier contents.
		flexFieldList = new ArrayList<>(asstColl.size());
		for (DynamicObject obj : asstColl) {
			String flexField = obj.getString("asstactitem.flexfield");
        	flexFieldList.add(flexField);
			// Required flexes are keyed by flex field with the item name as value; a repeated flex
			// field keeps the last name seen.
			if (obj.getBoolean("isrequire")) {
				addRequiredFlex(flexField, obj.getString("asstactitem.name"));
			}
			// 排除来源为行政区划的核算项目
			if (obj.getBoolean("isdetail") && !"bd_admindivision".equals(obj.getString("asstactitem.valuesource.id"))) {
				addDetailFlex(flexField, obj.getString("asstactitem.name"));
			}
		}
		DynamicObjectCollection cyColl = getDynamicObjectCollection("currencyentry");
		for (DynamicObject obj : cyColl) {
			// Because currencyPkList is a set, duplicate currency rows collapse into one id.
			addCurrencyPk(obj.getLong("currency.id"));
		}
		return this;
	}

	private boolean leaf; // 是否末级科目
	private boolean assist; // 是否辅助核算
	private boolean bw;
	private boolean pl; // 是否损益类科目
	private boolean cash; // 是否现金类科目（现金、银行、现金等价物）
	private boolean qty; // 是否数量核算
	private boolean acnotice;
	private boolean accheck;
	private String number; // 科目代码
	private String accrualdirection;
	private String acctcurrency;
	/**
	 * Despite the name this is a HashSet, so it has no order and no duplicates.
	 */
	private final Set<Long> currencyPkList = new HashSet<>(); // 核算币种列表
	private final Map<String, String> requiredFlexs = new HashMap<>(); // K: 字段别名; V: 字段标题
	private final Map<String, String> detailFlexs = new HashMap<>(); // K: 字段别名; V: 字段标题
	private long masterId;
	private Date startDate;
	private Date endDate;
	private long accountTable; // 科目表
	private String dc; // 借贷方向
	private String accountType; // 科目类型
	/**
	 * Stays null until initValue runs; its order follows the checkitementry rows.
	 */
	private List<String> flexFieldList;
}

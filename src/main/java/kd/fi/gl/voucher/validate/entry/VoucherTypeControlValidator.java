/*
 * Checks a voucher against the rules of its voucher type and returns the first rule it breaks as
 * an error message; the result is empty when every rule passes or none applies. First it enforces
 * the limit on having several debits and several credits, using the counts gathered per entry. It
 * then looks up the control record for the org, voucher type and account table, expands each of
 * its six account lists by prefix to the org's leaf accounts, and compares them with the debit and
 * credit account number sets gathered per entry. Those sets and counts must be filled before this
 * runs.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.wrap.DynWrapper;

public class VoucherTypeControlValidator implements IVchEntriesSummaryValidator{


	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vch,VoucherContext context) {
		
		ValidateResult result = ValidateResult.create();
		
		// 多借多贷限制
		DynWrapper voucherType = vch.getVchDynWrapper().getVoucherType();
		boolean isLimit = voucherType.getBoolean("islimitmultdc");
		int[] entryCountWithDc = vch.getEntryCountWithDc();
		// Fails only when both sides have more than one entry. Example: {2, 2} fails, while {3, 1}
		// and {1, 5} pass.
		if(isLimit && entryCountWithDc[0] > 1 && entryCountWithDc[1] > 1) {
			return result.setErrorMsg(ResManager.loadKDString("当前凭证类型不支持生成多借多贷的凭证",
					"VoucherTypeControlValidator_0",
					GLApp.instance.oppluginModule()));
		}
		
		long orgId = vch.getOrgId();
		long voucherTypeMasterId = vch.getVchDynWrapper().getVoucherTypeMasterId();
		long curAccountTableId = vch.getCurAccountTableId();
		
		// 获取凭证类型下的控制规则
		DynamicObject controlInformation = loadControlInfo(orgId, voucherTypeMasterId, curAccountTableId);
		
		// With no control record for this type, nothing else is checked.
		if (controlInformation == null) {
			return result;
		}
		// The record is reloaded in full by id, using the gl_controlinformation type, so its entry
		// collections can be read.
		DynamicObject conInf = BusinessDataServiceHelper.loadSingle(controlInformation.getLong("id"),
				EntityMetadataCache.getDataEntityType("gl_controlinformation"));
		DynamicObject accountTable = conInf.getDynamicObject("accounttable");
		// A record set up for a different account table is ignored rather than applied.
		if (accountTable == null || accountTable.getLong("id") != curAccountTableId) {// 数据健壮性
			return result;
		}
		// 借方必有项   
		DynamicObjectCollection debitmustrecord = conInf.getDynamicObjectCollection("debitmustrecord");
		// 贷方必有项    
		DynamicObjectCollection creditmustrecord = conInf.getDynamicObjectCollection("creditmustrecord");
		// 借方必无项  
		DynamicObjectCollection debitnotrecord = conInf.getDynamicObjectCollection("debitnotrecord");
		// 贷方必无项 
		DynamicObjectCollection creditnotrecord = conInf.getDynamicObjectCollection("creditnotrecord");
		// 借方或贷方必有项
		DynamicObjectCollection debitorcreditmustrecord = conInf.getDynamicObjectCollection("debitorcreditmustrecord");
		// 借方和贷方必无项  
		DynamicObjectCollection debitandcreditnotrecord = conInf.getDynamicObjectCollection("debitandcreditnotrecord");

		// 组织没有可使用的科目时提示
		QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		// When the base-data filter is null, the count stays 0 and the error is returned. So
		// getAccountNum below always receives a non-null filter.
		int acctCount = 0;
		if(null != acctFilter) {
			ORM orm = ORM.create();
			acctCount = orm.count(this.getClass().getName(), "bd_accountview", new QFilter[] {acctFilter});
		}
		if(acctCount == 0) {
			return result.setErrorMsg(ResManager.loadKDString("当前组织没有可使用的科目",
					"VoucherTypeControlValidator_1",
					GLApp.instance.oppluginModule()));
		}
		Set<String> debitNumbers = vch.getDebitAccNumSet();
		Set<String> creditNumbers = vch.getCreditAccNumSet();
		
		List<String> numList = getAccountNum(acctFilter);
			// 借方必有项   
			if ((debitmustrecord != null && !debitmustrecord.isEmpty())) {
				// A null result means the rule names no account numbers, so that rule is skipped.
				List<String> debitmustUseAccounts = getUseAccount(debitmustrecord, numList);
				if(debitmustUseAccounts != null) {
					// retainAll changes a freshly built list, not the voucher's sets. The rule
					// passes if any expanded account appears on the debit side.
					debitmustUseAccounts.retainAll(debitNumbers);
					if (debitmustUseAccounts.isEmpty()) {
						return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借方必有项",
								"VoucherTypeControlValidator_2",
								GLApp.instance.oppluginModule()));
					}
				}
			}

			// 贷方必有项    
			if (creditmustrecord != null && !creditmustrecord.isEmpty()) {
				List<String> creditmustUseAccounts = getUseAccount(creditmustrecord, numList);
				if(creditmustUseAccounts != null) {
					creditmustUseAccounts.retainAll(creditNumbers);
					if (creditmustUseAccounts.isEmpty()) {
						return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型贷方必有项",
								"VoucherTypeControlValidator_3",
								GLApp.instance.oppluginModule()));
					}
				}
			}

			// 借方必无项  
			if (debitnotrecord != null && !debitnotrecord.isEmpty()) {
				List<String> debitnotUseAccounts = getUseAccount(debitnotrecord, numList);
				if(debitnotUseAccounts != null) {
					// Here the rule fails as soon as any expanded account appears on the debit
					// side.
					debitnotUseAccounts.retainAll(debitNumbers);
					if (!debitnotUseAccounts.isEmpty()) {
						return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借方必无项",
								"VoucherTypeControlValidator_4",
								GLApp.instance.oppluginModule()));
					}
				}
			}
			
			// 贷方必无项
			if (creditnotrecord != null && !creditnotrecord.isEmpty()) {
				List<String> creditnotUseAccounts = getUseAccount(creditnotrecord, numList);
				if(creditnotUseAccounts != null) {
					creditnotUseAccounts.retainAll(creditNumbers);
					if (!creditnotUseAccounts.isEmpty()) {
						return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型贷方必无项",
								"VoucherTypeControlValidator_5",
								GLApp.instance.oppluginModule()));
					}
				}
			}

			// 借方或贷方必有项
			if (debitorcreditmustrecord != null && !debitorcreditmustrecord.isEmpty()) {
				List<String> debitUseAccounts = getUseAccount(debitorcreditmustrecord, numList);
				if(debitUseAccounts != null) {
					// A copy is needed because retainAll changes the list, and both sides must be
					// tested against the same expanded accounts.
					List<String> creditUseAccounts = new ArrayList<>(debitUseAccounts);
					creditUseAccounts.retainAll(creditNumbers);
					debitUseAccounts.retainAll(debitNumbers);
					// The rule passes if an expanded account appears on either side.
					if (creditUseAccounts.isEmpty() && debitUseAccounts.isEmpty()) {
						return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借或贷必有项",
								"VoucherTypeControlValidator_6",
								GLApp.instance.oppluginModule()));
					}
				}
			}

			// 借方和贷方必无项
			if (debitandcreditnotrecord != null && !debitandcreditnotrecord.isEmpty()) {
				List<String> debitUseAccounts = getUseAccount(debitandcreditnotrecord, numList);
				if(debitUseAccounts != null) {
					List<String> creditUseAccounts = new ArrayList<>(debitUseAccounts);
					creditUseAccounts.retainAll(creditNumbers);
					debitUseAccounts.retainAll(debitNumbers);
					// The rule fails if any expanded account appears on either side.
					if (!creditUseAccounts.isEmpty() || !debitUseAccounts.isEmpty()) {
						return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借和贷必无项",
								"VoucherTypeControlValidator_7",
								GLApp.instance.oppluginModule()));
					}
				}
			}
			// Reaching this point means every configured rule passed.
			return result;
	}

	private DynamicObject loadControlInfo(Long orgId, Long voucherTypeMasterId, Long accountTableId) {
		// The result is cached as an Optional under org, type master id and account table, so a
		// lookup that finds nothing is cached as well. The org's own record is tried first, then
		// one found through its parents.
		return ((Optional<DynamicObject>) LocalCacheHelper.getIfAbsent(
				CacheKey.getCacheKey(CacheKeyPrefix.VOUCHER_TYPE_CONTROL, orgId, voucherTypeMasterId, accountTableId),
				Optional.class, () -> {
					List<Long> voucherTypeIds = GLUtil.getIdsByMasterId(voucherTypeMasterId);
					DynamicObject controlInfoDyn = GLUtil.getControlMsg(orgId,voucherTypeIds);
					if (controlInfoDyn == null) {
						controlInfoDyn = GLUtil.getParentsControl(orgId, voucherTypeIds, accountTableId);
					}
					return Optional.ofNullable(controlInfoDyn);
				})).orElse(null);
	}
	
	private List<String> getUseAccount(DynamicObjectCollection accounts,List<String> accNumList) {
		
		// Rule rows without an account number are dropped. If none remain, null is returned and
		// the caller skips the rule.
		List<String> accountNumList = accounts.stream().map(x->x.getString("fbasedataid.number")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		if(accountNumList.isEmpty()) {
			return null;
		}
		List<String> matchAccNumList = new ArrayList<>(accNumList.size());
		for (String accNum : accountNumList) {
			for (String num : accNumList) {
				// Matching is by prefix. Example: rule number "1001" against leaves "100101",
				// "100102" and "1002" gives the first two. Overlapping rule numbers can add the
				// same leaf more than once.
				if(num.startsWith(accNum)) {
					matchAccNumList.add(num);
				}
			}	
		}
		return matchAccNumList;
	}


	private List<String> getAccountNum(QFilter filter){
		// Only leaf accounts are kept, because rules name parent accounts but entries are matched
		// against leaf numbers.
		filter = filter.and(new QFilter("isleaf", "=", "1"));
		DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview", "number", new QFilter[] {filter});
		return useAccounts.parallelStream().map(obj->obj.getString("number")).collect(Collectors.toList());
	}
}

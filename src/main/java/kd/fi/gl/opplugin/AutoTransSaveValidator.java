/*
 * Checks period-end transfer bills (entity gl_autotrans) on save. For each entity it stops at the
 * first rule broken and moves on to the next entity. The rules run in this order: an account book
 * exists for the org and book type, a voucher type is set, there are at least two entries, each
 * entry's currency is checked against its account, a percent is given where percenttype is 0, no
 * expression-based source type is used when leafintype is "1", and for transfer type "2" the
 * accounts have a valid mix of types. The currency check is the exception: it reports every
 * failing row and lets the later rules still run.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.util.ValidateUtils;

/**
 * @Description 期末结转处理的保存校验器
 * 
 */
public class AutoTransSaveValidator extends AbstractValidator {
	
	
	private static final Long ZERO_L = Long.valueOf(0L);
 
	private static final String AUTOTRNAS_ENTRY = "autotransentry";
	
	private static final String dataTypeKey = "datasourcetype";


	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		setEntityKey("gl_autotrans");
	}
	
	@Override
	protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
		// Writes each message straight into the validation result with the fixed code Error001,
		// whatever the title.
		ValidationErrorInfo operateInfo = new ValidationErrorInfo("", dataEntity, "Error001", title, content, errorLevel);
		getValidateResult().addErrorInfo(operateInfo);
	}
 
	@Override
	public void validate() {
		nextEntity:
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 核算组织信息
			Long orgid = ((DynamicObject)dataEntity.getValue("org")).getLong("id");
			Long bookstype = (Long)dataEntity.getValue("bookstype_id");
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgid, bookstype);
			Long vouchertypeid = (Long) dataEntity.getValue("vouchertypeid_Id"); 
			
			// When no book is returned, the entity fails here and no further rule is checked for
			// it.
			if (book == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("核算组织不允许为空", "AutoTransSaveValidator_0", "fi-gl-opplugin", new Object[0]));
				continue;
			}
			if (vouchertypeid.equals(ZERO_L)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("凭证类型不允许为空", "AutoTransSaveValidator_1", "fi-gl-opplugin", new Object[0]));
				continue;
			}
			
			DynamicObjectCollection entryCol = (DynamicObjectCollection) dataEntity.getValue(AUTOTRNAS_ENTRY);
			// Zero entries and one entry give different messages. With two or more entries, the
			// per-entry checks run.
			if (entryCol.size() < 1) {
				addErrorMessage(dataEntity, ResManager.loadKDString("分录不允许为空", "AutoTransSaveValidator_2", "fi-gl-opplugin", new Object[0]));
				continue;
			}
			if (entryCol.size() < 2) {
				addErrorMessage(dataEntity, ResManager.loadKDString("分录必须要两条。", "AutoTransSaveValidator_3", "fi-gl-opplugin", new Object[0]));
				continue;
			}
			
			// The lambda cannot jump to the next entity, so every row's currency problem is
			// reported and the later rules still run.
			entryCol.forEach(row -> 
				ValidateUtils.checkLegalCurrency(row.getDynamicObject(AutoTransConstant.Entry_Key_Account.key),
						row.getLong(AutoTransConstant.Entry_Currency.key + ".id"), orgid, bookstype).ifPresent(x -> addErrorMessage(dataEntity, x)));
			
			String leafInType = dataEntity.getDataEntity().getString("leafintype");
			boolean existsTransOutByExp = false;
			String transType = dataEntity.getDataEntity().getString("transfertype");
			List<Long> accountIds = new ArrayList<>(entryCol.size());
			
			for (DynamicObject entry : entryCol) {
				Integer percenttype = entry.getInt("percenttype");
				
				// percenttype 0 requires a percent that is neither null nor an empty string. The
				// first failing row ends all checks for this entity through the nextEntity label.
				if (percenttype.intValue() == 0 && (null == entry.get("percent") || "".equals(entry.get("percent")))) {
					addErrorMessage(dataEntity, ResManager.loadKDString("转账比例不能为空", "AutoTransSaveValidator_4", "fi-gl-opplugin", new Object[0]));
					continue nextEntity;
				}
				
				//若分录中存在按表达式制单取数的，值设为true
				if (!existsTransOutByExp) {
					// Types 5, 8 and 10 set the flag. Once it is set, the switch is skipped for
					// the remaining rows, but their accounts are still collected.
					int type = entry.getInt("datasourcetype");
					switch (type) {
					case 5:
					case 8:
					case 10:
						existsTransOutByExp = true;
						break;
					default:
						break;
					}
				}
				
				//收集分录中的科目
				accountIds.add(Long.valueOf(entry.getLong("accountid_id")));
			}
			
			//若转入非明细科目采用按编码对应结转，则表示转出分录所有科目编码应该是一致的，不允许存在按表达式制单取数的分录
			if ("1".equals(leafInType) && existsTransOutByExp) {
				addMessage(dataEntity, ResManager.loadKDString("转入非明细科目处理方式设置为按编码对应结转时，转出分录不允许设置为按指定科目获取金额", "AutoTransSaveValidator_5", "fi-gl-opplugin", new Object[0]));
				continue;
			}
			
			//若结转类型为损益结转，需要校验分录科目的科目类型
			if ("2".equals(transType)) {
				// Only accounts found in bd_accountview are counted. Type "4" clears isAllRights,
				// type "2" clears isAllPl, and any other type is rejected. Example: types 4 and 4
				// leave isAllPl true and fail with the isAllPl message, types 4 and 2 pass, and an
				// empty result leaves isAllRights true and fails.
				QFilter idFilter = new QFilter("id", "in", accountIds);
				DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "accounttype.accounttype", idFilter.toArray());
				boolean isAllPl = true;
				boolean isAllRights = true;
				boolean existsOtherAccount = false;
				for (DynamicObject account : accounts) {
					String accountType = account.getString("accounttype.accounttype");
					if ("4".equals(accountType)) {
						isAllRights = false;
					} 
					else if ("2".equals(accountType)) {
						isAllPl = false;
					} 
					else {
						existsOtherAccount = true;
					}
				}
				if (existsOtherAccount) {
					addMessage(dataEntity, ResManager.loadKDString("转账类型为结转损益，科目只能设置损益或者权益类科目", "AutoTransSaveValidator_6", "fi-gl-opplugin", new Object[0]));
					continue;
				}
				if (isAllRights) {
					addMessage(dataEntity, ResManager.loadKDString("转账类型为结转损益，科目不能只有权益类科目", "AutoTransSaveValidator_7", "fi-gl-opplugin", new Object[0]));
					continue;
				}
				if (isAllPl) {
					addMessage(dataEntity, ResManager.loadKDString("转账类型为结转损益，科目不能只有损益类科目", "AutoTransSaveValidator_8", "fi-gl-opplugin", new Object[0]));
					continue;
				}
			}
			
		}
	}

	/**
	 * Loads the full account record for the given id from bd_accountview.
	 */
	public DynamicObject getAccountById(long accountid) {
		DynamicObject account = BusinessDataServiceHelper.loadSingle(Long.valueOf(accountid), "bd_accountview");
		return account;
	}

	/**
	 * Returns true when a gl_autotrans bill with this billno already exists under the given org.
	 */
	public boolean exitsAutoTransNumber(String number, Long orgid) {
		QFilter f = new QFilter("billno", "=", number);
		QFilter o = new QFilter("org", "=", orgid);
		boolean isExits = QueryServiceHelper.exists("gl_autotrans", new QFilter[] { f, o });
		return isExits;
	}
}

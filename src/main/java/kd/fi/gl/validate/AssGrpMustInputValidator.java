/*
 * Checks that required assist dimensions are filled in, for a cash flow item on a voucher entry,
 * for a cash flow item against a flex value string, and for an account on a reciprocal init
 * record. After the null check, each method returns null when the check passes or does not apply,
 * and otherwise a localized message naming the first missing dimension. A missing item or account
 * reference returns "" instead. A dimension counts as filled when the entered value string
 * contains its flex field name.
 */
package kd.fi.gl.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLApp;

public class AssGrpMustInputValidator {
	/**
	 * iaAndSeq carries the entry sequence after a "+", so "x+3" yields the "第3条分录" form of the
	 * message; a blank iaAndSeq selects the message without a sequence.
	 */
	public static String validateCFItem(String iaAndSeq, DynamicObject entry) {
		DynamicObject maincfitem = entry.getDynamicObject("maincfitem");//主表-项目
		if (maincfitem == null)
			return "";
		boolean isassist = maincfitem.getBoolean("isassist");
		if (isassist) {
			// Reloads the item from the cache with just the assist entry fields the loop reads.
			maincfitem = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(maincfitem.getLong("id")), "gl_cashflowitem", "assistentry.asstypeid,assistentry.isrequire");
			DynamicObjectCollection checkitementrys = maincfitem.getDynamicObjectCollection("assistentry");
			if (checkitementrys.isEmpty())
				return null;
			DynamicObject assgrp = entry.getDynamicObject("maincfassgrp");//主表-核算维度
			String vauleJson = null;
			if (assgrp != null)
				vauleJson = assgrp.getString("value");
			for (DynamicObject item : checkitementrys) {
				boolean isRequire = item.getBoolean("isrequire");
				if (isRequire) {
					// With no assist group at all, the first required entry fails and later
					// entries are not checked.
					if (assgrp == null) {
						if (StringUtils.isNotBlank(iaAndSeq))
							return String.format(ResManager.loadKDString("第%s条分录主表项目未录核算维度。", "AssGrpMustInputValidator_0", GLApp.instance.oppluginModule(), new Object[0]), new Object[] { iaAndSeq.split("\\+")[1] });
						return ResManager.loadKDString("主表项目未录核算维度。", "AssGrpMustInputValidator_1", GLApp.instance.oppluginModule(), new Object[0]);
					}
					String asstType = item.getString("asstypeid.flexfield");
					// The stored value is matched as plain text, so a dimension counts as filled
					// when its flex field name appears anywhere in it.
					if (!vauleJson.contains(asstType)) {
						if (StringUtils.isNotBlank(iaAndSeq))
							return String.format(ResManager.loadKDString("第%1$s条分录主表项目未录具体核算维度:%2$s。", "AssGrpMustInputValidator_2", GLApp.instance.oppluginModule(), new Object[0]), new Object[] { iaAndSeq.split("\\+")[1], item.getString("asstypeid.name") });
						return String.format(ResManager.loadKDString("主表项目未录具体核算维度:%s", "AssGrpMustInputValidator_3", GLApp.instance.oppluginModule(), new Object[0]), new Object[] { item.getString("asstypeid.name") });
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same rule as validateCFItem, except the caller supplies the item with assistentry already
	 * loaded and the entered value as flexJson. A null flexJson stands for no dimensions entered.
	 * Messages use the fixed module "fi-gl-opplugin".
	 */
	public static String validateCFItemAsstMuestInput(String flexJson, DynamicObject maincf) {
		if (maincf == null)
			return "";
		boolean isassist = maincf.getBoolean("isassist");
		if (isassist) {
			DynamicObjectCollection checkitementrys = maincf.getDynamicObjectCollection("assistentry");
			if (checkitementrys.isEmpty())
				return null;
			for (DynamicObject item : checkitementrys) {
				boolean isRequire = item.getBoolean("isrequire");
				if (isRequire) {
					if (flexJson == null)
						return ResManager.loadKDString("主表项目未录核算维度。", "AssGrpMustInputValidator_1", "fi-gl-opplugin", new Object[0]);
					String asstType = item.getString("asstypeid.flexfield");
					if (!flexJson.contains(asstType))
						return String.format(ResManager.loadKDString("主表项目未录具体核算维度:%s。", "AssGrpMustInputValidator_3", "fi-gl-opplugin", new Object[0]), new Object[] { item.getString("asstypeid.name") });
				}
			}
		}
		return null;
	}

	/**
	 * Only entries that have both isrequire and enaccheck set are checked. The account may be
	 * passed preloaded; otherwise it is loaded from the cache by "account_id".
	 */
	public static String validateReciprocalInit(DynamicObject reciprocalInit, DynamicObject account) {
		DynamicObject act = reciprocalInit.getDynamicObject("account");
		if (act == null)
			return "";
		boolean isassist = act.getBoolean("isassist");

		// The assist flag comes from the record's own account reference, while the dimension list
		// comes from the passed or loaded account.
		if (isassist) {
			if (null == account) {
				Long acctId = reciprocalInit.getLong("account_id");
				account =
						BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview", "checkitementry.asstactitem,checkitementry.isrequire,checkitementry.enaccheck");
			}
			DynamicObjectCollection checkitemreciprocalInits = account.getDynamicObjectCollection("checkitementry");
			if (checkitemreciprocalInits.isEmpty())
				return null;
			DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
			String vauleJson = null;
			if (assgrp != null)
				vauleJson = assgrp.getString("value");
			for (DynamicObject checkitementry : checkitemreciprocalInits) {
				boolean isRequire = checkitementry.getBoolean("isrequire");

				boolean enaccheck = checkitementry.getBoolean("enaccheck");
				if (enaccheck && isRequire) {
					if (assgrp == null) {
						return ResManager.loadKDString("未录往来核算维度。", "AssGrpMustInputValidator_6", GLApp.instance.oppluginModule(), new Object[0]);
					}
					String asstType = checkitementry.getString("asstactitem.flexfield");
					if (!vauleJson.contains(asstType))
						return String.format(ResManager.loadKDString("未录具体往来核算维度:%s。", "AssGrpMustInputValidator_7", GLApp.instance.oppluginModule(), new Object[0]), new Object[] { checkitementry.getString("asstactitem.name") });
				}
			}
		}
		return null;
	}

	/**
	 * Convenience overload that always loads the account from the cache.
	 */
	public static String validateReciprocalInit(DynamicObject reciprocalInit) {
		return validateReciprocalInit(reciprocalInit, null);
	}
}

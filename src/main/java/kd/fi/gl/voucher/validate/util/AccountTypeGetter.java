/*
 * Finds the ids of bd_accounttype records whose accounttype field equals a given code, and keeps
 * each code's id set in the thread cache under the class name plus that code.
 */
package kd.fi.gl.voucher.validate.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

public class AccountTypeGetter {

	private static final String ACCOUNTTYPE = "accounttype";
	private static final String BD_ACCOUNTTYPE = "bd_accounttype";

	/**
	 * 根据会计科目类型编码获取其下所有会计科目类型Id集合
	 * 
	 * @param accountType 会计类型编码
	 * @return 该类型下的所有类型ID的集合
	 */
	public Set<Long> getAccountTypeIdSet(String accountType) {
		// 结果按类型编码缓存在线程缓存中
		return (Set<Long>) ThreadCache.get(getClass().getName() + "_" + accountType, () -> {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(ACCOUNTTYPE, "=", accountType);
			List<Object> accountTypePkValueList = QueryServiceHelper.queryPrimaryKeys(BD_ACCOUNTTYPE,
					qfBuilder.toArray(), null, -1);
			// Each key is parsed from its string form, so a non-numeric key throws
			// NumberFormatException; duplicates collapse in the set.
			return accountTypePkValueList.stream().distinct().map(x -> Long.valueOf(x.toString()))
					.collect(Collectors.toSet());

		});
	}

}

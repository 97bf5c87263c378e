/*
 * Validates general-ledger accounts and base data for operation plugins; each method is stateless
 * and only reads stored data. validateAcctAvailable queries bd_accountview once per labelled
 * account and collects localized messages. checkPermissionForBasedata joins an id filter with the
 * org's base-data filter through QFBuilder and asks whether any row matches. checkLegalCurrency
 * loads the account from cache and checks the currency against its currency type, using the
 * accounting system's book for base currency.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public class ValidateUtils {

    /**
     * One message per account, labelled by the tuple's text, that is missing or deleted,
     * disabled, or not a leaf account. Usable accounts give no message.
     */
    public static List<String> validateAcctAvailable(Stream<Tuple<DynamicObject, String>> accountsWithLabels) {
        List<String> messages = new ArrayList<>();
        // The stream is collected once up front because a stream can be consumed only a single
        // time.
        for (Tuple<DynamicObject, String> tuple : accountsWithLabels.collect(Collectors.toList())) {
            DynamicObject account = tuple.item1;
            String label = tuple.item2;
            // A null account skips the query and is reported like a missing one.
            DynamicObject stored = account == null ? null
                    : QueryServiceHelper.queryOne("bd_accountview", "id,number,enable,isleaf",
                            new QFilter[]{new QFilter("id", "=", account.getPkValue())});
            if (stored == null) {
                messages.add(String.format(ResManager.loadKDString("%s不存在或已被删除。", "ValidateUtils_0",
                        "fi-gl-opplugin"), label));
                // Each account gets at most one message, from the first failing check in the order
                // missing, disabled, not leaf.
                continue;
            }
            String enable = stored.getString("enable");
            // Enable may be stored as "0" or "false"; any other value, null included, counts as
            // enabled.
            if ("0".equals(enable) || "false".equalsIgnoreCase(enable)) {
                messages.add(String.format(ResManager.loadKDString("%1$s%2$s已禁用。", "ValidateUtils_1",
                        "fi-gl-opplugin"), label, stored.getString("number")));
                continue;
            }
            if (!stored.getBoolean("isleaf")) {
                messages.add(String.format(ResManager.loadKDString("%1$s%2$s不是明细科目。", "ValidateUtils_2",
                        "fi-gl-opplugin"), label, stored.getString("number")));
            }
        }
        return messages;
    }

    /**
     * Whether the record exists and the org may use it.
     */
    public static boolean checkPermissionForBasedata(String entity, Long orgId, Long dataId) {
        if (dataId == null) {
            return false;
        }
        QFBuilder filters = new QFBuilder("id", "=", dataId);
        // A null org filter is skipped by QFBuilder, leaving only the existence check.
        filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        return QueryServiceHelper.exists(entity, filters.toArray());
    }

    /**
     * A message when the account may not carry the currency: a "nocurrency" account takes only the
     * book's base currency, a "descurrency" account only its listed currencies.
     */
    public static Optional<String> checkLegalCurrency(DynamicObject account, long currencyId, Long orgId, Long bookTypeId) {
        // A null or unstored account yields no message, so it is treated as legal here.
        if (account == null) {
            return Optional.empty();
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(account.getPkValue(), "bd_accountview",
                "id,number,acctcurrency,currencyentry.currency");
        if (acct == null) {
            return Optional.empty();
        }
        String curType = acct.getString("acctcurrency");
        if ("nocurrency".equals(curType)) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            // Without a book the base currency is unknown and no message is given.
            if (book != null && book.getBaseCurrencyId() != currencyId) {
                return Optional.of(String.format(ResManager.loadKDString("科目%s只能核算本位币。", "ValidateUtils_3",
                        "fi-gl-opplugin"), acct.getString("number")));
            }
        } else if ("descurrency".equals(curType)) {
            DynamicObjectCollection rows = acct.getDynamicObjectCollection("currencyentry");
            // With listed currencies 1 and 7, currency 7 passes and currency 3 gets the message.
            Set<Long> currencyIds = new HashSet<>(rows.size());
            for (DynamicObject row : rows) {
                currencyIds.add(row.getLong("currency"));
            }
            if (!currencyIds.contains(currencyId)) {
                return Optional.of(String.format(ResManager.loadKDString("科目%s只能核算其指定币别。", "ValidateUtils_4",
                        "fi-gl-opplugin"), acct.getString("number")));
            }
        }
        // Any other currency type accepts every currency.
        return Optional.empty();
    }
}

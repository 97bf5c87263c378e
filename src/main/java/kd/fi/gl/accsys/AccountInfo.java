package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the opening-balance checks need of one bd_accountview account, read from an account loaded
 * with acctcurrency, currencyentry.currency, checkitementry.asstactitem, checkitementry.isrequire,
 * isassist, isqty and accounttype.accounttype.
 */
public class AccountInfo {

    private final boolean qty;
    private final boolean assist;
    private final String curType;
    private final Set<Long> desCurIds = new HashSet<>();
    private final List<Tuple2<String, Boolean>> assItems = new ArrayList<>();
    private final Map<String, String> assFlexToNameMap = new HashMap<>();
    private final String accountType;

    public AccountInfo(DynamicObject account) {
        this.qty = account.getBoolean("isqty");
        this.assist = account.getBoolean("isassist");
        this.curType = account.getString("acctcurrency");
        for (DynamicObject row : account.getDynamicObjectCollection("currencyentry")) {
            long currencyId = row.getLong("currency");
            // Rows with no currency chosen are skipped. The set also drops repeats, so it holds
            // each real id once.
            if (currencyId != 0L) {
                desCurIds.add(currencyId);
            }
        }
        for (DynamicObject row : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject item = row.getDynamicObject("asstactitem");
            // A check item row with no dimension adds nothing to either the list or the name map.
            if (item == null) {
                continue;
            }
            String flexField = item.getString("flexfield");
            // When two rows share a flex field, the list keeps both pairs, while the map keeps the
            // name from the later row.
            assItems.add(new Tuple2<>(flexField, row.getBoolean("isrequire")));
            assFlexToNameMap.put(flexField, item.getString("name"));
        }
        DynamicObject type = account.getDynamicObject("accounttype");
        // This is null when the account has no type.
        this.accountType = type == null ? null : type.getString("accounttype");
    }

    public boolean isQty() {
        return qty;
    }

    public boolean isAssist() {
        return assist;
    }

    /**
     * The account's currency setting: "nocurrency" (base currency only), "descurrency" (the
     * listed currencies only) or another value (any currency).
     */
    public String getCurType() {
        return curType;
    }

    /**
     * Ids of the currencies listed on the account.
     */
    public Set<Long> getDesCurIds() {
        // The collections are returned as they are, so a caller's changes show in this object.
        return desCurIds;
    }

    /**
     * One pair per dimension of the account, in entry order: its flex field key and whether it
     * must be filled.
     */
    public List<Tuple2<String, Boolean>> getAssItems() {
        return assItems;
    }

    /**
     * Flex field key to the dimension's name.
     */
    public Map<String, String> getAssFlexToNameMap() {
        return assFlexToNameMap;
    }

    /**
     * accounttype of the account's type; "4" is profit and loss.
     */
    public String getAccountType() {
        return accountType;
    }
}

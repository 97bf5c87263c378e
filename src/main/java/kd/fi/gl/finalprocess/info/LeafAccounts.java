package kd.fi.gl.finalprocess.info;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The leaf accounts of an account table under some accounts.
 */
public class LeafAccounts {

    /**
     * The leaf accounts, in the account table and usable by the org, that are the given accounts
     * (matched by number, so any version of an account may be given) or lie under them, with
     * their master ids.
     */
    public static Map<Long, Long> of(long orgId, long accountTableId, Collection<Long> accountIds) {
        Map<Long, Long> leafs = new LinkedHashMap<>();
        // Null or empty input gives an empty map without any query.
        if (accountIds == null || accountIds.isEmpty()) {
            return leafs;
        }
        // Ids become numbers, so every account in the table with the same number matches, whatever
        // version was given.
        Set<String> numbers = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "number",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            numbers.add(account.getString("number"));
        }
        QFilter tableFilter = new QFilter("accounttable", "=", accountTableId)
                .and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        // Each parent number is expanded only once, so a number reached twice, or a loop in the
        // parent links, cannot repeat rounds forever.
        Set<String> seen = new HashSet<>();
        String key = "number";
        // Breadth-first: each round queries the children of the previous round's non-leaf
        // accounts, and it stops when a round finds no new parent.
        while (!numbers.isEmpty()) {
            Set<String> parents = new HashSet<>();
            for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,masterid,number,isleaf",
                    new QFilter[]{new QFilter(key, "in", numbers), tableFilter})) {
                if (account.getBoolean("isleaf")) {
                    // Keyed by id, so a leaf reached twice is kept once.
                    leafs.put(account.getLong("id"), account.getLong("masterid"));
                } else if (seen.add(account.getString("number"))) {
                    parents.add(account.getString("number"));
                }
            }
            numbers = parents;
            // The first round matches the given accounts themselves; later rounds match their
            // children.
            key = "parent.number";
        }
        return leafs;
    }
}

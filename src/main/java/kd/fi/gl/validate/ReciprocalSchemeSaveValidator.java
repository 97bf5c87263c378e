/*
 * Validates saves of "gl_reciprocal_scheme". Only entities with number, name and verifiorder all
 * set are checked. Each first fails if its number is already used by another scheme visible to the
 * same use org in the same account table. Otherwise its status is set to "C", and it is checked
 * for another scheme in that org and table that overlaps on accounts and currencies; an overlap
 * fails the save, naming the other scheme and, when it has one, its account.
 */
package kd.fi.gl.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 方案的保存校验
 */
public class ReciprocalSchemeSaveValidator extends AbstractValidator {

    /**
     * Entity name used both for the queries and for the base data org filter.
     */
    private static final String ENTITY_NAME = "gl_reciprocal_scheme";

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject dyn = dataEntity.getDataEntity();
            // A missing data entity is skipped rather than reported.
            if (dyn == null) {
                continue;
            }

            // 方案编号为空或者名称为空或者核销顺序为空都不校验
            if (StringUtils.isEmpty(dyn.getString("number"))) {
                continue;
            }

            if (StringUtils.isEmpty(dyn.getString("name"))) {
                continue;
            }

            if (StringUtils.isEmpty(dyn.getString("verifiorder"))) {
                continue;
            }

            // Runs before status is set, so an entity with a duplicated number keeps its status
            // unchanged.
            int size = this.checkNumberUnique(dyn);

            String number = dyn.getString("number");

            String orgName = dyn.getDynamicObject("useorg").getString("name");

            if (size > 0) {

                super.addErrorMessage(dataEntity, String.format(ResManager
                    .loadKDString("编号为%1$s的核销方案已在%2$s组织中存在。", "ReciprocalSchemeSaveValidator_0", "fi-gl-opplugin", new Object[] {}), number,
                    orgName));
                continue;

            }

            // Sets status "C" on the in-memory object once the number passes, even if the overlap
            // check below then adds an error.
            dyn.set("status", "C");

            Long id = dyn.getLong("id");

            Long orgid = dyn.getDynamicObject("useorg").getLong("id");
            Long accounttableid = dyn.getDynamicObject("accounttable").getLong("id");
            DynamicObjectCollection accountDyns = dyn.getDynamicObjectCollection("account");

            // Collects ids from the multi-select base data rows; the set drops duplicates, and
            // getScheme parses the strings to Long.
            Set<String> accountSet = new HashSet<>();

            for (DynamicObject account : accountDyns) {
                accountSet.add(account.getString("fbasedataid_id"));
            }

            DynamicObjectCollection currencyDyns = dyn.getDynamicObjectCollection("currency");

            Set<String> currencySet = new HashSet<>();

            for (DynamicObject currency : currencyDyns) {
                currencySet.add(currency.getString("fbasedataid_id"));
            }

            // Returns the first other scheme in the same org scope and account table whose
            // selections match this one: on each side, ids intersect, or both selections are
            // empty.
            DynamicObject scheme = this.getScheme(accountSet, currencySet, id, orgid, accounttableid);

            if (scheme != null) {

                String schemeName = scheme.getString("name");

                // "accountid" is the alias of account.fbasedataid in getScheme's select list; it
                // is empty when the matched scheme has no account.
                String accountid = scheme.getString("accountid");

                // 无科目的方案没有科目id，直接走下方的提示
                DynamicObject account = StringUtils.isEmpty(accountid) ? null
                    : QueryServiceHelper.queryOne("bd_accountview", "name", new QFilter[] {
                        new QFilter("id", QCP.equals, Long.valueOf(accountid))});

                if (account != null) {

                    String accountname = account.getString("name");
                    super.addErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString("%1$s科目已经存在%2$s方案中，不能保存。", "ReciprocalSchemeSaveValidator_1", "fi-gl-opplugin", new Object[] {}), accountname,
                        schemeName));
                } else {
                    super.addErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString("已经存在%s方案中，不能保存。", "ReciprocalSchemeSaveValidator_2", "fi-gl-opplugin", new Object[] {}), schemeName));
                }
            }

        }

    }

    /**
     * Counts other schemes with the same number in the org's base data scope and the same account
     * table. Excluding its own id lets an existing scheme be saved again. Example: saving scheme
     * 10 with number "S01" while scheme 12 in the same org and table also has "S01" gives 1, and
     * the caller adds an error.
     */
    private int checkNumberUnique(DynamicObject dyn) {

        int size = 0;
        Long id = dyn.getLong("id");
        String number = dyn.getString("number");

        DynamicObject org = dyn.getDynamicObject("useorg");
        DynamicObject accounttable = dyn.getDynamicObject("accounttable");

        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, org.getLong("id"));
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter idTableFilter = new QFilter("accounttable.id", "=", accounttable.getLong("id"));

        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY_NAME, "id", new QFilter[] {
            numberFilter, orgFilter, idFilter, idTableFilter});

        if (schemes != null) {
            size = schemes.size();
        }

        return size;
    }

    private DynamicObject getScheme(Set<String> accountSet, Set<String> currencySet, Long id, Long orgId,
        Long accounttableid) {

        // Parses each string id; a non-numeric value throws NumberFormatException.
        List<Long> accountIds = accountSet.stream().mapToLong(x -> Long.parseLong(x)).boxed().collect(Collectors.toList());

        List<Long> currencyIds =
            currencySet.stream().mapToLong(x -> Long.parseLong(x)).boxed().collect(Collectors.toList());

        QFilter accountFilter = null;
        QFilter currencyFilter = null;

        QFilter idFilter = null;
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId);

        QFilter accountTableFilter = new QFilter("accounttable", "=", accounttableid);

        // The id exclusion is built only for a nonzero id, so with id 0 no scheme is excluded by
        // id.
        if (id != 0) {
            idFilter = new QFilter("id", "!=", id);
        }
        
        // An empty side matches schemes with no entry on that side; a filled side matches schemes
        // sharing at least one id. Example: accounts {1001} with no currencies finds schemes
        // containing account 1001 and no currency.
        if (accountIds.isEmpty() && currencyIds.isEmpty()) {
            accountFilter = new QFilter("account.fbasedataid", QCP.is_null, null);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.is_null, null);
        } else if (accountIds.isEmpty() && !currencyIds.isEmpty()) {
            accountFilter = new QFilter("account.fbasedataid", QCP.is_null, null);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.in, currencyIds);
        } else if (!accountIds.isEmpty() && currencyIds.isEmpty()) {
            accountFilter = new QFilter("account.fbasedataid", QCP.in, accountIds);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.is_null, null);
        } else {
            accountFilter = new QFilter("account.fbasedataid", QCP.in, accountIds);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.in, currencyIds);
        }

        DynamicObject scheme = QueryServiceHelper.queryOne(ENTITY_NAME, "name,account.fbasedataid accountid",
            new QFilter[] {accountFilter, idFilter, currencyFilter, orgFilter, accountTableFilter});

        return scheme;
    }

}

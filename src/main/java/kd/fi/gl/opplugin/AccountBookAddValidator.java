/*
 * Validates account books on save and may change the entity while doing so. When a book already
 * has a non-zero id and a stored row, it locks a set of core fields: the set depends on whether
 * the stored book is a business unit and whether it is referenced, end-initialised or has opening
 * balances. If the number is unchanged, the checks for that book stop there. Otherwise the number
 * is settled: it is cleared for several chosen orgs, or blanked and regenerated when the org's
 * code rule embeds the org. A blank number is generated from the org and book type, and a number
 * already stored or repeated in the batch is reported. Books with no multi-org choice also get
 * start-period and sub-book checks based on whether the org is a leaf in the accounting system's
 * main view.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.AccountBookUtil;

public class AccountBookAddValidator extends AbstractValidator {

    /*
    * 业务体系开始启用期间、账簿表示、业务体系（有效）、会计科目表、基础币别、账簿类型、币别换算类型、编码 可以修改权限一致；否则都不能修改。
    *
    * */
    private static final String[] BIZ_CHECK_FIELD = {"number", "org", "bookstype", "accounttable", "basecurrency", "exratetable", "periodtype", "startperiod", "accountingsys"};

    /**
     * Fields locked for a business-unit book that is not yet referenced, not end-initialised and
     * has no opening balances.
     */
    private static final String[] UNBIZ_CHECK_FIELD = {"accountingsys", "org", "bookstype"};
    /**
     * Fields locked for any stored book whose isbizunit flag is false.
     */
    private static final String[] NOT_LEAF_ORG_CHECK_FIELD = {"accountingsys", "org", "bookstype", "assetbook", "policybook", "costaccount", "startperiod"};
    /**
     * Sub-system book collections that must stay empty when the org is not a leaf in the main
     * view.
     */
    private static final String[] SUB_BIZ_SYSTEM_ACCOUNT_BOOK = {"assetbook", "policybook", "costaccount"};

    @Override
    public void validate() {
        // Numbers seen so far in this batch, used to report a number that repeats within the same
        // save.
        Set<String> set = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntitie : dataEntities) {
            DynamicObject dyAccountBook = dataEntitie.getDataEntity();

            String number = dyAccountBook.getString("number");
            boolean isSetNumber = true;
            Object id = dyAccountBook.get("id");
            // 单据已有pk，则不重新生成编码
            if (!Objects.isNull(id) && !id.equals(0L)) {
                // A non-zero id means the book was saved before, so the code-rule blanking further
                // down is skipped for it.
                isSetNumber = false;
                QFilter qf = new QFilter("id", "=", id);
                // If no stored row matches the id, the book falls through to numbering as if it
                // were new.
                DynamicObject record = QueryServiceHelper.queryOne("gl_accountbook", "number, isbizunit", new QFilter[]{qf});
                if (record != null) {
                    if (record.getBoolean("isbizunit")) {

                        DynamicObject dynamicObject = dataEntitie.getDataEntity();

                        // Any one of three things selects the wider locked set: the book is
                        // referenced, isendinit is set, or opening balances exist.
                        boolean isRefered = AccountBookHelper.checkAccountBookIsRefered(dynamicObject.getLong("id"));
                        boolean isInitBalances = checkInitBalances(dynamicObject);
                        if (isRefered || dynamicObject.getBoolean("isendinit") || isInitBalances) {
                            // 业务组织引入会计账簿业务已相关或者初始化，部分核心要素不能修改：业务体系、账簿类型、账簿表示、会计科目表、基础币别、币别换算类型、期间类型、启用期间、编码
                            checkIsChangedNotChangeField(dataEntitie, BIZ_CHECK_FIELD);
                        } else {
                            // 业务组织引入会计账簿未被引用，仅业务体系、组织、账簿类型不能被修改，其他可以修改
                            checkIsChangedNotChangeField(dataEntitie, UNBIZ_CHECK_FIELD);
                        }
                    } else {
                        // 虚体组织会计账簿，核心要素业务体系、组织、账簿类型、资产会计账簿、政策性会计账簿、成本中心、启用期间不能修改
                        checkIsChangedNotChangeField(dataEntitie, NOT_LEAF_ORG_CHECK_FIELD);
                    }

                    String numberNew = number;
                    String numberOld = record.getString("number");
                    // An unchanged number ends this book's checks here. A changed number goes on
                    // so that the new value is checked for uniqueness.
                    if (numberNew.equals(numberOld)) {
                        continue;
                    }
                }
            }

            DynamicObjectCollection orgObjects = dyAccountBook.getDynamicObjectCollection("multiplechoiceorg");
            if (!orgObjects.isEmpty()) {
                // With several orgs chosen the number is cleared, and none of the uniqueness
                // checks below run for this book.
                if (orgObjects.size() > 1) {
                    dataEntitie.getDataEntity().set("number", null);
                } else {
                    // The collection holds exactly one org here, so this loop runs once.
                    for (DynamicObject org : orgObjects) {
                        DynamicObject orgObj = (DynamicObject) org.get("fbasedataid");
                        String orgNumber = orgObj.getString("number");
                        Long orgId = orgObj.getLong("id");

                        // 当保存的时候才进来，修改编码的时候不进来
                        if (isSetNumber && isExistCodeRuleInfoWithOrg(orgId, dyAccountBook, dataEntitie)) {
                            dataEntitie.getDataEntity().set("number", null);
                            dyAccountBook.set("org", orgObj);
                        }
                        doNumberValidate(orgNumber, dyAccountBook, dataEntitie, true);
                    }
                }
            } else {
                // Without a multi-org choice, the org field supplies the number prefix and is
                // expected to be set.
                String orgNumber = dyAccountBook.getDynamicObject("org").getString("number");
                doNumberValidate(orgNumber, dyAccountBook, dataEntitie, true);

                // 同一批次中编码不能重复
                boolean addSucc = true;
                // The number is the one read at the top of the loop, so a number that
                // doNumberValidate just generated is not added. Blank numbers are not tracked.
                if (!StringUtils.isEmpty(number)) {
                    addSucc = set.add(number);
                }

                if (!addSucc) {
                    this.addMessage(dataEntitie, ResManager.loadKDString("会计账簿编码重复",
                            "AccountBookAddValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                }

                // 实体组织引入会计账簿，启用期间不能为空
                if (checkIsLeafOrg(dyAccountBook)) {
                    // A leaf org needs a start period.
                    if (Objects.isNull(dyAccountBook.getDynamicObject("startperiod"))) {
                        this.addMessage(dataEntitie, ResManager.loadKDString("实体组织引入会计账簿，启用期间不能为空。",
                                "AccountBookAddValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }

                // 虚体组织仅核算，其他实体分支属性都不能填写
                if (!checkIsLeafOrg(dyAccountBook)) {
                    // For a non-leaf org, each non-empty collection gives its own error, named by
                    // the property's display name.
                    for (String s : SUB_BIZ_SYSTEM_ACCOUNT_BOOK) {
                        if (dyAccountBook.getDynamicObjectCollection(s) != null && dyAccountBook.getDynamicObjectCollection(s).size() != 0) {
                            this.addMessage(dataEntitie, String.format(ResManager.loadKDString("虚体组织引入会计账簿，%s不能引入。",
                                            "AccountBookAddValidator_4", "fi-gl-opplugin", new Object[0]),
                                    (dyAccountBook.getDataEntityType()).getProperties().get(s).getDisplayName().getLocaleValue()), ErrorLevel.Error);
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns true only when all of these hold: a gl_accountbook code rule exists for the org, it
     * has entries, it is not modifiable, and some entry's value attribute contains "org". For
     * example, entries ["", "org.number"] on a locked rule give true, while the same rule marked
     * modifiable gives false.
     */
    private boolean isExistCodeRuleInfoWithOrg(Long orgId, DynamicObject dyAccountBook, ExtendedDataEntity dataEntitie) {

        CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_accountbook", dyAccountBook, orgId.toString());
        if (null == coderule || coderule.getRuleEntry().isEmpty()) {
            return false;
        }
        // 编码规则可以修改
        if(coderule.getIsModifiable()) {
            return false;
        }
        for (CodeRuleEntryInfo codeRuleEntryInfo : coderule.getRuleEntry()) {
            if (StringUtils.isBlank(codeRuleEntryInfo.getValueAtribute())) {
                // 空字符串跳过
                continue;
            }
            // This is a substring match, so any attribute text that contains "org" counts.
            if (codeRuleEntryInfo.getValueAtribute().indexOf("org") != -1) {
                // 如果包含org，返回true，编码先置为空;
                return true;
            }
        }
        return false;
    }

    /**
     * 编码唯一性校验，编码为空时按组织和账簿类型生成编码
     */
    private void doNumberValidate(String orgNumber, DynamicObject dyAccountBook, ExtendedDataEntity dataEntitie, boolean isSetNumber) {
        // A missing book type reports an error and returns before generation or the lookup, so the
        // number can stay blank.
        String number = dyAccountBook.getString("number");

        DynamicObject bookstype = dyAccountBook.getDynamicObject("bookstype");
        if (bookstype == null) {
            this.addMessage(dataEntitie, ResManager.loadKDString("请选择账簿类型", "AccountBookAddValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            // 用户没填账簿类型，则编码为空
            return;
        }
        String booksTypeNumber = bookstype.getString("number");

        // 编码为空时生成编码
        if (StringUtils.isBlank(number)) {
            // The generated number is written back only when isSetNumber is true, but the lookup
            // below uses it either way.
            number = AccountBookUtil.getAccountBookNumber(orgNumber, booksTypeNumber, dyAccountBook);
            if (isSetNumber) {
                dataEntitie.getDataEntity().set("number", number);
            }
        }
        // 按编码查询是否已存在
        QFilter[] numberFilter = new QFilter[]{new QFilter("number", "=", number)};
        // Any stored book with this number counts as a duplicate, because the filter does not
        // exclude this entity's own id.
        DynamicObject obj = QueryServiceHelper.queryOne("gl_accountbook", "id", numberFilter);
        if (obj != null) {
            this.addMessage(dataEntitie, ResManager.loadKDString("会计账簿编码重复", "AccountBookAddValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }


    /**
     * 检查不允许被修改的字段，如果被修改则添加校验错误提示。
     *
     * @param checkFields 要检查的核心字段
     */
    private void checkIsChangedNotChangeField(ExtendedDataEntity dataEntitie, String... checkFields) {
        DynamicObject newAccountBook = dataEntitie.getDataEntity();

        // Reloads the stored book by id so that each field can be compared with the incoming value
        // as strings.
        DynamicObject oldAccountBook = BusinessDataServiceHelper.loadSingle(newAccountBook.getLong("id"), "gl_accountbook");

        for (String checkField : checkFields) {
            String newData = newAccountBook.getString(checkField);
            String oldData = oldAccountBook.getString(checkField);

            // The first two tests catch a field that changed between blank and filled, in either
            // direction. The third catches two different values. For example, new "1002" against
            // old "1001" is an error, and both blank passes.
            if ((StringUtils.isEmpty(newData) && StringUtils.isNotEmpty(oldData))
                    || (StringUtils.isNotEmpty(newData) && StringUtils.isEmpty(oldData))
                    || (StringUtils.isNotEmpty(newData) && !newData.equals(oldData))) {

                // curperiod is quietly reverted to the stored value instead of being reported.
                if ("curperiod".equals(checkField)) {
                    newAccountBook.set("curperiod", oldAccountBook.get("curperiod"));
                } else {
                    this.addMessage(dataEntitie, String.format(ResManager.loadKDString("%s不能被修改。",
                                    "AccountBookAddValidator_3", "fi-gl-opplugin", new Object[0]),
                            (newAccountBook.getDataEntityType()).getProperties().get(checkField).getDisplayName().getLocaleValue()), ErrorLevel.Error);
                }
            }
        }

    }

    private boolean checkInitBalances(DynamicObject dynamicObject) {

        // A non-deleted gl_initbalance row for this book type and org counts as opening balances.
        QFilter typeQF = new QFilter("booktype", "=", dynamicObject.getLong("bookstype_id"));
        QFilter orgQF = new QFilter("org", "=", dynamicObject.getLong("org_id"));
        QFilter delQF = new QFilter("isdeleted", "=", false);
        boolean isInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[]{typeQF, orgQF, delQF});

        // The org, book type and account table for the reciprocal query come from the stored book,
        // loaded by id.
        AccountBookInfo bookInfo = new AccountBookInfo(dynamicObject.getLong("id"));
        //查询期初往来科目设置表，判断是否已勾选上初始化
        DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getAccountTableId());
        Map<String, Object> booktypeIdMap = new HashMap(1);
        booktypeIdMap.put("var", bookInfo.getBookTypeId());
        // The "var" placeholder in the filter expression is bound through the map. This keeps only
        // rows with isendinit set for this book type.
        ds = ds.filter("isendinit != null and booktype = var", booktypeIdMap);

        return isInit || ds.hasNext();
    }

    /**
     * 判断组织是不是叶子节点
     */
    private boolean checkIsLeafOrg(DynamicObject dyAccountBook) {
        // Looks up the main-view schema of the book's accounting system. It expects accountingsys
        // to be set and a main view to exist.
        DynamicObject accountingsys = dyAccountBook.getDynamicObject("accountingsys");
        DynamicObject addview = BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id", new QFilter[]{
                new QFilter("accountingsys", "=", accountingsys.getPkValue()),
                new QFilter("ismainview", "=", true)});
        // The org is a leaf when bos_org_structure has an isleaf row for it under that main view.
        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[]{
                new QFilter("view", "=", addview.get("id")),
                new QFilter("isleaf", "=", true),
                new QFilter("org", "=", dyAccountBook.getLong("org_id"))
        })) {
            return true;
        }
        return false;
    }
}

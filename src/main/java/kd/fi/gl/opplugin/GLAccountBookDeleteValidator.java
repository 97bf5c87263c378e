/*
 * Blocks deletion of an account book while data still depends on its organization and book type.
 * For each book flagged as a business unit, validate checks for initial balances, cash-flow
 * initialization and current-account initialization, then looks for the referencing schemes listed
 * in EntityToCheckRef. Each check adds its own error, so one book can collect several messages.
 * The checks share nothing but the org and book type ids read from the book.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class GLAccountBookDeleteValidator extends AbstractValidator {

    private static final String GL_CASHBALANCE = "gl_cashflow";
    
    /**
     * Entity keys for current-account initialization data and state; validatorACBalance rejects
     * the book if either holds a row for its org and book type.
     */
    private static final String GL_INITACCCURRENT = "gl_initacccurrent";
    
    private static final String GL_RECI_INIT_STATE = "gl_reci_init_state";

    /**
     * Entities whose rows reference an org and a book type; only ai_vchtemplate names its org
     * field createorg, the rest use the default org.
     */
    private static final EntityOrgAcctTypeTriple[] EntityToCheckRef = {
        new EntityOrgAcctTypeTriple("gl_transplprogram", "book"),
        new EntityOrgAcctTypeTriple("gl_autotrans", "bookstype"),
        new EntityOrgAcctTypeTriple("gl_adjustexchangerate", "bookstype"),
        new EntityOrgAcctTypeTriple("gl_voucheramortacheme", "accountbooks"),
        new EntityOrgAcctTypeTriple("ai_vchtemplate", "createorg", "booktype") };

    @Override
    public void validate() {
        new DistributeCache(CacheModule.book);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            // Books not flagged as business units skip every check and always pass this validator.
            if (!book.getBoolean("isbizunit")) {
                continue;
            }

            // Both references are read without a null check, so org and bookstype must be loaded
            // on the book.
            long orgid = book.getDynamicObject("org").getLong("id");
            long booktype = book.getDynamicObject("bookstype").getLong("id");
            this.validatorBalance(dataEntity, orgid, booktype, book.getBoolean("isendinit"));
            this.validatorCashBalance(dataEntity, orgid, booktype, book.getBoolean("isendinitcashflow"));
            this.validatorACBalance(dataEntity, orgid, booktype);

            // An empty result means no referencing scheme was found; otherwise it holds one line
            // per matching entity.
            String validateRes = validateRef(orgid, booktype);
            if (!StringUtils.isEmpty(validateRes)) {
                addErrorMessage(dataEntity, validateRes);
            }

        }
    }

    /**
     * Returns one newline-terminated localized line for each entity in EntityToCheckRef that has a
     * row whose org and book type properties equal the given ids, or an empty string if none
     * match; e.g. a gl_autotrans row with org 100 and bookstype 5 adds one line when called with
     * 100 and 5.
     */
    private String validateRef(long orgid, long booktype) {
        StringBuilder result = new StringBuilder();
        for (EntityOrgAcctTypeTriple triple : EntityToCheckRef) {
            QFilter orgFlt = new QFilter(triple.orgProp, "=", orgid);
            QFilter bookTypeFlt = new QFilter(triple.bookTypeProp, "=", booktype);
            boolean isExist = QueryServiceHelper.exists(triple.entityProp, new QFilter[] {orgFlt, bookTypeFlt});
            if (isExist) {
                result.append(getMsgOnSchemeExist(triple.entityProp, orgid, booktype)).append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Fills the localized template with the org number, then the book-type number (both loaded
     * from cache by id), then the display name of the referencing entity.
     */
    private String getMsgOnSchemeExist(String entityProp, long orgid, long bookTypeID) {
        String localName = MetadataServiceHelper.getDataEntityType(entityProp).getDisplayName().getLocaleValue();

        String orgNumber =
            BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org").getString("number");
        String bookTypeNumber =
            BusinessDataServiceHelper.loadSingleFromCache(bookTypeID, "bd_accountbookstype").getString("number");
        return String.format(ResManager.loadKDString("编码为 %1$s 的组织在编码为 %2$s 的账簿类型下存在%3$s，请删除已存在的方案后删除账簿。",
            "GLAccountBookDeleteValidator_5", "fi-gl-opplugin", new Object[0]),
            orgNumber, bookTypeNumber, localName);
    }

    /**
     * Errors if gl_initbalance has any row for the org and book type, or if the book has ended
     * balance initialization even with no rows left.
     */
    private void validatorBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isEndInit) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        if (QueryServiceHelper.exists("gl_initbalance", new QFilter[] {orgQF, booktypeQF}) || isEndInit) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在科目余额初始化数据 或 结束了科目余额初始化，不能删除账簿。",
                "GLAccountBookDeleteValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * Same pattern for cash-flow data: any gl_cashflow row or the ended cash-flow flag blocks
     * deletion.
     */
    private void validatorCashBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isInitCash) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        if (QueryServiceHelper.exists(GL_CASHBALANCE, new QFilter[] {orgQF, booktypeQF}) || isInitCash) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在现金流量初始化数据 或 结束了现金流量初始化，不能删除账簿。",
                "GLAccountBookDeleteValidator_4", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * Both tables are queried even when the first already matched; either hit adds the single
     * current-account error.
     */
    private void validatorACBalance(ExtendedDataEntity dataEntity, long orgid, long booktype) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        boolean initExist =  QueryServiceHelper.exists(GL_INITACCCURRENT, new QFilter[] {orgQF, booktypeQF});
        boolean stateExist = QueryServiceHelper.exists(GL_RECI_INIT_STATE, new QFilter[] {orgQF, booktypeQF});
        if (initExist || stateExist) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在往来初始化数据，不能删除账簿",
                "GLAccountBookDeleteValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * Names one referencing entity and the properties holding its org and book-type ids, from
     * which validateRef builds its two filters.
     */
    protected static class EntityOrgAcctTypeTriple {
        private final String entityProp;
        private final String orgProp;
        private final String bookTypeProp;

        public EntityOrgAcctTypeTriple(String entityProp, String orgProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = orgProp;
            this.bookTypeProp = bookTypeProp;
        }

        public EntityOrgAcctTypeTriple(String entityProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = "org";
            this.bookTypeProp = bookTypeProp;
        }
    }
}

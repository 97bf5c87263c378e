/*
 * Saves account books and splits one form entry into one book per selected accounting
 * organization. Before the transaction, if an existing book's start period has changed, its
 * gl_balance rows are removed, provided initialization has not ended and the org and book type
 * have no initial balances or vouchers. In the transaction, a new book is cloned for each selected
 * org. Each clone is marked as a business unit only if its org is a leaf in the accounting
 * system's main view, gets a generated number when the number is blank, and loses any default
 * voucher type or profit account not assigned to that org. After the transaction, cached book
 * versions are cleared per org and book type.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.AccountBookUtil;

public class AccountBookAddOp extends AbstractOperationServicePlugIn {

    private static final String MASTERID = "masterid";
    private static final String VOUCHER_TYPE_ENTITY = "gl_vouchertype";
    private static final String ACCOUNT_VIEW_ENTITY = "bd_accountview";
    private static final String VOUCHER_TYPE_FIELD = "defaultvouchertype";
    private static final String ACCOUNT_VIEW_FIELD = "yearprofitacct";


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.getValidators().add(new AccountBookAddValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        for (final DynamicObject obj : args.getDataEntities()) {
            // Only books already stored are checked, because a new book has no balances to clean
            // up.
            if (obj.getDataEntityState().getFromDatabase()) {
                long bookId = obj.getLong("id");
                QFilter fid = new QFilter("id", "=", bookId);
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "isendinit,startperiod", new QFilter[]{fid});

                // Nothing is removed once initialization has ended, or when the stored start
                // period equals the one being saved.
                if (book.getBoolean("isendinit") || book.getLong("startperiod") == obj.getLong("startperiod_id")) {
                    continue;
                }

                long orgId = obj.getLong("org_id");
                long bookTypeId = obj.getLong("bookstype_id");
                QFilter forgId = new QFilter("org", "=", orgId);
                QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
                QFilter fdelQF = new QFilter("isdeleted", "=", false);

                boolean hasInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[]{forgId, fbookTypeId, fdelQF});
                boolean hasVch = QueryServiceHelper.exists("gl_voucher", new QFilter[]{forgId, fbookTypeId});

                // Balances are deleted only when neither live initial balances (isdeleted false)
                // nor vouchers exist for this org and book type.
                if (!hasVch && !hasInit) {
                    DeleteServiceHelper.delete("gl_balance", new QFilter[]{forgId, fbookTypeId});
                }
            }
        }
    }

    /**
     * 按多选的核算组织拆分生成账簿
     *
     * @param args
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        // Holds the entities that replace the operation's data set, but only when a split took
        // place.
        final List<DynamicObject> successObjs = new ArrayList(10);
        boolean split = false;
        try {
            for (final DynamicObject obj : args.getDataEntities()) {
                final DynamicObject accountingsys = obj.getDynamicObject("accountingsys");
                // Leaf orgs of the accounting system's main view are the ones treated as business
                // units below.
                final DynamicObject addview = BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id", new QFilter[]{new QFilter("accountingsys", "=", accountingsys.getPkValue()), new QFilter("ismainview", "=", true)});
                final Set<Long> leafOrgIds = new HashSet(100);
                try (final DataSet dt = QueryServiceHelper.queryDataSet(((Object) this).getClass().getName(), "bos_org_structure", "org", new QFilter[]{new QFilter("view", "=", addview.get("id")), new QFilter("isleaf", "=", true)}, null)) {
                    for (final Row row : dt) {
                        leafOrgIds.add(row.getLong("org"));
                    }
                }
                final DynamicObjectCollection orgObjects = (DynamicObjectCollection) obj.get("multiplechoiceorg");
                final DynamicObject bookStype = obj.getDynamicObject("bookstype");
                final Object pkValue = obj.getPkValue();
                // Only books not yet in the database are split or reclassified; an existing book
                // is passed through unchanged.
                if (!QueryServiceHelper.exists("gl_accountbook", new QFilter[]{new QFilter("id", "=", pkValue)})) {
                    // Generates one new id per selected org, used in order through the index i.
                    final long[] newIds = DBServiceHelper.genLongIds("gl_accountbook", orgObjects.size());
                    int i = 0;
                    // With no orgs selected, the entity stays a single book for its own org_id. If
                    // that org is not a leaf, it gets isbizunit 0 and no start or current period.
                    if (orgObjects.isEmpty()) {
                        successObjs.add(obj);
                        final Long org_id = obj.getLong("org_id");
                        if (!leafOrgIds.contains(org_id)) {
                            obj.set("isbizunit", 0);
                            obj.set("startperiod", null);
                            obj.set("curperiod", null);
                        } else {
                            obj.set("isbizunit", 1);
                        }
                    } else {
                        for (final DynamicObject org : orgObjects) {
                            final DynamicObject clone = (DynamicObject) OrmUtils.clone((Object) obj, true, true);
                            // The source entity also takes each new id in turn, so it ends with
                            // the last one, but only the clones go into successObjs. For example,
                            // orgs A and B with ids 11 and 12 give clones 11 and 12.
                            obj.set("id", newIds[i]);
                            obj.set("masterid", newIds[i]);
                            clone.set("id", newIds[i]);
                            clone.set("masterid", newIds[i]);
                            if (!leafOrgIds.contains(((DynamicObject) org.get("fbasedataid")).getLong("id"))) {
                                clone.set("startperiod", null);
                                clone.set("curperiod", null);
                                clone.set("isbizunit", 0);
                            } else {
                                clone.set("isbizunit", 1);
                            }
                            final DynamicObject orgObj = (DynamicObject) org.get("fbasedataid");
                            clone.set("org_id", orgObj.getPkValue());
                            // 编码为空时，按核算主体编码和账簿类型编码生成编码
                            if (StringUtils.isBlank(obj.getString("number"))) {
                                final DynamicObject temp = (DynamicObject) OrmUtils.clone((Object) clone, true, true);
                                temp.set("org", orgObj);
                                final String number = AccountBookUtil.getAccountBookNumber(orgObj.getString("number"), bookStype.getString("number"), temp);
                                clone.set("number", number);
                            }
                            // Defaults are read from the source entity. Each clone keeps them only
                            // if they are assigned to its org.
                            final Object voucherType = obj.get("defaultvouchertype");
                            if (voucherType instanceof DynamicObject) {
                                setVoucherType(clone, orgObj, (DynamicObject) voucherType);
                            }

                            final Object profileAccount = obj.get("yearprofitacct");
                            if (profileAccount instanceof DynamicObject) {
                                setProfileAccount(clone, orgObj, (DynamicObject) profileAccount);
                            }
                            successObjs.add(clone);
                            // split becomes true only when clones are made. Otherwise the original
                            // entities, possibly with isbizunit changed, continue without being
                            // replaced.
                            split = true;
                            ++i;
                        }
                    }
                } else {
                    successObjs.add(obj);
                }
            }
        } catch (KDBizException exp) {
            // Rethrows the business exception with its error code, passing the original message as
            // the argument.
            throw new KDBizException(exp.getErrorCode(), new Object[]{exp.getMessage()});
        }
        if (split) {
            args.setDataEntities((DynamicObject[]) successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    /**
     * <p>清理缓存。</p>
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] successObjs = args.getDataEntities();
        for (DynamicObject obj : successObjs){
            // Clears the cached version for each saved book's org and book type pair.
            AccSysUtil.clearAccountBookVersionsFromCache(obj.getLong("org_id"), obj.getLong("bookstype_id"));
        }
    }

    /**
     * 根据当前的核算主体看当前凭证类型是否有被维护
     *
     * @param clone 新的核算主体
     * @param org   核算主体
     */
    private void setVoucherType(final DynamicObject clone, final DynamicObject org, final DynamicObject voucherType) {
        final Long orgId = (Long) org.getPkValue();
        List<Object> dataIds = getAssignBaseDataIdsBySingleOrg(orgId, VOUCHER_TYPE_ENTITY);
        // A voucher type not assigned to this org is removed from the clone rather than rejected.
        if (!dataIds.contains(voucherType.getPkValue())) {
            clone.set(VOUCHER_TYPE_FIELD, null);
        }
    }

    /**
     * 根据当前的核算主体看当前本年利润科目是否有被维护
     *
     * @param clone 新的核算主体
     * @param org   核算主体
     */
    private void setProfileAccount(final DynamicObject clone, final DynamicObject org, final DynamicObject profileAccount) {
        final Long orgId = (Long) org.getPkValue();
        List<Object> dataIds = getAssignBaseDataIdsBySingleOrg(orgId, ACCOUNT_VIEW_ENTITY);
        // An unassigned profit account is removed from the clone, in the same way as the voucher
        // type.
        if (!dataIds.contains(profileAccount.getPkValue())) {
            clone.set(ACCOUNT_VIEW_FIELD, null);
        }
    }

    /**
     * 通过核算组织id和基础资料entityId查询出分配给该组织的基础资料id。
     *
     * @param orgId
     * @param entityId
     * @return
     */
    private List<Object> getAssignBaseDataIdsBySingleOrg(final Long orgId, final String entityId) {

        // The filter selects base data assigned to orgId. The exists check skips the query when
        // nothing matches, and the empty list then makes the caller clear the field.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        List<Object> dataIds = new ArrayList<>(8);
        if (QueryServiceHelper.exists(entityId, new QFilter[]{filter})) {
            QueryServiceHelper.query(entityId, "id", new QFilter[]{filter}).forEach(dyo -> {
                // Rows with a null id are skipped, so the list holds only real primary keys for
                // the contains checks.
                if (dyo.get("id") != null) {
                    dataIds.add(dyo.get("id"));
                }
            });
        }
        return dataIds;
    }
}

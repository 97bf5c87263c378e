/*
 * Base operation for ending initialization. It registers the subclass's validator, then, inside
 * the operation transaction, runs each book's balance update under a lock keyed by the book's org,
 * book type and the subclass's LockKey. A book whose lock cannot be taken gets an error result and
 * keeps its flag unchanged, while later books are still processed. The update reads each initial
 * row and lets setBalanceUpdParam queue edits and deletions of balances. When no balance exists
 * yet, it creates a new one, then writes deletions, saves and removals of initial rows in batches.
 * The hooks it uses are getFormId, getInitData, setBalanceUpdParam, newBalance and saveInitFlag.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;

/**
 * 结束初始化操作插件基类<br/>
 *
 */
public abstract class CloseInitOp extends AbstractOperationServicePlugIn {

    /**
     * The primary keys of deleted and saved balance rows are logged.
     */
    private static final Log logger = LogFactory.getLog(CloseInitOp.class);

    /**
     * {@inheritDoc}
     * <p>
     * 添加由子类提供的结束初始化校验器
     *
     * @param e 添加校验器的Arg对象
     *          <p>
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(getCloseInitValidator());
    }

    /**
     * 获取操作校验器
     *
     * @return 操作校验器
     */
    protected abstract AbstractValidator getCloseInitValidator();

    /**
     * 在事务中对每个账簿结束初始化
     *
     * @param e 操作开启事务的Arg对象
     *          <p>
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject book : e.getDataEntities()) {
            this.endInit(book);
        }
    }

    /**
     * 结束初始化
     *
     * @param book Book Of Account
     *             <p>
     */
    private void endInit(DynamicObject book) {
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));
        // When tryLock returns false, updateBalance has not run for this book, so the error is
        // recorded and saveInitFlag is skipped.
        if (!Lock.tryLock(orgId, bookTypeId, getLockKey(), () -> this.updateBalance(book))) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setLevel(ErrorLevel.Error);
            error.setMessage(
                    ResManager.loadKDString("有凭证操作，请稍后再试", "CloseInitOp_0", "fi-gl-opplugin", new Object[0]));
            this.getOperationResult().addErrorInfo(error);
            return;
        }
        this.saveInitFlag(book);
    }

    /**
     * Empty hook that updateBalance calls instead of the generic path when the form id is
     * gl_balance.
     */
    protected void doUpdate(DynamicObject book) {

    }

    /**
     * 更新明细账
     *
     * @param book Book Of Account
     *             <p>
     */
    protected void updateBalance(DynamicObject book) {
        if ("gl_balance".equals(getFormId())) {
            doUpdate(book);
            return;
        }
        MainEntityType balType = EntityMetadataCache.getDataEntityType(getFormId());
        List<DynamicObject> objList = new ArrayList<>();
        List<Object> rmvList = new ArrayList<>();
        // Holds ids of gl_initcashflow rows to delete; it is filled only for the cash-flow form.
        List<Object> rmvInitList = new ArrayList<>(10);
        try (DataSet balance = getInitData(book)) {
            while (balance.hasNext()) {
                Row initBal = balance.next();
                // A tabdelete initial row is queued for removal whatever happens to its balances.
                if ("gl_cashflow".equals(getFormId()) && initBal.getBoolean("tabdelete")) {
                    rmvInitList.add(initBal.get("id"));
                }
                if (!setBalanceUpdParam(book, initBal, balType, objList, rmvList)) {
                    // With no existing balance, a tabdelete cash-flow row creates nothing; any
                    // other row gets a balance open until GLUtil.MAX_PERIOD, and a null result is
                    // skipped.
                    if (!"gl_cashflow".equals(getFormId()) || !initBal.getBoolean("tabdelete")) {
                        DynamicObject obj = newBalance(initBal, book, GLUtil.MAX_PERIOD);
                        if (obj != null) {
                            objList.add(obj);
                        }
                    }

                }
                // One initial row can queue several entries, so a batch is written once any list
                // passes 500 entries; balances are deleted first, then saved, then initial rows
                // are removed.
                if (rmvList.size() > 500 || objList.size() > 500
                        || rmvInitList.size() > 500) {
                    if (!rmvList.isEmpty()) {
                        BusinessDataWriter.delete(balType, rmvList.toArray());
                        logger.info("A Delete Cashflow Balance：" + rmvList);
                        rmvList.clear();
                    }
                    if (!objList.isEmpty()) {
                        BusinessDataWriter.save(balType, objList.toArray());
                        List<Object> collect = objList.stream().map(DataEntityBase::getPkValue)
                                .collect(Collectors.toList());
                        logger.info("B Update Cashflow Balance：" + collect);
                        objList.clear();
                    }
                    if (!rmvInitList.isEmpty()) {
                        deleteInitCashFlow(rmvInitList);
                        rmvInitList.clear();
                    }
                }
            }
            // Writes whatever the last partial batch holds, in the same order as the batched
            // writes.
            if (!rmvList.isEmpty()) {
                BusinessDataWriter.delete(balType, rmvList.toArray());
                logger.info("A Delete Cashflow Balance：" + rmvList);
                rmvList.clear();
            }
            if (!objList.isEmpty()) {
                BusinessDataWriter.save(balType, objList.toArray());
                List<Object> collect = objList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                logger.info("B Update Cashflow Balance：" + collect);
                objList.clear();
            }
            if (!rmvInitList.isEmpty()) {
                deleteInitCashFlow(rmvInitList);
            }
        }
    }

    /**
     * Acts only for gl_cashflow and clears the list itself after deleting, so callers can reuse
     * it.
     */
    private void deleteInitCashFlow(List<Object> rmvInitList) {
        if ("gl_cashflow".equals(getFormId())) {
            MainEntityType initCashFlowType = EntityMetadataCache.getDataEntityType("gl_initcashflow");
            BusinessDataWriter.delete(initCashFlowType, rmvInitList.toArray());
            logger.info("C删除的初始化数据：" + rmvInitList);
            rmvInitList.clear();
        }
    }

    /**
     * 获取初始化数据
     *
     * @param book 当前账簿
     * @return 初始化数据
     */
    protected abstract DataSet getInitData(DynamicObject book);

    /**
     * 设置账簿更新参数
     *
     * @param book         Book Of Account
     * @param initCashFlow DataRow
     * @param cashFlowType Balance Entity
     * @param objList      Update balance data rows
     * @param rmvList      Delete balance data rows
     * @return whether balance rows already exist
     */
    protected abstract boolean setBalanceUpdParam(DynamicObject book, Row initCashFlow, MainEntityType cashFlowType,
            List<DynamicObject> objList, List<Object> rmvList);

    /**
     * 保存账簿初始化标识
     *
     * @param book 当前账簿
     *             <p>
     */
    protected abstract void saveInitFlag(DynamicObject book);

    /**
     * 生成余额记录
     *
     * @param book         Book Of Account
     * @param initCashFlow DataRow
     * @param endPeriodId  EndPeriodId
     * @return Balance
     */

    protected abstract DynamicObject newBalance(Row initCashFlow, DynamicObject book, long endPeriodId);

    /**
     * 获取余额实体编码
     *
     * @return 余额实体编码
     */
    protected abstract String getFormId();

    /**
     * 获取账簿锁Key
     *
     * @return Lock Key
     */
    protected abstract LockKey getLockKey();

}

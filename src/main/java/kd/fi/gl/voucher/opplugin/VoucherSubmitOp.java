/*
 * Submits general-ledger vouchers as a plug-in in the operation pipeline. onPreparePropertys loads
 * the fields that later steps read. When the "isCfAdjust" variable is "true", validation is
 * skipped and each voucher's current bill status is stored in ThreadCache; otherwise three
 * validators are registered. Inside the transaction, vouchers are numbered and their audit,
 * cashier and post fields are set or cleared from the "vchstatus" option. At transaction end,
 * reciprocal records, the carry-over log, entry redundant fields, tables on the "ai" route and CDC
 * records are updated, and services are registered on a distributed global session. The locks map
 * is shared with VoucherSubmitValidator and released in onReturnOperation, where errorInfos from
 * the deficit validator is merged into the result.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.dtxservice.VidParam;
import kd.fi.gl.voucher.dtxservice.VoucherIdsParam;
import kd.fi.gl.voucher.validate.ReverseVoucherSubmitValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitDeficitValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitValidator;

/**
 * 凭证提交操作
 *
 */
public class VoucherSubmitOp extends AbstractVoucherServicePlugIn {

    private static final Log logger = LogFactory.getLog(VoucherSubmitOp.class);
    /**
     * Used with APP_ID to register the distributed services, and also as the DB route of the
     * global session.
     */
    private final static String CLOUD_ID = "fi";
    private final static String APP_ID = "gl";

    /**
     * 提交前加锁
     */
    private final Map<String, IShareLock> locks = new HashMap<>(1);
    /**
     * Shared with VoucherSubmitDeficitValidator, which receives this list, and read back in
     * onReturnOperation.
     */
    private List<ValidationErrorInfo> errorInfos = new ArrayList<>(1);

    /**
     * Adds the fields that autoPost, the set and clear helpers, endOperationTransaction and
     * updateDapAndBizvoucher read, so they are loaded on each data entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("modifier");
        keys.add("modifytime");

        keys.add("period");
        keys.add("book");
        keys.add("booktype");
        keys.add("vouchertype");
        keys.add("isreverse");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("vdescription");

        keys.add("creator");
        keys.add("mainstatus");
        keys.add("suppstatus");
        keys.add("debitlocamount");
        keys.add("creditlocamount");
        keys.add("ischeck");

        keys.add("sourcebill");
        keys.add("sourcebilltype");

        keys.add("cashier");
        keys.add("sendnotice");
        keys.add("localcur");

        keys.add("createtime");
        keys.add("auditdate");
        keys.add("modifytime");

        keys.add("attachment");
        keys.add("ispost");
        keys.add("submitter");
        keys.add("auditor");
        keys.add("auditdate");
        keys.add("posttime");
        keys.add("poster");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 现金流量调整时记录当前单据状态，并跳过校验
        if (getOption().containsVariable("isCfAdjust") && "true".equals(getOption().getVariableValue("isCfAdjust"))) {
            // Maps each voucher id to its billstatus before submit; a repeated id keeps the last
            // status. beginOperationTransaction reads the map from the same ThreadCache key later
            // in this operation.
            final Map<Long, String> map = new HashMap<>(e.getDataEntities().length);
            Arrays.stream(e.getDataEntities()).forEach(x -> {
                final String s = map.put(x.getLong("id"), x.getString("billstatus"));
            });
            ThreadCache.put("local-status-ckey", map);
        } else {
            e.getValidators().add(new VoucherSubmitValidator(locks));
            e.getValidators().add(new ReverseVoucherSubmitValidator());
            e.getValidators().add(new VoucherSubmitDeficitValidator(errorInfos));
        }
    }

    /**
     * Merges errors collected by the deficit validator into the operation result, then releases
     * the submit locks.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 将赤字校验收集的错误信息加入操作结果
        if (!errorInfos.isEmpty()) {
            // Despite its name, this holds the pk values of vouchers that already have an error in
            // the result.
            List<Object> successPkValues = new ArrayList<>(this.errorInfos.size());
            for (OperateErrorInfo operateErrorInfo : e.getOperationResult().getAllErrorInfo()) {
                successPkValues.add(operateErrorInfo.getPkValue());
            }
            errorInfos.forEach(errorInfo -> {
                e.getOperationResult().addErrorInfo(errorInfo);
                // pkValue 非 0 且不在已有错误信息中的数据，仍计入成功数据
                if (!"0".equals(errorInfo.getPkValue().toString())) {
                    if (!successPkValues.contains(errorInfo.getPkValue())) {
                        e.getOperationResult().getSuccessPkIds().add(errorInfo.getPkValue());
                    }
                }
            });
        }
        super.onReturnOperation(e);
        // Runs after super so the locks stay held for the whole operation, including the base
        // return handling.
        for (Map.Entry<String, IShareLock> lock : locks.entrySet()) {
            lock.getValue().release();
        }
    }

    /**
     * Picks the service implementation key from the isreverse flag. The key strings must match
     * those registered for getServiceImpl exactly as written.
     */
    @Override
    public IVoucherService getService(DynamicObject dataEntity) {
        IVoucherService service;
        if (dataEntity.getBoolean("isreverse")) {
            service = this.getServiceImpl("submitReverse");
        } else {
            service = this.getServiceImpl("submitStandrad");
        }
        return service;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Falls back to an empty HashMap when the validator branch ran and nothing was cached
        // under "local-status-ckey".
        final Map<Long, String> idStatusMap = (Map<Long, String>)ThreadCache.get("local-status-ckey", HashMap::new);
        final VchSubmitNumberService vchSubmitNumberService = new VchSubmitNumberService();
        // Numbers the vouchers before autoPost changes billstatus, using the pre-submit statuses
        // recorded for cash-flow adjustment.
        vchSubmitNumberService.setSubmitNumber(dataEntities, idStatusMap);
        autoPost(dataEntities);
    }

    /**
     * 自动过账
     */
    private void autoPost(final DynamicObject[] dataEntitys) {
        // With "vchstatus" "C", vouchers become audited and their cashier and post info is
        // cleared. With "P", they are audited, checked if ischeck was "b", and posted. Any other
        // value, or no variable, clears audit and post info and leaves billstatus as it is.
        if (getOption().containsVariable("vchstatus")) {
            final String status = this.getOption().getVariableValue("vchstatus");
            for (final DynamicObject dyn : dataEntitys) {
                if ("C".equalsIgnoreCase(status)) {
                    setAuditInfo(dyn);
                    clearCashInfo(dyn);
                    clearPostInfo(dyn);
                } else if ("P".equalsIgnoreCase(status)) {
                    setAuditInfo(dyn);
                    setCheckInfo(dyn);
                    setPostInfo(dyn);
                } else {
                    clearAuditInfo(dyn);
                    clearPostInfo(dyn);
                }
            }
        } else {
            for (final DynamicObject dyn : dataEntitys) {
                clearAuditInfo(dyn);
                clearPostInfo(dyn);
            }
        }
    }

    /**
     * Always sets billstatus to "C". An existing auditor and audit date are kept, and only an
     * empty auditor is filled with the current user, in both the reference and its id field.
     */
    private void setAuditInfo(final DynamicObject dyn) {
        dyn.set("billstatus", "C");
        if (dyn.getDynamicObject("auditor") == null) {
            dyn.set("auditor", RequestContext.get().getCurrUserId());
            dyn.set(GLField.id_("auditor"), RequestContext.get().getCurrUserId());
            dyn.set("auditdate", new Date());
        }
    }

    private void setCheckInfo(final DynamicObject dyn) {
        // Only a voucher whose ischeck is "b" moves to "c" and gets the current user as cashier if
        // none is set. Any other value clears the cashier.
        if (dyn.getString("ischeck").equals("b")) {
            dyn.set("ischeck", "c");
            if (dyn.getDynamicObject("cashier") == null) {
                dyn.set("cashier", RequestContext.get().getCurrUserId());
                dyn.set(GLField.id_("cashier"), RequestContext.get().getCurrUserId());
            }
        } else {
            clearCashInfo(dyn);
        }
    }

    /**
     * Marks the voucher posted. The poster and post time are filled only when no poster exists
     * yet.
     */
    private void setPostInfo(final DynamicObject dyn) {
        dyn.set("ispost", true);
        if (dyn.getDynamicObject("poster") == null) {
            dyn.set("poster", RequestContext.get().getCurrUserId());
            dyn.set(GLField.id_("poster"), RequestContext.get().getCurrUserId());
            dyn.set("posttime", new Date());
        }
    }

    /**
     * Clears the reference to null and its id field to 0L, mirroring how the set helpers write
     * both.
     */
    private void clearAuditInfo(final DynamicObject dyn) {
        dyn.set("auditor", null);
        dyn.set(GLField.id_("auditor"), 0L);
        dyn.set("auditdate", null);
    }

    private void clearPostInfo(final DynamicObject dyn) {
        dyn.set("poster", null);
        dyn.set(GLField.id_("poster"), 0L);
        dyn.set("posttime", null);
    }

    private void clearCashInfo(final DynamicObject dyn) {
        dyn.set("cashier", null);
        dyn.set(GLField.id_("cashier"), 0L);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);
        // Voucher ids with duplicates removed. They are used for reciprocal processing and for the
        // DtxVoucherSubmitPostService batches below.
        Set<Long> vchIdSet = Arrays.stream(e.getDataEntities()).map(x -> x.getLong("id")).collect(Collectors.toSet());
        ReciprocalUtils.processReciprocalRecord(vchIdSet);

        // 来源类型为 c 的凭证写结转日志
        if (Arrays.stream(e.getDataEntities()).anyMatch(dyn -> "c".equals(dyn.getString("sourcetype")))) {
            BalanceCarryOverUtils.writeLog(e.getDataEntities(), this.getOption());
        }
        // update entry redundant fields for partly loaded vouchers whose period changed
        List<DynamicObject> periodChangedVouchers = Arrays.stream(e.getDataEntities())
            .filter(VoucherEntryRedundantService.isChangedPeriod).collect(Collectors.toList());
        Set<DynamicObject> partLoadAndPeriodVouchers =
            VoucherEntryRedundantService.filterPartlyLoadVouchers(periodChangedVouchers);
        if (!partLoadAndPeriodVouchers.isEmpty()) {
            logger.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.",
                partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
            VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(
                partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
        }

        updateDapAndBizvoucher(e);

        // Registers the CDC records here; the matching event is raised in
        // afterExecuteOperationTransaction.
        CDCServiceGLIntegrator.getInstance().registerCDCChangedRecord(CDCRecOperationTypeEnum.Update, e.getDataEntities());

        // 分布式事务：开启全局事务，异步执行注册的服务；本地事务回滚时标记全局错误
        try {

            if (DebugTrace.enable()) {
                logger.info("VoucherSubmitOp_beginDtx_start.");
            }
            // Opens the "submit_voucher" global session on the "fi" route in async mode, before
            // any service is registered below.
            ECGlobalSession.begin("submit_voucher", DBRoute.of(CLOUD_ID), true);
            ECGlobalSession.setAsync(true);

            if (DebugTrace.enable()) {
                logger.info("VoucherSubmitOp_beginDtx_start done.");
            }
        } catch (Exception bde) {
            logger.error("VoucherSubmitOp_beginDtx_error: " + bde.getMessage(), bde);
            if (bde instanceof BeginDtxException) {
                // A nested-transaction error is ignored so the submit continues, and the services
                // below then register with the session already open. Any other begin failure is
                // rethrown and fails the operation.
                if (DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException)bde).getErrorCode().getCode())) {
                    // 这里如果出现嵌套事务异常，仍然正常执行
                } else {
                    throw bde;
                }
            } else {
                throw bde;
            }
        }
        // The message is read now, because the listener runs only when the local transaction ends.
        final String message = this.getOperationResult().getMessage();
        // On rollback, marks the global session with the operation message.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if (rollbacked) {
                    ECGlobalSession.setGlobalError(message);
                }
            }
        });

        // Unless "isdap" is set, vouchers with sourcetype "4" are registered with their
        // id-to-billno map in batches of 100. For example, 250 such vouchers give three
        // registrations of 100, 100 and 50.
        if (!getOption().containsVariable("isdap")) {
            Lists.partition(Arrays.stream(e.getDataEntities()).filter(x -> "4".equals(x.get("sourcetype").toString()))
                .collect(Collectors.toList()), 100).forEach(voucherList -> {
                    Map<Long, String> ids =
                        voucherList.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("billno")));
                    final VoucherIdsParam voucherIdsParam = new VoucherIdsParam();
                    voucherIdsParam.setVchID2BillNo(ids);
                    logger.info("begin to execute DtxVoucherSubmitService on: " + ids);
                    ECGlobalSession.register(CLOUD_ID, APP_ID, "DtxVoucherSubmitService", voucherIdsParam);
                });
        }
        // Every submitted voucher id is registered in batches of 1000, whether or not "isdap" is
        // set.
        Lists.partition(new ArrayList<>(vchIdSet), 1000).forEach(vids -> {
            final VidParam vidParam = new VidParam(vids);
            if (DebugTrace.enable()) {
                logger.info("begin to execute DtxVoucherSubmitPostService on {}", vidParam);
            }
            ECGlobalSession.register(CLOUD_ID, APP_ID, "DtxVoucherSubmitPostService", vidParam);
        });

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        CDCServiceGLIntegrator.getInstance().raiseCDCEvent(CDCRecOperationTypeEnum.Update, e.getDataEntities());
    }

    /**
     * Action key that the base class uses for this operation.
     */
    @Override
    protected String getVoucherAction() {
        return "submit";
    }

    /**
     * For vouchers with sourcetype "4", copies the period, booked date and business date to
     * t_ai_bizvoucher, and the period to t_ai_daptracker, matched by voucher id. Each parameter
     * array follows the order of the placeholders.
     */
    private void updateDapAndBizvoucher(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object[]> bizvoucherparams = new ArrayList<>(dataEntities.length);
        List<Object[]> dapparams = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntitie : dataEntities) {
            String sourcetype = dataEntitie.getString("sourcetype");
            if ("4".equals(sourcetype)) {
                bizvoucherparams.add(new Object[] {dataEntitie.getLong("period.id"), dataEntitie.getDate("bookeddate"),
                    dataEntitie.getDate("bizdate"), dataEntitie.getLong("id")});

                dapparams.add(new Object[] {dataEntitie.getLong("period.id"), dataEntitie.getLong("id")});
            }

        }
        // Both lists are filled in the same loop, so checking one covers both batches.
        if (!bizvoucherparams.isEmpty()) {
            String bizvoucherSql =
                "update t_ai_bizvoucher set fperiodid = ?,fbookeddate = ?,fbizdate = ? where fglvoucherid = ?";
            DB.executeBatch(DBRoute.of("ai"), bizvoucherSql, bizvoucherparams);
            String dapSql = "update t_ai_daptracker set fperiodid = ? where fvoucherid = ?";
            DB.executeBatch(DBRoute.of("ai"), dapSql, dapparams);

        }
    }
}

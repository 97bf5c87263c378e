/*
 * Deletes general-ledger vouchers and clears the records that point at them, as an operation
 * plugin whose hooks the framework calls in order: field preparation, validators, the end of the
 * transaction, then the step after it. The end-of-transaction hook runs the cleanup in sequence:
 * relation and amortization rollback, temp-index removal, sync and filing relations, then number
 * recycling and change-data registration. It then opens a distributed session when enabled, and
 * last removes the dap and biz-voucher data. Vouchers are handled in batches keyed on their
 * sourcetype, and rolled-back amortization schemes are collected in a shared map and saved once.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.ai.DapValidator;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.dtxservice.VoucherIdsParam;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherDeleteValidator;

/**
 * 凭证删除操作插件
 */
public class VoucherDeleteOp extends AbstractVoucherServicePlugIn {
    /**
     * Status codes for the two temporary voucher states; vouchers in either one have temp indexes
     * to drop, and "D" ones also get their number recycled.
     */
    private static final Log logger = LogFactory.getLog(VoucherDeleteOp.class);
    private static final String STATUS_A = "A";
    private static final String STATUS_D = "D";
    
    /**
     * Adds the fields that later steps read from each voucher: sourcetype drives the batching in
     * dealVoucherRelation and dealDap, and sourcebilltype marks cross-book vouchers.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
        keys.add("vdescription");
        keys.add("ischeck");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherDeleteValidator());
        // Setting the ignoreDapValidator option variable drops the dap check, leaving only the
        // delete validator.
        if (!getOption().containsVariable("ignoreDapValidator")) {
            e.getValidators().add(new DapValidator());
        }
    }

    @Override
    public IVoucherService getService(DynamicObject o) {
        IVoucherService i;
        // Reversal vouchers go to the service registered as deleteReverse; every other voucher
        // keeps the parent's choice.
        if (o.getBoolean("isreverse")) {
            i = getServiceImpl("deleteReverse");
        } else {
            i = super.getService(o);
        }
        return i;
    }

    
    public void deleteVoucherRelation(List<DynamicObject> voucheraDynList) {
        this.rewriteDelRelation(voucheraDynList);
    }

    private void rewriteDelRelation(List<DynamicObject> voucheraDynList) {
        Map<Long, List<Long>> pvMap = new HashMap<>(16);
        Map<Long, DynamicObject> voucherDynMap = new HashMap<>(16);
        // The source type of the first voucher decides the amortization handling for the whole list,
        // while the adjust-rate log is cleared when any voucher is type "2"; an empty list fails here.
        String sourceType = voucheraDynList.get(0).get("sourcetype").toString();
        boolean isAmort = "5".equals(sourceType);
        boolean isAdjust = voucheraDynList.stream().anyMatch(v -> "2".equals(v.get("sourcetype").toString()));
        // Builds period to voucher ids and id to voucher, so relation rows can be filtered one
        // period at a time and amortization rows mapped back to their voucher.
        for (DynamicObject voucherDyn : voucheraDynList) {
            long periodId = voucherDyn.getLong("period_id");
            long voucherId = voucherDyn.getLong("id");
            if (pvMap.get(periodId) == null) {
                List<Long> list = new ArrayList<>();
                list.add(voucherId);
                pvMap.put(periodId, list);
            } else {
                pvMap.get(periodId).add(voucherId);
            }
            voucherDynMap.put(voucherId, voucherDyn);
        }
        Map<Long, DynamicObject> id2amort = new HashMap<>();
        for (Map.Entry<Long, List<Long>> pvEntry : pvMap.entrySet()) {
            List<Long> voucherIds = pvEntry.getValue();
            long periodId = pvEntry.getKey();

            QFilter f1 = new QFilter("targentity", "in", voucherIds);
            QFilter f2 = new QFilter("period", "=", periodId);
            // Must run before the relation delete below, since rewriteAmort reads
            // gl_voucherrelation to find which amortization scheme produced each voucher.
            if (isAmort) {
                this.rewriteAmort(new QFilter[]{f1, f2}, voucherDynMap, periodId, id2amort);
            }
            DeleteServiceHelper.delete("gl_voucherrelation", new QFilter[]{f1, f2});

            if (isAdjust){
                DeleteServiceHelper.delete("gl_adjustratelog", new QFilter[]{new QFilter("voucherid", "in", voucherIds)});
            }
        }
        // Schemes are saved once after all periods, so a scheme touched in several periods is
        // written with every rollback applied.
        if (isAmort) {
            SaveServiceHelper.save(id2amort.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Rolls back one period of amortization for each scheme linked to the given vouchers. For each
     * scheme it drops the policy row of this period and subtracts that row's amount. It then
     * resets the status and moves the period counters back. Results go into id2amort for the
     * caller to save.
     */
    private void rewriteAmort(QFilter[] filters, Map<Long, DynamicObject> voucherDynMap, long periodId, Map<Long, DynamicObject> id2amort) {



        MainEntityType amortEntityType = EntityMetadataCache.getDataEntityType("gl_voucheramortacheme");

        DataSet relationSet = QueryServiceHelper.queryDataSet("writeBackVoucherAmort", "gl_voucherrelation", "targentity,srcentity", filters, null);

        Map<Long, Long> amortVoucherIdMap = new HashMap<>();

        Set<Long> amortIdList = new HashSet<>();

        // Keyed by scheme id, so if a scheme links to several vouchers in this period only the
        // last relation row read is kept.
        for (Row rowRelation : relationSet) {
            long voucherId = rowRelation.getLong("targentity");
            long amortId = rowRelation.getLong("srcentity");
            amortVoucherIdMap.put(amortId,voucherId);
            amortIdList.add(amortId);
        }
        DynamicObject[] amortDynList = BusinessDataServiceHelper.load(amortIdList.toArray(new Long[0]), amortEntityType);
        // If an earlier period already changed this scheme, that changed copy is used instead of
        // the freshly loaded one, so rollbacks for several periods stack.
        List<DynamicObject> amortDynListReplaced = Arrays.stream(amortDynList).map(d -> id2amort.getOrDefault((Long) d.getPkValue(), d))
                .collect(Collectors.toList());
        for(DynamicObject amortDyn:amortDynListReplaced){

            long amortId = amortDyn.getLong("id");
            long voucherId = amortVoucherIdMap.get(amortId) == null ? 0L : amortVoucherIdMap.get(amortId);
            DynamicObject voucherDyn = voucherDynMap.get(voucherId);
            // A scheme whose relation points to no voucher in this batch is logged and left
            // unchanged.
            if (voucherDyn == null) {
                logger.info("凭证摊销:"+amortDyn.getString("name") + "在关系表中找不到对应的凭证信息");
                continue;
            }
            //凭证金额
            BigDecimal voucherAmortAmount = amortDyn.getBigDecimal("amortamount");

            DynamicObjectCollection coll = amortDyn.getDynamicObjectCollection("policies");
            //当前摊销期数
            BigDecimal curAmortPeriod = BigDecimal.ONE;
            // Only the first policy row whose period matches is removed. If none matches, the
            // amount stays the same and curAmortPeriod stays 1.
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject rowAmort = (DynamicObject) coll.get(i);
                long rowPeriodId = rowAmort.getLong("period_id");
                if (periodId != rowPeriodId) {
                    continue;
                }
                // Removing while looping is safe here only because the loop breaks right after.
                coll.remove(i);
                BigDecimal amortAmountVal = rowAmort.getBigDecimal("amount");
                //摊销金额 减去 当前凭证的金额
                voucherAmortAmount = voucherAmortAmount.subtract(amortAmountVal);
                //删除摊销分录的时候 记录当前分录的摊销期数
                curAmortPeriod = rowAmort.getBigDecimal("curamortperiod");
                break;
            }
            //如果字段curAmortPeriod 为0 重置为1
            curAmortPeriod = curAmortPeriod.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : curAmortPeriod;

            //设置最后补录的金额
            amortDyn.set("amortamount", voucherAmortAmount);
            //2、判断金额 重新设置摊销状态
            if (!amortDyn.getString("status").equals("4")) {
                // Status "4" is never changed. Otherwise the remaining amount sets the status: 0
                // gives "1", an amount equal to totalamount gives "3", and anything else gives
                // "2". For example, with amortamount 100 and a removed row of 100, the remainder
                // is 0, so the status is "1".
                if (BigDecimal.ZERO.compareTo(voucherAmortAmount) == 0) {
                    amortDyn.set("status", "1");
                } else if (voucherAmortAmount.compareTo(amortDyn.getBigDecimal("totalamount")) == 0) {
                    amortDyn.set("status", "3");
                } else {
                    amortDyn.set("status", "2");
                }
            }
            //3、回退摊销期数
            amortDyn.set("planperiod", amortDyn.getBigDecimal("planperiod").add(curAmortPeriod));
            // Moves the counters back by the removed row's period count. For example, planperiod 1
            // and amortperiod 2 with curAmortPeriod 1 become 2 and 1. When no row matched, they
            // still move by 1.
            amortDyn.set("amortperiod", amortDyn.getBigDecimal("amortperiod").subtract(curAmortPeriod));

            //重新设置每期摊销的金额 (1/3*100 =》 1/2*66 =》1/1*33)
            if (AmortStyle.DATE.getValue().equals(amortDyn.get("amortstyle"))
                    && "1".equals(amortDyn.get("status"))) {
                BigDecimal total = amortDyn.getBigDecimal("totalAmount");
                total = total != null ? total : BigDecimal.ZERO;
                BigDecimal amortAmountVal = amortDyn.getBigDecimal("amortamount");
                amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                BigDecimal periodCount = amortDyn.getBigDecimal("planPeriod");
                if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
                    // In this branch the status is "1", so the subtracted amortamount is zero and
                    // the per-period amount is about total divided by the planned periods. It is
                    // rounded half-up to that value's scale: for example, 100 over 3 periods at
                    // scale 2 gives 33.33.
                    BigDecimal periodAmount = total.subtract(amortAmountVal).divide(periodCount, amortAmountVal.scale(), RoundingMode.HALF_UP);
                    amortDyn.set("periodAmortAmount", periodAmount);
                } else {
                    // With no planned periods left, the whole total becomes the per-period amount.
                    amortDyn.set("periodAmortAmount", total);
                }
            }
            id2amort.put((Long) amortDyn.getPkValue(), amortDyn);
        }
    }

    /**
     * The order matters. deleteTempVoucherIndex picks vouchers in status "D" before recycleNumber
     * switches them to "B". dealDap must come after the session begin, because removeDap registers
     * with that session.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        dealVoucherRelation(e);

        deleteTempVoucherIndex(e.getDataEntities());
        deleteTempVoucherCFIndex(e.getDataEntities());
        VoucherUtils.deleteReciprocalRecord(e);

        VoucherUtils.updateVerifyLog(e.getDataEntities());
        this.deleteVoucherSynRelation(e);
        deleteVoucherFilingRelation(e.getDataEntities());
        this.recycleNumber(e);

        // Only registers the change records here; afterExecuteOperationTransaction raises the
        // events once the transaction is done.
        CDCServiceGLIntegrator.getInstance().registerCDCChangedRecord(CDCRecOperationTypeEnum.Delete, dataEntities);

        // A distributed session is opened only when distributed transactions are enabled and the
        // caller did not set the isTcc option. The same check in removeDap decides whether
        // writeback is registered with it.
        if (TccUtil.isDtxEnable() && !getOption().containsVariable("isTcc")) {
            logger.info("begin delete_voucher ");
            // The message is captured now so the commit listener can report it as the global error
            // if the local transaction rolls back.
            final String message = getOperationResult().getMessage();
            try {
                ECGlobalSession.begin("delete_voucher", DBRoute.of("ai"), true);
            } catch (Exception bde) {
                // A begin failure whose error code is the nested-transaction code is ignored and
                // processing continues. Any other failure is logged and rethrown, which stops the
                // operation.
                if (bde instanceof BeginDtxException && DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) bde).getErrorCode().getCode())) {

                }else {
                    logger.error("VoucherDeleteOp--BeginDtxException", bde);
                    throw bde;
                }

            }
            TX.addCommitListener(new CommitListener() {
                // Runs when the local transaction ends and always tries to close the session. A
                // failure to close is only logged, so it cannot change the outcome of the local
                // transaction.
                public void onEnded(boolean rollbacked) {
                    if (rollbacked) {
                        ECGlobalSession.setGlobalError(message);
                    }
                    try {
                        ECGlobalSession.end();
                    } catch (Exception ex) {
                        logger.error("onEnded ECGlobalSession end error.", ex);
                    }
                }
            });
        }
        dealDap(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction, clearing carry-over logs and raising the delete events
        // registered in endOperationTransaction.
        BalanceCarryOverUtils.removeLog(e.getDataEntities());
        CDCServiceGLIntegrator.getInstance().raiseCDCEvent(CDCRecOperationTypeEnum.Delete, e.getDataEntities());
    }

    /**
     * 终止和删除操作，需要回收凭证编号
     */
    private void recycleNumber(EndOperationTransactionArgs e) {
        for (DynamicObject vch : e.getDataEntities()) {
            // Only vouchers in status "D" give their number back. The status is set to "B" in
            // memory first, and the recycle call receives that updated object.
            if (STATUS_D.equals(vch.getString("billstatus"))) {
                vch.set("billstatus", "B");
                CodeRuleServiceHelper.recycleNumber("gl_voucher", vch, vch.getString("org_id"), vch.getString("billno"));
            }
        }
    }

    /**
     * 删除凭证同时需要删除 凭证跨账簿同步关系
     *
     * @param e
     */
    private void deleteVoucherSynRelation(EndOperationTransactionArgs e) {
        // Collects every deleted voucher id, whatever its source type, and removes sync relations
        // where the voucher was the destination.
        List<Long> list = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject vch : e.getDataEntities()) {
            list.add(vch.getLong("id"));
        }
        if (!list.isEmpty()) {
            QFilter fentryId = new QFilter("destvoucherid", "in", list);
            DeleteServiceHelper.delete("gl_voucher_relation", new QFilter[]{fentryId});
        }
    }

    /**
     * 删除含有凭证申报数据的凭证，所关联的数据也得清空
     * @param entities
     */
    private void deleteVoucherFilingRelation(DynamicObject[] entities) {
        // Filing rows that point at a deleted voucher are kept but unlinked. The voucher ids,
        // filer and date are cleared, the status is set to "2", and the rows are written with
        // update.
        if (ArrayUtils.isNotEmpty(entities)) {
            List<Long> voucherIds = Arrays.stream(entities).map(x -> x.getLong("id")).collect(Collectors.toList());
            DynamicObject[] filingRecords = BusinessDataServiceHelper.load("gl_filingdata", "voucherid,sendvoucherid,filingstatus,filingperson,filingdate",new QFilter("voucherid","in",voucherIds).toArray());
            // 判断是否有申报数据
            if (ArrayUtils.isNotEmpty(filingRecords)) {
                for (DynamicObject filingRecord : filingRecords) {
                    filingRecord.set("voucherid", 0L);
                    filingRecord.set("sendvoucherid", 0L);
                    filingRecord.set("filingstatus", "2");
                    filingRecord.set("filingperson", 0L);
                    filingRecord.set("filingdate", null);
                    logger.info(String.format("clear_voucher_filing relation on id: %s success", filingRecord.get("id")));
                }
                SaveServiceHelper.update(filingRecords);
            }
        }
    }

    /**
     * Action name that identifies this plugin as the delete operation to its parent class.
     */
    protected String getVoucherAction() {
        return "delete";
    }

    private void dealDap(EndOperationTransactionArgs e) {
        // Groups source type "4" vouchers as org to period to voucher ids. Each 100th such voucher
        // flushes every group collected so far, so one flush can cover several orgs and periods.
        Map<Long, Map<Long, Set<Long>>> dapVchMap = new HashMap<>();
        int i = 0;
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            if ("4".equals(sourceType)) {
                Long orgid = o.getLong("org.id");
                Map<Long, Set<Long>> periodVch = dapVchMap.computeIfAbsent(orgid, k -> new HashMap<>());
                Long periodid = o.getLong("period.id");
                Set<Long> dapIds = periodVch.computeIfAbsent(periodid, k -> new HashSet<>());
                dapIds.add(o.getLong("id"));
                i++;
                if (i % 100 == 0) {
                    removeDap(dapVchMap);
                    dapVchMap.clear();
                }
            }
        }
        //不足100
        if (!dapVchMap.isEmpty()) {
            removeDap(dapVchMap);
        }
    }

    private void dealVoucherRelation(EndOperationTransactionArgs e){
        List<DynamicObject> amortVoucherDynList = new ArrayList<>();
        List<DynamicObject> autoVoucherDynList = new ArrayList<>();
        int i = 0;
        Set<Long> ids = new HashSet(e.getDataEntities().length);
        Set<Long> synVchIds = new HashSet<>(16);
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            // Keeping type "5" apart means each batch handed to rewriteDelRelation is either all
            // amortization or none, so its first-voucher check holds for the whole batch.
            if ("5".equals(sourceType)) {
                amortVoucherDynList.add(o);
                i++;
                // The counter i is shared by both lists. A flush happens in whichever list
                // receives the 100th, 200th and later item, so batches can be smaller than 100.
                if (i % 100 == 0) {
                    deleteVoucherRelation(amortVoucherDynList);
                    amortVoucherDynList.clear();
                }
            }
            // Source types "6", "1" and "2" share one list; rewriteDelRelation clears the
            // adjust-rate log when any entry in it is type "2".
            if ("6".equals(sourceType) ||"1".equals(sourceType) ||"2".equals(sourceType)) {
                autoVoucherDynList.add(o);
                i++;
                if (i % 100 == 0) {
                    deleteVoucherRelation(autoVoucherDynList);
                    autoVoucherDynList.clear();
                }
            }
            //收集跨账簿的数据
            if(o.getDynamicObject("sourcebilltype")!=null && "gl_voucher".equalsIgnoreCase(o.getDynamicObject("sourcebilltype").getString("id"))){
                synVchIds.add(o.getLong("id"));
            }
            ids.add(o.getLong("id"));
        }
        //不足100
        if (!amortVoucherDynList.isEmpty()) {
            deleteVoucherRelation(amortVoucherDynList);
        }
        if (!autoVoucherDynList.isEmpty()) {
            deleteVoucherRelation(autoVoucherDynList);
        }
        //删除跨账簿的凭证同步关系
        if(!synVchIds.isEmpty()){
            DeleteServiceHelper.delete("gl_voucher_relation", new QFilter[]{new QFilter("destvoucherid", "in", synVchIds)});
        }
        List<Long> voucherIds = new ArrayList<>(ids);
        // Account-notice and cash-flow-notice rows are removed for every deleted voucher, not just
        // the batched ones.
        NoticeUtils.deleteNoticeByVoucherIds("gl_acnotice", voucherIds);
        NoticeUtils.deleteNoticeByVoucherIds("gl_cfnotice", voucherIds);
    }

    /**
     * For each org and period group, first does the dap writeback for the vouchers, then queues
     * their source bills for rebuilding, then deletes the biz-voucher and tracker rows.
     */
    private void removeDap(Map<Long, Map<Long, Set<Long>>> dapVchMap) {
        String cloudId = "fi";
        String appId = "gl";
        for (Map.Entry<Long, Map<Long, Set<Long>>> meOrg : dapVchMap.entrySet()) {
            Long orgid = meOrg.getKey();
            Map<Long, Set<Long>> periodVchMap = meOrg.getValue();
            for (Map.Entry<Long, Set<Long>> mePe : periodVchMap.entrySet()) {
                Set<Long> ids = mePe.getValue();
                String joinids = StringUtils.join(ids.toArray(), ',');
                Map<Long, String> vchID2BillNo = new HashMap<>();
                // Every voucher id is mapped to a null bill number; that map is the input to the
                // writeback utilities below.
                ids.forEach(e -> {
                    String s = vchID2BillNo.put(e, null);
                });
                // With a distributed session, the writeback is registered as
                // DtxVoucherDeleteService with bill types grouped per voucher. Otherwise the
                // writeback runs directly.
                if (TccUtil.isDtxEnable() && !getOption().containsVariable("isTcc")) {
                    logger.info("begin--DtxVoucherDeleteService---");
                    Map<String, List<Map<Long, Voucher>>> map = DapVoucherUtil.getBilltypeAndVoucher(vchID2BillNo);
                    VoucherIdsParam voucherIdsParam = new VoucherIdsParam();
                    voucherIdsParam.setBilltypeAndVoucher(map);
                    ECGlobalSession.register(cloudId, appId, "DtxVoucherDeleteService", voucherIdsParam);
                } else {
                    DapVoucherUtil.dapWriteBack(VoucherOperation.Delete, vchID2BillNo);
                }
                // Must run before executeDelDap, because it reads t_ai_daptracker rows that
                // executeDelDap then deletes.
                insertintoIepBusinessTask(ids);
                executeDelDap(orgid, joinids);
            }
        }
    }

    /**
     * The org id is bound as a parameter, while the voucher ids are joined into the IN lists of
     * the SQL.
     */
    private void executeDelDap(long orgId, String joinids) {
        logger.info(String.format("VoucherDeleteOp.executeDelDap params:[orgId:%s, joinids:%s]", orgId, joinids));
        Object[] param = {orgId};
        // With the isBizDeleteVoucher option set, biz vouchers are kept and only unlinked.
        // Otherwise sub-entries, entries and headers are deleted child first, because each inner
        // subquery needs its parent rows to still exist.
        if (!getOption().containsVariable("isBizDeleteVoucher")) {
            // clear isv biz
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvouchersubentry where fentryid in (select fentryid from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where forgid = ? and fglvoucherid in (" + joinids + ")))", param);
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where forgid = ? and fglvoucherid in (" + joinids + "))", param);
            DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where forgid = ? and fglvoucherid in (" + joinids + ")", param);
        } else {
            DB.execute(DBRoute.of("gl"), "Update t_ai_bizvoucher set FBuildGLVoucher = '0', FGLVoucherId = 0 where forgid = ? and fglvoucherid in (" + joinids + ")", param);
        }
        // clear dap
        DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where forgid = ? and fvoucherid in (" + joinids + "))", param);
        DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where forgid = ? and fvoucherid in (" + joinids + ")", param);
    }

    /**
     * For each tracker row of the deleted vouchers, writes a buildvoucher task so the source bill
     * can produce a voucher again. Source bill ids are grouped by bill type.
     */
    private void insertintoIepBusinessTask(Set<Long> ids) {
        //凭证被删除，有的需要重新生成，所以需要插入通知表
        String joinids = StringUtils.join(ids.toArray(), ',');
        Map<String, List<Object>> billIdMap = DB.query(DBRoute.of("gl"), "select fbilltype,fsourcebillid from t_ai_daptracker where fvoucherid in (" + joinids + ")", new Object[0],
                e -> {
                    Map<String, List<Object>> idMap = new HashMap<>();
                    while (e.next()) {
                        String billType = e.getString("fbilltype");
                        Object billid = e.getObject("fsourcebillid");
                        List<Object> idList = idMap.computeIfAbsent(billType, k -> new ArrayList<>());
                        idList.add(billid);
                    }
                    return idMap;
                });
        for (Map.Entry<String, List<Object>> me : billIdMap.entrySet()) {
            List<Object> billids = me.getValue();
            int size = billids.size();
            // A bill type with more than 10000 ids is saved in chunks of 10000. Each chunk goes
            // through a set, so duplicate ids inside it are saved once. For example, 25000 ids are
            // saved at the 10000th, 20000th and 25000th id. Smaller groups are saved in one array,
            // duplicates included.
            if (size > 10000) {
                Set<Object> cache = new HashSet<>(10000);
                int i = 0;
                for (Object billid : billids) {
                    cache.add(billid);
                    i++;
                    if (i % 10000 == 0 || i == size) {
                        DynamicObject[] intellBusinesses = new DynamicObject[cache.size()];
                        int j = 0;
                        for (Object id : cache) {
                            intellBusinesses[j] = createIntellBusinessDb(id.toString(), me.getKey());
                            j++;
                        }
                        SaveServiceHelper.save(intellBusinesses);
                        cache.clear();
                    }
                }
            } else {
                DynamicObject[] intellBusinesses = new DynamicObject[size];
                int i = 0;
                for (Object id : billids) {
                    intellBusinesses[i] = createIntellBusinessDb(id.toString(), me.getKey());
                    i++;
                }
                SaveServiceHelper.save(intellBusinesses);
            }
        }
    }

    /**
     * The key argument is the source bill id, stored as entityid, and the value argument is the
     * bill type, stored as business.
     */
    private DynamicObject createIntellBusinessDb(String key, Object value) {
        DynamicObject intellBusiness = new DynamicObject(EntityMetadataCache.getDataEntityType("iep_businesstask"));
        intellBusiness.set("business", value);
        intellBusiness.set("oper", "buildvoucher");
        intellBusiness.set("entityid", key);
        return intellBusiness;
    }

    /**
     * Only vouchers in status "A" or "D" have entries in the temp voucher index, so only their ids
     * are deleted from it.
     */
    protected void deleteTempVoucherIndex(DynamicObject[] entities) {
        if (ArrayUtils.isNotEmpty(entities)) {
            List<Long> tempStatusVouIds = Arrays.stream(entities)
                    .filter(x -> {
                        String status = x.getString("billstatus");
                        return STATUS_A.equals(status) || STATUS_D.equals(status);
                    })
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
            if (!tempStatusVouIds.isEmpty()) {
                TempVoucherService.deleteByIds(tempStatusVouIds.toArray(new Long[tempStatusVouIds.size()]));
            }
        }
    }
    /**
     * Does the same selection as deleteTempVoucherIndex, but for the cash-flow temp index.
     */
    protected void deleteTempVoucherCFIndex(DynamicObject[] entities) {
        if (ArrayUtils.isNotEmpty(entities)) {
            List<Long> tempStatusVouIds = Arrays.stream(entities)
                    .filter(x -> {
                        String status = x.getString("billstatus");
                        return STATUS_A.equals(status) || STATUS_D.equals(status);
                    })
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
            if (!tempStatusVouIds.isEmpty()) {
                TempVoucherCFService.deleteByIds(tempStatusVouIds.toArray(new Long[tempStatusVouIds.size()]));
            }
        }
    }
}

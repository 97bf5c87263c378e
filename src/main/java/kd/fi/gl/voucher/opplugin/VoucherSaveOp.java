/*
 * Runs the voucher save operation. Before the transaction it adds fields to load, clears the
 * approval users, refills users and checks each voucher's billstatus against the status configured
 * for "save". After the transaction it clears error marks, records CDC changes, refreshes
 * temporary indexes and updates cash-flow data. Vouchers whose sourcetype is not "1" are split
 * into two groups. Those with neither mainstatus nor suppstatus "1" update temporary cash-flow
 * records directly, in batches of 1000. The rest are registered as distributed-transaction work
 * under one global session. The locks map is handed to VoucherSaveValidator and released when the
 * operation returns.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherSaveValidator;

/**
 * 凭证保存服务
 */
public class VoucherSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(VoucherSaveOp.class);
    private static final String CLOUD_ID = "fi";
    private static final String APP_ID = "gl";
    /**
     * The same map instance is passed to VoucherSaveValidator in onAddValidators, and
     * onReturnOperation releases whatever locks it holds, so both must keep using this one object.
     */
    private Map<String, IShareLock> locks = new HashMap<>(1);

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        //过帐，保存要释放锁
        for (Map.Entry<String, IShareLock> lock : locks.entrySet()) {
            lock.getValue().release();
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding these keys makes the properties available on the data entities. For example,
        // endOperationTransaction reads sourcetype, mainstatus and suppstatus to route each
        // voucher.
        List<String> keys = e.getFieldKeys();
        keys.add("book");
        keys.add("localcur");
        keys.add("isreverse");
        keys.add("mainstatus");
        keys.add("suppstatus");
        keys.add("createtime");
        keys.add("debitlocamount");
        keys.add("creditlocamount");
        keys.add("vdescription");
        keys.add("ischeck");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("booktype");
        keys.add("errorstatus");
        keys.add("errormsg");
        keys.add("submitter");
        keys.add("creator");
        keys.add("auditor");
        keys.add("poster");
        keys.add("cashier");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //校验单据状态
        String voucherStatus = VoucherStatusConvertConfig.getStatus("save");
        // An empty configured status turns the check off. For "save" the config returns "A", so
        // any voucher whose billstatus is not "A" aborts the whole operation with a
        // KDBizException.
        boolean checkStatus = StringUtils.isNotBlank(voucherStatus);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject voucherDynObj : dataEntities) {
            // The auditor, poster and cashier are cleared on every save before
            // VoucherUtils.fillUser fills users from the operation options.
            voucherDynObj.set("auditor", null);
            voucherDynObj.set("poster", null);
            voucherDynObj.set("cashier", null);
            VoucherUtils.fillUser(voucherDynObj, operateOption);
            if (checkStatus && !voucherStatus.equals(voucherDynObj.getString("billstatus"))) {
                //单据状态转换失败，请联系系统管理员查看。
                throw new KDBizException(ResManager.loadKDString("单据状态转换失败，请联系系统管理员查看。", "VoucherSaveOp_0", "fi-gl-opplugin", new Object[0]));
            }
        }
        //更新凭证信息冗余字段
        VoucherEntryRedundantService.updateVoucherRedundantInfoOnDynamicObj(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //更新成功，删除错误信息裂表
        for (DynamicObject vchDyn : dataEntities) {
            VoucherMarkErrorUtil.removeError(vchDyn);
        }
        // CDC
        CDCServiceGLIntegrator.getInstance().registerCDCChangedRecord(CDCRecOperationTypeEnum.New, dataEntities);
        //临时索引
        AbstractVoucherServicePlugIn.updateTempVoucherIndex(dataEntities);
        //手工编辑期间凭证只加载了分录部分字段，特殊处理
        Set<DynamicObject> partlyLoadVouchers = VoucherEntryRedundantService.filterPartlyLoadVouchers(Arrays.asList(e.getDataEntities()));
        // This keeps only partly loaded vouchers whose period changed. getPresetParam later skips
        // their in-memory entries and fetches their cash-flow items through getNewCfIds instead.
        List<DynamicObject> partLoadAndPeriodVouchers = partlyLoadVouchers.stream().filter(VoucherEntryRedundantService.isChangedPeriod)
                .collect(Collectors.toList());

        if(!partLoadAndPeriodVouchers.isEmpty()){
            LOG.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.", partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
            // These vouchers only carry some entry fields, so their redundant entry info is
            // recomputed here.
            VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(
                    partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
        }
        List<DynamicObject> presetList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> otherList = new ArrayList<>(dataEntities.length);
        for (DynamicObject v : e.getDataEntities()) {
            // Vouchers with sourcetype "1" go into neither list, so they get no cash-flow update
            // and no preset registration.
            if (!"1".equals(v.getString("sourcetype"))) {
                String mainstatus = v.getString("mainstatus");
                String suppstatus = v.getString("suppstatus");
                // If either status is "1" the voucher is a preset voucher. For example, mainstatus
                // "0" with suppstatus "1" goes to presetList, while "0" and "0" goes to otherList.
                if (!"1".equals(mainstatus) && !"1".equals(suppstatus)) {
                    otherList.add(v);
                } else {
                    presetList.add(v);
                }
            }
        }
        // Batches hold at most 1000 vouchers. For example, 2500 vouchers give batches of 1000,
        // 1000 and 500, each updated with its own parameter object.
        Lists.partition(otherList, 1000).forEach(vouchers ->  {
            VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
            TempVoucherCFService.updateOrInsert(vpucherPresetParam.getVoucherIds(), vpucherPresetParam.getvId2orgId(), vpucherPresetParam.getVoucher2Cashflow());
        });
        // Returning here means no global distributed-transaction session is started when there are
        // no preset vouchers.
        if (CollectionUtils.isEmpty(presetList)) {
            return;
        }
        try {
            if (DebugTrace.enable()) {
                LOG.info("VoucherSaveOp_beginDtx_start.");
            }
            //凭证预置标识预算状态
            ECGlobalSession.begin("save_voucher", DBRoute.of(CLOUD_ID), true);
            ECGlobalSession.setAsync(true);
            if (DebugTrace.enable()) {
                LOG.info("VoucherSaveOp_beginDtx_start done.");
            }
        } catch (Exception bde) {
            LOG.error("VoucherSaveOp_beginDtx_error: " + bde.getMessage(), bde);
            // A nested-transaction BeginDtxException is only logged, so registration goes on in
            // the session that is already open. Any other exception is rethrown and stops the
            // save.
            if (bde instanceof BeginDtxException && DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) bde).getErrorCode().getCode())) {
                //排除dtx重复开启异常
            } else {
                throw bde;
            }
        }
        Lists.partition(presetList, 1000).forEach(vouchers ->  {
            VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
            if (DebugTrace.enable()) {
                LOG.info("begin to execute DtxVoucherSavePresetService on {}", vpucherPresetParam);
            }
            // Each batch is registered on the global session under the service name, with its ids,
            // org map and cash-flow sets.
            ECGlobalSession.register(CLOUD_ID, APP_ID, "DtxVoucherSavePresetService", vpucherPresetParam);
        });
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VoucherSaveValidator(locks));
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The CDC event is raised after the transaction, following the record registered inside it
        // in endOperationTransaction.
        super.afterExecuteOperationTransaction(e);
        // CDC
        CDCServiceGLIntegrator.getInstance().raiseCDCEvent(CDCRecOperationTypeEnum.New, e.getDataEntities());
    }

    /**
     * Builds the batch's voucher ids, a voucher-to-org map and a voucher-to-cash-flow-item map.
     * Ids of vouchers whose entries are not fully in memory are collected so their items can be
     * fetched in one call at the end.
     */
    private VoucherPresetParm getPresetParam(List<DynamicObject> entities,
                                             List<DynamicObject> partLoadAndPeriodVouchers) {
        Set<Long> voucherIds = new HashSet<>(entities.size());
        Map<Long, Long> vId2orgId = new HashMap<>(8);
        Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(entities.size());
        // This list is appended to below, so it holds both the period-changed ids and the ids of
        // vouchers loaded without entries.
        List<Long> partLoadVoucherIds = partLoadAndPeriodVouchers.stream()
                .map(x -> x.getLong("id")).collect(Collectors.toList());
        for (DynamicObject vchDyn : entities) {
            long vid = vchDyn.getLong("id");
            voucherIds.add(vid);
            vId2orgId.put(vid, vchDyn.getLong("org.id"));
            // These vouchers get no entry from the loop. Their cash-flow items come only from the
            // getNewCfIds call at the end.
            if(partLoadVoucherIds.contains(vid)){
                continue;
            }
            Set<Long> newCfIds = null;
            // Only nonzero main and supplementary cash-flow item ids are collected. For example,
            // entries (5, 0) and (5, 7) yield {5, 7}.
            if (vchDyn.containsProperty("entries")) {
                newCfIds = new HashSet<>(16);
                for (DynamicObject entry : vchDyn.getDynamicObjectCollection("entries")) {
                    long maincf = entry.getLong("maincfitem_id");
                    long suppcf = entry.getLong("suppcfitem_id");
                    if (maincf != 0) {
                        newCfIds.add(maincf);
                    }
                    if (suppcf != 0) {
                        newCfIds.add(suppcf);
                    }
                }
            } else {
                // Without an entries property the map gets a null value for this voucher. The
                // putAll below overwrites it if getNewCfIds returns that id.
                partLoadVoucherIds.add(vchDyn.getLong("id"));
            }
            voucher2Cashflow.put(vid, newCfIds);
        }
        if (!partLoadVoucherIds.isEmpty()) {
            voucher2Cashflow.putAll(
                    AbstractVoucherServicePlugIn.getNewCfIds(partLoadVoucherIds));
        }
        return new VoucherPresetParm(voucherIds, vId2orgId, voucher2Cashflow);
    }
}

/*
 * Reverses voucher audit. Within the transaction it first deletes the collaborative vouchers
 * derived from vouchers whose org has the syndel parameter on. Those vouchers' ids are looked up
 * as sources in gl_voucher_relation, and the matching destination vouchers go through the
 * gl_voucher delete operation. Relation rows are removed only for destinations that were deleted.
 * A destination that fails to delete is reported as an error on its source voucher, and that
 * source is dropped from the operation's data entities. After the transaction, the processed
 * voucher ids are published to a queue when ict_relacctrecord metadata exists.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.MQCreateFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.validate.VoucherAntiAuditValidator;

/**
 * 凭证反审核
 */
public class VoucherAntiAuditOp extends AbstractVoucherServicePlugIn {

    /**
     * Key of the per-org system parameter read in beginOperationTransaction; a true value turns on
     * synchronized deletion for that org's vouchers.
     */
    private static final String SYNDEL = "syndel";
    private static final Log logger = LogFactory.getLog(VoucherAntiAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adds the audit-state fields to those the base plugin already loads for each voucher.
        List<String> keys = e.getFieldKeys();
        keys.add("ischeck");
        keys.add("auditor");
        keys.add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new VoucherAntiAuditValidator());
    }

    /**
     * Action name that this plugin reports to the base plugin.
     */
    protected String getVoucherAction() {
        return "antiaudit";
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        // key: voucher id, value: bill no.
        Map<Long, String> id2billNo = new HashMap<>(entities.length);

        // Caches the syndel value per org, so ten vouchers of one org cost one getSystemParam
        // call.
        Map<Long, Boolean> map = new HashMap<>(16);
        List<Long> ids = new ArrayList<>(entities.length);
        // 同步删除协同凭证
        for (DynamicObject entity : entities) {
            Long id = entity.getLong("id");
            Long orgId = entity.getLong("org.id");
            if (!map.containsKey(orgId)) {
                Object obj = GLUtil.getSystemParam(SYNDEL, orgId);
                // A missing parameter counts as false; a non-null value is cast to Boolean.
                map.put(orgId, obj != null && (Boolean) obj);
            }
            if (map.get(orgId)) {
                ids.add(id);
            }
            // Every voucher is recorded here, not only those with syndel on, so error messages can
            // name the source voucher by bill number.
            id2billNo.put(entity.getLong("id"), entity.getString("billno"));
        }

        if (!ids.isEmpty()) {
            // Finds the relation rows in which these vouchers are the source.
            DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation",
                    "destvoucherid, srcvoucherid", new QFilter("srcvoucherid", "in", ids).toArray());
            // Keyed by destination voucher id, with the source voucher id as the value, so an
            // error on a destination maps back to its source. If one destination appears in
            // several rows, the last row's source wins.
            Map<Long, Long> src2destMap = new HashMap<>();
            dyns.forEach((synVchDyn) -> {
                Long l = src2destMap.put(synVchDyn.getLong("destvoucherid"), synVchDyn.getLong("srcvoucherid"));
            });

            if (!src2destMap.isEmpty()) {
                // Runs the standard delete operation on the destination vouchers; the per-voucher
                // outcomes are read from result below.
                OperationResult result = OperationServiceHelper.executeOperate(
                        "delete", "gl_voucher", src2destMap.keySet().toArray(new Long[0]),
                        OperateOption.create());

                // Only destinations that were deleted lose their relation rows; failed ones keep
                // theirs.
                DeleteServiceHelper.delete("gl_voucher_relation",
                        new QFilter("destvoucherid", "in", result.getSuccessPkIds()).toArray());

                Set<Long> failedSrcVchSet = new HashSet<>();
                // Each error or validation message on a destination becomes an ERROR_VCH_SYN_DEL
                // error on its source voucher, with the source bill number and the original
                // message in the text.
                result.getAllErrorOrValidateInfo().stream().map(operateInfo -> {
                    Long errorPK = src2destMap.get(operateInfo.getPkValue());
                    String errorBillNo = id2billNo.get(errorPK);
                    OperateErrorInfo synDelError = new OperateErrorInfo("ERROR_VCH_SYN_DEL",
                            ErrorLevel.Error, errorPK);
                    synDelError.setPkValue(errorPK);
                    synDelError.setMessage(String.format(
                            ResManager.loadKDString("%1$s：同步删除协同凭证失败，%2$s",
                                    "VoucherAntiAuditOp_0", "fi-gl-opplugin"),
                            errorBillNo, operateInfo.getMessage()));
                    return synDelError;
                }).forEach(error -> {
                    getOperationResult().addErrorInfo(error);
                    failedSrcVchSet.add((Long) error.getPkValue());
                });

                // For example, with vouchers A and B where A's copy fails to delete, A gets an
                // error and is filtered out, and only B continues.
                if (!failedSrcVchSet.isEmpty()) {
                    e.setDataEntities(Arrays.stream(e.getDataEntities())
                            .filter(srcVchEntity -> !failedSrcVchSet.contains(srcVchEntity.getPkValue()))
                            .toArray(DynamicObject[]::new));
                }
            }
        }
    }

    /**
     * 凭证反审核时，关联/取消关联来往核算记录
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        try {
            // 已安装智能协同，再发消息
            MainEntityType ictRelacctrecord = EntityMetadataCache.getDataEntityType("ict_relacctrecord");
            // The message is sent only when ict_relacctrecord metadata resolves.
            if (Objects.nonNull(ictRelacctrecord)) {
                Set<Object> vchIds = Arrays.stream(e.getDataEntities()).map(v -> v.getLong("id")).collect(Collectors.toSet());
                MessagePublisher mq = MQCreateFactory.get()
                        .createSimplePublisher("fi", "fi.ict.relrecord_queue");
                // 通用来往核算功能 消息队列发送
                mq.publish(vchIds);
                logger.info("凭证反审核：发送消息 {}", vchIds.size());
            }
        } catch (Exception ex) {
            // Any exception from the lookup or the publish is logged here and not rethrown.
            logger.info(ex.getMessage());
        }

    }


}

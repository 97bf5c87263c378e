/*
 * Runs period-end exchange-rate adjustment as a voucher-generating operation. For each scheme,
 * initField makes it current and indexes it by primary key, and constructVoucher asks the service
 * for its vouchers and indexes them by the same key. afterSaveVoucher joins both maps with the
 * save results. initField must run before constructVoucher for the same scheme, because the
 * current scheme is one shared field.
 */
package kd.fi.gl.finalprocess.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.finalprocess.opservice.validator.GenerateVoucherVaildatorFactory;
import kd.fi.gl.finalprocessing.operateservice.AbstractFinalProcessingOperateService;

/**
 * 期末调汇生成凭证: the vouchers of each exchange-rate adjustment scheme come from
 * {@link AdjustGenerateVoucherService}; once they are saved the service writes its adjustment log.
 */
public class AdjustGenerateVoucherOp extends AbstractFinalProcessingOperateService {

    private final IGenerateVoucherService service = new AdjustGenerateVoucherService();

    /**
     * Schemes by primary key, kept so that afterSaveVoucher can find each one after all are
     * processed; a repeated key replaces the earlier entry.
     */
    private final Map<Long, DynamicObject> pk2scheme = new HashMap<>(8);

    /**
     * The unsaved vouchers of each scheme key, read back only for schemes whose save succeeded.
     */
    private final Map<Long, List<VoucherInfo>> pk2vouchers = new HashMap<>(8);

    /**
     * The scheme last passed to initField; constructVoucher always works on this one.
     */
    private DynamicObject scheme;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(GenerateVoucherVaildatorFactory.getGenerateVoucherVaildator(getEndingProcessType()));
    }

    @Override
    public void initField(DynamicObject dataEntity) {
        scheme = dataEntity;
        pk2scheme.put((Long) dataEntity.getPkValue(), dataEntity);
    }

    @Override
    public List<VoucherInfo> constructVoucher() {
        List<VoucherInfo> vouchers = service.generateVoucher(scheme, getOption());
        // The list is stored under the scheme key before it is returned, so a later save result
        // can be matched to it.
        pk2vouchers.put((Long) scheme.getPkValue(), vouchers);
        return vouchers;
    }

    /**
     * The service reports its progress against the scheme counts kept under the page id.
     */
    @Override
    protected void cacheSchemeProgressBegin(int totalScheme) {
        // Both keys are the page id plus a fixed suffix, so each page keeps its own counts; for
        // example, a run of 5 schemes starts at "5" and "0".
        setProgressCache(getPageId() + "amountScheme", String.valueOf(totalScheme));
        setProgressCache(getPageId() + "completeScheme", "0");
    }

    @Override
    protected void cacheSchemeProgressRuuning(int completeScheme) {
        setProgressCache(getPageId() + "completeScheme", String.valueOf(completeScheme));
    }

    private String getPageId() {
        // Null when the option has no pageId, and the cache keys then begin with "null".
        return getOption().getVariableValue("pageId", null);
    }

    @Override
    public void afterSaveVoucher(HashMap<Long, OperationResult> operationResult) {
        List<GenerateVoucherReslutInfo> results = new ArrayList<>(operationResult.size());
        operationResult.forEach((pk, result) -> {
            // A null result, or one without saved ids, is skipped, so writeBack only gets schemes
            // with at least one saved voucher.
            if (result != null && !result.getSuccessPkIds().isEmpty()) {
                Map<DynamicObject, List<VoucherInfo>> scheme2vouchers = new HashMap<>(1);
                scheme2vouchers.put(pk2scheme.get(pk), pk2vouchers.get(pk));
                results.add(new GenerateVoucherReslutInfo(result, scheme2vouchers));
            }
        });
        // Called even when the list is empty, for example when no scheme saved.
        service.writeBack(results);
    }

    @Override
    public String getEndingProcessType() {
        return "gl_adjustexchangerate";
    }
}

/*
 * Runs voucher validation in three phases, each driven by a fixed, ordered list of validators that
 * is built once when the class loads and reused by every call. validateBill checks the voucher
 * header and stops at the first failure, writing its message to the error buffer. validateEntry
 * and validateDataSetRow run the per-entry list against one entry or data row, gather the failure
 * messages and write one formatted line to the entry buffer. validateEntries runs the summary list
 * and joins every failure into the error buffer, and each method returns the results of the
 * validators it actually ran, in list order.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.bill.BillContextInitializer;
import kd.fi.gl.voucher.validate.bill.BillValidator;
import kd.fi.gl.voucher.validate.bill.DtxVchValidator;
import kd.fi.gl.voucher.validate.bill.IVoucherValidator;
import kd.fi.gl.voucher.validate.bill.PeriodValidator;
import kd.fi.gl.voucher.validate.bill.VoucherNumberValidator;
import kd.fi.gl.voucher.validate.bill.VoucherTypeValidator;
import kd.fi.gl.voucher.validate.entry.AccountControlValidator;
import kd.fi.gl.voucher.validate.entry.AccountInitValidator;
import kd.fi.gl.voucher.validate.entry.AmountQtyValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowDesignValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowSummaryValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowValidator;
import kd.fi.gl.voucher.validate.entry.DataSetRowFilter;
import kd.fi.gl.voucher.validate.entry.DescValidator;
import kd.fi.gl.voucher.validate.entry.EntryCountValidator;
import kd.fi.gl.voucher.validate.entry.ExpireDateValidator;
import kd.fi.gl.voucher.validate.entry.FlexValueValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntriesSummaryValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntryValidator;
import kd.fi.gl.voucher.validate.entry.LocAmountTotalValidator;
import kd.fi.gl.voucher.validate.entry.OriAmountTotalValidator;
import kd.fi.gl.voucher.validate.entry.ReciEntryValidator;
import kd.fi.gl.voucher.validate.entry.ReciValidator;
import kd.fi.gl.voucher.validate.entry.VchEntriesSummarySetter;
import kd.fi.gl.voucher.validate.entry.VchEntryCollector;
import kd.fi.gl.voucher.validate.entry.VoucherTypeControlValidator;

/**
 * 凭证校验服务，该服务负责按顺序加载校验对象到内存，并执行校验
 */
public class VoucherValidateService {

    /**
     * Only static methods are offered, so no instance is created.
     */
    private VoucherValidateService(){

    }

    /**
     * List order is run order; in the header phase a validator runs only if every enabled one
     * before it succeeded. The initial capacities are only hints, since the three lists hold six,
     * ten and nine validators.
     */
    private static final List<IVoucherValidator> BILL_VALIDATORS = new ArrayList<>(5);

    /**
     * Shared by validateEntry and validateDataSetRow, which call different overloads of isEnable
     * and validate on the same instances.
     */
    private static final List<IVchEntryValidator> VCH_ENTRY_VALIDATORS = new ArrayList<>(8);

    /**
     * Unlike the header list, every enabled validator here runs even after an earlier one fails.
     */
    private static final List<IVchEntriesSummaryValidator> VCH_ENTRIES_VALIDATORS = new ArrayList<>(9);

    static {
        BILL_VALIDATORS.add(new PeriodValidator());//凭证期间校验
        BILL_VALIDATORS.add(new BillValidator());//凭证字段填写完整性校验
        BILL_VALIDATORS.add(new VoucherTypeValidator());//是否是匹配账簿的凭证类型
        BILL_VALIDATORS.add(new DtxVchValidator());
        BILL_VALIDATORS.add(new BillContextInitializer());//初始化数据到上下文
        BILL_VALIDATORS.add(new VoucherNumberValidator());//凭证号校验


        VCH_ENTRY_VALIDATORS.add(new DataSetRowFilter());//数据行过滤
        VCH_ENTRY_VALIDATORS.add(new AccountInitValidator());//科目初始化校验
        VCH_ENTRY_VALIDATORS.add(new ReciEntryValidator());//是否是有效的可核销分录校验

        VCH_ENTRY_VALIDATORS.add(new VchEntryCollector());//分录存储分类

        VCH_ENTRY_VALIDATORS.add(new DescValidator());//摘要校验
        VCH_ENTRY_VALIDATORS.add(new AccountControlValidator());//分录受控校验
        VCH_ENTRY_VALIDATORS.add(new FlexValueValidator());//辅助数据合法校验
        VCH_ENTRY_VALIDATORS.add(new ExpireDateValidator());//辅助数据过期校验
        VCH_ENTRY_VALIDATORS.add(new AmountQtyValidator());//借贷数据及数量校验
        VCH_ENTRY_VALIDATORS.add(new CashFlowValidator());//现金流类校验

        VCH_ENTRIES_VALIDATORS.add(new VchEntriesSummarySetter());//设置汇总数据
        VCH_ENTRIES_VALIDATORS.add(new EntryCountValidator());//分录条数校验
        VCH_ENTRIES_VALIDATORS.add(new LocAmountTotalValidator());//本币金额合计
        VCH_ENTRIES_VALIDATORS.add(new OriAmountTotalValidator());//原币金额合计
        VCH_ENTRIES_VALIDATORS.add(new CashFlowDesignValidator());//相关现金流量项目校验
        VCH_ENTRIES_VALIDATORS.add(new CashFlowSummaryValidator());
        VCH_ENTRIES_VALIDATORS.add(new kd.fi.gl.voucher.validate.entry.VoucherCheckValidator());
        VCH_ENTRIES_VALIDATORS.add(new ReciValidator());//是否是可核销科目校验
        VCH_ENTRIES_VALIDATORS.add(new VoucherTypeControlValidator());//凭证类型控制
    }

    public static List<ValidateResult> validateBill(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                                    VoucherContext voucherContext) {

        List<ValidateResult> resultList  = new ArrayList<>(BILL_VALIDATORS.size());

        for (IVoucherValidator validator : BILL_VALIDATORS) {
            // A disabled validator is skipped without adding a result, so resultList can be
            // shorter than the list of validators.
            if ( !validator.isEnable(vchExtDataEntityWrapper, voucherContext) ){
                continue;
            }
            ValidateResult result = validator.validate(vchExtDataEntityWrapper,voucherContext);
            resultList.add(result);
            // The failing result stays as the last element of resultList, and its message goes to
            // the voucher-level buffer rather than the entry buffer.
            if (! result.isSuccess()) {
                //表头校验失败则终止
                vchExtDataEntityWrapper.getMsgBuilder().appendErrorMsg(result.getMsg());
                break;
            }
        }
        return resultList;
    }

    /**
     * Handles one entry; the entry wrapper's seq and account number label any error line it
     * produces.
     */
    public static List<ValidateResult> validateEntry(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                                     VchEntryWrapper vchEntryWrapper,
                                                     VoucherContext voucherContext) {

        List<ValidateResult> resultList  = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());
        List<String> errList = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());
        for (IVchEntryValidator vchEntryValidator : VCH_ENTRY_VALIDATORS) {
            if (! vchEntryValidator.isEnable(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext)){
                continue;
            }
            ValidateResult result = vchEntryValidator.validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
            resultList.add(result);
            // A failure with a blank message still appears in resultList but adds no text to the
            // error line.
            if ( !result.isSuccess() && StringUtils.isNotBlank(result.getMsg()) ) {
                errList.add(result.getMsg());
            }
            // The validator decides from its own result whether to stop; that result is already
            // recorded, and the later validators in the list do not run for this entry.
            if (vchEntryValidator.cancelValidate(result)) {
                break;
            }
        }
        // All messages for one entry become a single line joined with a full-width semicolon. For
        // example, failures "A" and "B" on entry 2 with account "1001" are passed as
        // createEntryErrorMsg(2, "1001", "A；B").
        if( !errList.isEmpty()) {
            vchExtDataEntityWrapper.getMsgBuilder().appendEntryMsg(
                    VoucherValidateMsgFormatter.get().createEntryErrorMsg(vchEntryWrapper.getSeq(),
                            vchEntryWrapper.getAccNum(), String.join("；", errList.toArray(new String[]{}))));
        }
        return resultList;
    }

    public static List<ValidateResult> validateDataSetRow(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                                          VchEntryWrapper vchEntryWrapper,
                                                          VoucherRowWrapper voucherRowWrapper,
                                                          VoucherContext voucherContext) {

        List<ValidateResult> resultList  = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());
        List<String> errList = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());
        for (IVchEntryValidator vchEntryValidator : VCH_ENTRY_VALIDATORS) {
            // Calls the overloads that also receive the data row.
            if ( !vchEntryValidator.isEnable(vchExtDataEntityWrapper, vchEntryWrapper, voucherRowWrapper, voucherContext)){
                continue;
            }
            ValidateResult result = vchEntryValidator.validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherRowWrapper, voucherContext);
            resultList.add(result);
            if ( !result.isSuccess() && StringUtils.isNotBlank(result.getMsg()) ) {
                errList.add(result.getMsg());
            }
            if (vchEntryValidator.cancelValidate(result)) {
                break;
            }
        }
        if( !errList.isEmpty()) {
            // vchEntryWrapper may be null here; the row's own sequence and account number then
            // label the message. A row without an account passes an empty string, so the formatter
            // falls back to the row-only pattern.
            if ( vchEntryWrapper != null ) {
                vchExtDataEntityWrapper.getMsgBuilder().appendEntryMsg(
                        VoucherValidateMsgFormatter.get().createEntryErrorMsg(vchEntryWrapper.getSeq(),
                                vchEntryWrapper.getAccNum(), String.join("；", errList.toArray(new String[]{}))));
            } else {//无分录包装时使用数据行的行号和科目
                vchExtDataEntityWrapper.getMsgBuilder().appendEntryMsg(
                        VoucherValidateMsgFormatter.get().createEntryErrorMsg(voucherRowWrapper.getSeq(),
                                voucherRowWrapper.getAccount() == null ? "" : voucherRowWrapper.getAccount().getNumber(),
                                String.join("；", errList.toArray(new String[]{}))));
            }
        }
        return resultList;
    }

    public static List<ValidateResult> validateEntries(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                                       VoucherContext voucherContext) {

        List<ValidateResult> resultList  = new ArrayList<>(VCH_ENTRIES_VALIDATORS.size());
        List<String> errList = new ArrayList<>(VCH_ENTRIES_VALIDATORS.size());

        for (IVchEntriesSummaryValidator validator : VCH_ENTRIES_VALIDATORS) {
            if ( !validator.isEnable(vchExtDataEntityWrapper, voucherContext) )  {
                continue;
            }
            ValidateResult result = validator.validate(vchExtDataEntityWrapper, voucherContext);
            resultList.add(result);
            // Every failing result's message is collected, blank or not, whereas the entry phases
            // skip blank messages.
            if (!result.isSuccess()) {
                errList.add(result.getMsg());
            }
        }
        if ( !errList.isEmpty()) {
            // Summary failures are joined into one string and written to the voucher-level buffer,
            // not the entry buffer.
            vchExtDataEntityWrapper.getMsgBuilder().appendErrorMsg(String.join("；", errList.toArray(new String[]{})));
        }
        return resultList;
    }

}

/*
 * Validates a profit-and-loss transfer scheme before a voucher is generated from it. check first
 * runs the parent check and then asks ValidateUtils whether the scheme's accounts can be used. If
 * that step returns any messages, they are returned at once. Only when there are none does
 * GenVchUtil test the voucher against the book and the parent's specified period. The result is an
 * array of message strings, which is empty when both steps pass.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocessing.util.GenVchUtil;
import kd.fi.gl.util.ValidateUtils;

/**
 * @description 结转损益凭证校验
 */
public class TransPLProgramsGenVchValidator extends FinalProcessingGenVchValidator {

    public TransPLProgramsGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        return null;
    }

    @Override
    public String[] check(DynamicObject db, AccountBookInfo accountBookInfo) {
        super.check(db, accountBookInfo);
        List<String> list = new ArrayList<>();
        // Account problems stop the check here, so the voucher test below runs only when this list
        // is empty.
        List<String> acctAvailableInfo = checkIfAcctIsAvailable(db);
        if (!acctAvailableInfo.isEmpty()) {
            list.addAll(acctAvailableInfo);
            return list.toArray(new String[0]);
        }
        // specifiedPeriodId is inherited from the parent class. An empty message from GenVchUtil
        // counts as a pass and adds nothing to the list.
        String errMessage = GenVchUtil.checkVoucherIsOK(db, accountBookInfo, Long.valueOf(super.specifiedPeriodId));
        if (!StringUtils.isEmpty(errMessage)) {
            list.add(errMessage);
        }

        return list.toArray(new String[0]);
    }

    /**
     * Each tuple pairs an account object with its localized display label for the messages. When
     * isdesacct is true, both labelled tuples are checked; otherwise only the year-profit one is.
     */
    private List<String> checkIfAcctIsAvailable(DynamicObject scheme) {
        Tuple<DynamicObject,String> yearProfitAcct=Tuple.create(scheme.getDynamicObject("yearprofitacct"), ResManager.loadKDString("本年利润科目","TransPLProgramsGenVchValidator_0",
                "fi-gl-opplugin", new Object[0]));
        Tuple<DynamicObject,String> transAcct=Tuple.create(scheme.getDynamicObject("yearprofitacct"), ResManager.loadKDString("结转科目","TransPLProgramsGenVchValidator_1",
                "fi-gl-opplugin", new Object[0]));
        boolean isdesacct = scheme.getBoolean("isdesacct");
        if (isdesacct) {
            return ValidateUtils.validateAcctAvailable(Stream.of(yearProfitAcct,transAcct));
        }
        return ValidateUtils.validateAcctAvailable(Stream.of(yearProfitAcct));
    }

}

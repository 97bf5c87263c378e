/*
 * Formats one entry's validation error with its row number and, when known, its account number,
 * through a single shared instance.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class VoucherValidateMsgFormatter {

    private VoucherValidateMsgFormatter() {

    }

    private static final VoucherValidateMsgFormatter INSTANCE = new VoucherValidateMsgFormatter();

    public static VoucherValidateMsgFormatter get(){
        return INSTANCE;
    }

    /**
     * A sequence of zero or less returns errorMsg unchanged, and a blank account selects the
     * row-only pattern. So seq 3, account "1001" and message "x" fill the second pattern with 3,
     * 1001 and x.
     */
    public String createEntryErrorMsg(int entrySeq, String accNumCache, String errorMsg) {
        if(entrySeq<=0){
            return errorMsg;
        }
        boolean blankAccountNumber = StringUtils.isBlank(accNumCache);

        if ( blankAccountNumber ) {
            return String.format(
                    ResManager.loadKDString("第%d行：%s", "VoucherValidatorMsgCreator_0", "fi-gl-opplugin"),
                    entrySeq, errorMsg);
        } else {
            return String.format(
                    ResManager.loadKDString("第%1$s行，科目 %2$s：%3$s。", "VoucherValidatorMsgCreator_1", "fi-gl-opplugin"),
                    entrySeq, accNumCache, errorMsg);

        }
    }
}

/*
 * Holds two length-capped message buffers for voucher validation: one for voucher-level errors and
 * one for per-entry errors, which callers can fold together.
 */
package kd.fi.gl.voucher.validate;

import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.MsgBuilder;

public class VoucherValidateMsgBuilder {

    private final MsgBuilder errorMsgBuilder;
    private final MsgBuilder entryMsgBuilder;

    public VoucherValidateMsgBuilder() {
        // The cap comes from a system property and defaults to 10000; a non-integer value makes
        // parseInt throw.
        int maxMsgLength = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.voucher.validate.msglength", "10000"));
        this.errorMsgBuilder = new MsgBuilder(maxMsgLength);
        this.entryMsgBuilder = new MsgBuilder(maxMsgLength);
    }

    public void appendErrorMsg(String msg) {
        this.errorMsgBuilder.appendMsg(msg);
    }

    public void appendEntryMsg(String msg) {
        this.entryMsgBuilder.appendMsg(msg);
    }

    //合并分录错误信息到总错误信息
    public void mergeEntryToError() {
        // The entry buffer is not cleared here, so merging twice before clear appends the same
        // entry text again.
        this.errorMsgBuilder.appendMsg(this.entryMsgBuilder.getBuilder().toString());
    }

    //清空错误信息
    public void clear() {
        this.errorMsgBuilder.clear();
        this.entryMsgBuilder.clear();
    }

    //获取总的错误信息
    public StringBuilder getErrorMsg() {
        return this.errorMsgBuilder.getBuilder();
    }

    //获取分录错误信息
    public StringBuilder getEntryMsg() {
        return this.entryMsgBuilder.getBuilder();
    }
}

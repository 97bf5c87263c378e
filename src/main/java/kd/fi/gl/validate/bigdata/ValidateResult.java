/*
 * Mutable outcome of one check, starting as a success at Info level with an empty message.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResult {
    public String msg;
    public ErrorLevel errorLevel;
    public boolean success;

    public static ValidateResult create() {
        ValidateResult vchValidateResult = new ValidateResult();
        vchValidateResult.setSuccess(Boolean.TRUE);
        vchValidateResult.setMsg("");
        vchValidateResult.setErrorLevel(ErrorLevel.Info);
        return vchValidateResult;
    }

    private ValidateResult() {
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Turns the result into an Error-level failure in one call and returns it, so it can be
     * chained after create.
     */
    public ValidateResult setErrorMsg(String msg) {
        setMsg(msg);
        setErrorLevel(ErrorLevel.Error);
        setSuccess(false);
        return this;
    }
}

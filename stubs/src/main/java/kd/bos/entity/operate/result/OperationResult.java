// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : " message=" + message) + " ids=" + successPkIds;
    }
}

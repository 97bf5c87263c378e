// Stand-in for the host platform's kd.bos.entity.validate.ValidateResultCollection.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();
    private final HashSet<Integer> errorIndexes = new HashSet<>();

    /** The results that hold messages. */
    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> list = new ArrayList<>();
        for (ValidateResult r : results) {
            if (!r.getAllErrorInfo().isEmpty()) {
                list.add(r);
            }
        }
        return list;
    }

    public HashSet<Integer> getErrorDataIndexs() {
        return errorIndexes;
    }

    /** Takes a validator's result in, noting which entities it blocked. */
    public void addResult(ValidateResult r) {
        results.add(r);
        for (OperateErrorInfo e : r.getAllErrorInfo()) {
            if (e.getLevel().blocks() && e instanceof ValidationErrorInfo) {
                errorIndexes.add(((ValidationErrorInfo) e).getDataEntityIndex());
            }
        }
    }
}

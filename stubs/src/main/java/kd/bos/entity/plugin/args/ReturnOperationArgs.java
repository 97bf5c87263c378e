// Stand-in for the host platform's kd.bos.entity.plugin.args.ReturnOperationArgs.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {
    private final OperationResult result;

    public ReturnOperationArgs(OperationResult result) {
        this.result = result;
    }

    public OperationResult getOperationResult() {
        return result;
    }
}

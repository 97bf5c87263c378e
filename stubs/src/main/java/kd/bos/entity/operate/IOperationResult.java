// Stand-in for the host platform's kd.bos.entity.operate.IOperationResult.
package kd.bos.entity.operate;

public interface IOperationResult {
    boolean isSuccess();
}

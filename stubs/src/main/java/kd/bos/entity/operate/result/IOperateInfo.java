// Stand-in for the host platform's kd.bos.entity.operate.result.IOperateInfo.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}

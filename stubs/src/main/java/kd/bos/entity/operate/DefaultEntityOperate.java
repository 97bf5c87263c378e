// Stand-in for the host platform's kd.bos.entity.operate.DefaultEntityOperate: the operation class that runs
// the custom service named for it in the metadata.
package kd.bos.entity.operate;

public class DefaultEntityOperate {
}

// Stand-in for the host platform's kd.bos.kdtx.common.Param.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}

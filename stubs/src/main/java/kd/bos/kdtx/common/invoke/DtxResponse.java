// Stand-in for the host platform's kd.bos.kdtx.common.invoke.DtxResponse.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}

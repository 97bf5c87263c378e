// Stand-in for the host platform's kd.bos.kdtx.sdk.check.TxCheckUtil.
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.host.Dtx;

public class TxCheckUtil {

    /** The given business ids that a service still queued on an open session is about. */
    public static List<String> loadUnfinishedTx(String bizType, List<String> businessIds) {
        Set<String> queued = Dtx.queuedBusinessIds();
        return businessIds.stream().filter(queued::contains).collect(Collectors.toList());
    }
}

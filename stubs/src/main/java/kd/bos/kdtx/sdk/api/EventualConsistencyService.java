// Stand-in for the host platform's kd.bos.kdtx.sdk.api.EventualConsistencyService.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    /** Runs the registered service with its parameter; lastReturn is null in the stand-in. */
    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}

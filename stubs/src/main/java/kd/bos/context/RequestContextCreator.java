// Stand-in for the host platform's kd.bos.context.RequestContextCreator.
package kd.bos.context;

public class RequestContextCreator {

    /** A copy of the current context for a worker thread (which makes it current with RequestContext.set). */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}

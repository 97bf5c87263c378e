// Stand-in for the host platform's kd.bos.context.RequestContext: the current user and org, set by the console.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private long userId = 1L;
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId;
    private String client;
    private String loginIP;

    /** The context of this thread, or the one the console set for the process. */
    public static RequestContext get() {
        RequestContext ctx = current.get();
        return ctx == null ? global : ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Makes a context current on this thread (a worker thread takes its caller's context). */
    public static void set(RequestContext ctx) {
        current.set(ctx);
    }

    /** Sets the context of the whole process: the console's "context" command. */
    public static void setGlobal(RequestContext ctx) {
        global = ctx;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.traceId = traceId;
        c.client = client;
        c.loginIP = loginIP;
        return c;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}

// Stand-in for the host platform: who is calling (user, org, tenant, account), per thread.
package kd.bos.context;

/**
 * The request context of the current thread. A thread that was given none sees a default one;
 * worker threads do not inherit it and take a copy through {@link #copyAndSet(RequestContext)}.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;

    private long orgId = 1L;

    private String tenantId = "tenant";

    private String accountId = "account";

    /** The current thread's context; a default one when none was set. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Sets the current thread's context; null clears it. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Sets a copy of the given context on the current thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx == null ? new RequestContext() : ctx.copy();
        CURRENT.set(copy);
        return copy;
    }

    private RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.currUserId = currUserId;
        copy.orgId = orgId;
        copy.tenantId = tenantId;
        copy.accountId = accountId;
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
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

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}

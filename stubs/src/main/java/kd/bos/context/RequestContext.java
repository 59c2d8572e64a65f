// Stand-in for the host platform's request context: the current user, tenant, account, language and trace id, per thread.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * One context per thread. A thread started from another one (a pool thread, say) starts
     * with its parent's context until something sets its own.
     */
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private long currUserId;
    private String tenantId = "";
    private String accountId = "";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private Lang lang = Lang.zh_CN;

    public RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context == null ? new RequestContext() : context);
    }

    /** Sets a copy of the given context as the current thread's context and returns the copy. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        if (context != null) {
            copy.currUserId = context.currUserId;
            copy.tenantId = context.tenantId;
            copy.accountId = context.accountId;
            copy.traceId = context.traceId;
            copy.lang = context.lang;
        }
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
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

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}

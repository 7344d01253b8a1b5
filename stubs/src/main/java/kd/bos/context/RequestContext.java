/* Stand-in for the form platform: the signed-in user's request context, read from settings. */
package kd.bos.context;

import kd.bos.host.Settings;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    /**
     * One context object is shared by every thread and caller, unlike the platform, which keeps a
     * separate context for each request thread.
     */
    public static RequestContext get() {
        return CONTEXT;
    }

    public String getAccountId() {
        return Settings.get("kd.account.id", "100001");
    }

    public String getTenantId() {
        return Settings.get("kd.tenant.id", "tenant");
    }

    public String getTenantCode() {
        return getTenantId();
    }

    public String getUserId() {
        return Settings.get("kd.user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getGlobalSessionId() {
        return Settings.get("kd.session.id", "session-1");
    }

    public String getLoginIP() {
        return Settings.get("kd.login.ip", "localhost");
    }

    public String getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl() + "/";
    }
}

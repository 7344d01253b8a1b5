/*
 * Hands out the open platform's signing service, and tells whether security details of requests
 * are logged (tenant property "openapi.security.log" set to true).
 */
package kd.bos.openapi.base.security.api.impl;

import kd.bos.context.RequestContext;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.session.SystemPropertyUtils;

public final class ApiSecurityFactory {

    private static final ApiSecurityService SERVICE = new ApiSecurityService() {
    };

    private ApiSecurityFactory() {
    }

    public static ApiSecurityService getApiSecurityService() {
        return SERVICE;
    }

    public static boolean isSecurityLogOpen() {
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("openapi.security.log",
                RequestContext.get().getTenantId()));
    }
}

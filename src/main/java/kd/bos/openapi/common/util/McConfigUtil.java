/*
 * Reads configuration properties of the current tenant.
 */
package kd.bos.openapi.common.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public class McConfigUtil {
    private McConfigUtil() {
    }

    /** The tenant's property, or defaultValue when it is not set. */
    public static String getPropertyByCurrTenant(String key, String defaultValue) {
        String value = SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
        return value == null ? defaultValue : value;
    }
}

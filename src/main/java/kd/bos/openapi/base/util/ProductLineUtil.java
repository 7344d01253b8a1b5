/*
 * Tells which product line this installation belongs to, from the tenant's "productline" system
 * property.
 */
package kd.bos.openapi.base.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public final class ProductLineUtil {

    private ProductLineUtil() {
    }

    public static boolean isXingKongProductLine() {
        String line = SystemPropertyUtils.getProptyByTenant("productline", RequestContext.get().getTenantId());
        return "xingkong".equalsIgnoreCase(line);
    }
}

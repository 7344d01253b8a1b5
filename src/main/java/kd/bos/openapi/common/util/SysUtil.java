/*
 * Facts about the running environment.
 */
package kd.bos.openapi.common.util;

public class SysUtil {
    /** Tenant property naming the environment; "prod" marks a production environment. */
    private static final String ENV_TYPE = "env.type";

    private SysUtil() {
    }

    public static boolean isProdEnv() {
        return "prod".equalsIgnoreCase(McConfigUtil.getPropertyByCurrTenant(ENV_TYPE, "dev"));
    }
}

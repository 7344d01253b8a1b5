/*
 * Decides whether MCP import is allowed for development: never in production, always in the
 * standard development environment, and elsewhere only when the tenant setting enable_mcp_dev is
 * exactly "true" (default "false").
 */
package kd.bos.openapi.form.plugin.mcp;

import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.SysUtil;

public class McpDevUtil {
    private McpDevUtil() {
        
    }
    /**
     * MCP导入开发环境开关控制
     */
    public static boolean isMcpDevAllowed() {
        if(SysUtil.isProdEnv()) {
            return false;
        }
        if(RestApiUtil.isStandardDevEnv()) {
            return true;
        }
        return "true".equals(McConfigUtil.getPropertyByCurrTenant("enable_mcp_dev", "false"));
    }
}

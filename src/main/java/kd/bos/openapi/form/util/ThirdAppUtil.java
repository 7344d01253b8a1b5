/*
 * Reads the is_view_sys_thirdapp system parameter as a string, with false passed as the default.
 */
package kd.bos.openapi.form.util;

import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class ThirdAppUtil {

    /**
     * Whether system third-party apps are visible.
     * @return "true" or "false"
     */
    public static String getVisibleSysThirdApp() {
        return OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_view_sys_thirdapp","false");
    }
}

/*
 * Gives the open platform's services. The system parameters are the open app's parameters under
 * the root organisation and the open platform's account book.
 */
package kd.bos.openapi.common.spi;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OpenApiDataServiceFactory {
    private static final String OPEN_APP_ID = "W3NF+MX967M";
    private static final String VIEW_TYPE = "15";

    private OpenApiDataServiceFactory() {
    }

    public static OpenApiDataService getOpenApiDataService() {
        return (key, defaultValue) -> {
            AppParam appParam = new AppParam(OPEN_APP_ID, VIEW_TYPE, ParameterOrgUtils.getParamRootOrgId(),
                    ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
            Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            Object value = params == null ? null : params.get(key);
            return value == null ? defaultValue : value.toString();
        };
    }

    /** Billing is on when the system parameter open_bill_enable is "true". */
    public static OpenApiBillService getOpenApiBillService() {
        return () -> "true".equals(getOpenApiDataService().getSysParameter("open_bill_enable", "false"));
    }
}

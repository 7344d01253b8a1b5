/*
 * Calls a named service of the open platform by method name, as a remote dispatch would: the
 * service is looked up by name, then its public method with that name and argument count runs.
 */
package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class DispatchApiServiceHelper {
    private static final Map<String, Object> SERVICES =
            Collections.<String, Object>singletonMap("ThirdAppService", new ThirdAppService());

    private DispatchApiServiceHelper() {
    }

    /** Runs serviceName.methodName(params) of the given cloud/app and returns its result. */
    public static Object invokeApiService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, "service not found: " + serviceName);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause
                            : new OpenApiException(ApiErrorCode.ERROR, String.valueOf(cause.getMessage()), cause);
                } catch (IllegalAccessException e) {
                    throw new OpenApiException(ApiErrorCode.ERROR, e.getMessage(), e);
                }
            }
        }
        throw new OpenApiException(ApiErrorCode.Data_NotFound, "method not found: " + serviceName + "." + methodName);
    }
}

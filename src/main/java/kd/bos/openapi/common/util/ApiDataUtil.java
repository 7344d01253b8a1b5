/*
 * Builds the resource ids under which the flow-limit rules of third-party apps and APIs are
 * registered; each id is scoped to the account.
 */
package kd.bos.openapi.common.util;

public class ApiDataUtil {
    private static final String ANONYMOUS = "anonymous";

    private ApiDataUtil() {
    }

    /** Resource id of a third-party app. */
    public static String getResLimitResId(String accountId, String thirdAppId) {
        return "openapi_thirdapp_" + accountId + "_" + thirdAppId;
    }

    /** Resource id of a v2 API. */
    public static String getApiResLimitResId(String accountId, String apiId) {
        return "openapi_api_" + accountId + "_" + apiId;
    }

    /** Resource id of a REST (v3) API. */
    public static String getRestApiResLimitResId(String accountId, String restApiId) {
        return "openapi_restapi_" + accountId + "_" + restApiId;
    }

    /** Resource id of the anonymous (guest) app. */
    public static String getAnonymousThirdAppId(String accountId) {
        return getResLimitResId(accountId, ANONYMOUS);
    }
}

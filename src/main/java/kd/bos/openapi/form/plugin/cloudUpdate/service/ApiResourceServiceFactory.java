/*
 * Gives the client of the resource cloud's API service. Each call posts the request as JSON to
 * the cloud (address from the openapi.resourcecloud.url setting), signed by OpenApiDigestAuthUtil
 * with this environment's resource client keys, and returns the reply's data.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.util.OpenApiDigestAuthUtil;

public class ApiResourceServiceFactory {
    /** Paths of the resource cloud's API service, under its address. */
    private static final String PATH_FIND_API_BY_PAGE = "/openapi/resource/findApiByPage";
    private static final String PATH_FIND_API = "/openapi/resource/findApi";

    private static final ApiResourceClientService CLIENT = new ApiResourceClientService();

    private ApiResourceServiceFactory() {
    }

    public static ApiResourceClientService getApiResourceClientService() {
        return CLIENT;
    }

    public static class ApiResourceClientService {
        /** One page of the cloud's API list that matches the query. */
        public ApiResourceQueryResultDto findApiByPage(ApiResourceQueryDto query) {
            return post(PATH_FIND_API_BY_PAGE, query, ApiResourceQueryResultDto.class);
        }

        /** Full definitions (.dts text) of the APIs named in the request. */
        public ApiInfoResultDto findApi(ApiInfoDto query) {
            return post(PATH_FIND_API, query, ApiInfoResultDto.class);
        }

        private <T> T post(String path, Object body, Class<T> clazz) {
            String base = System.getProperty("openapi.resourcecloud.url");
            if (base == null || base.trim().isEmpty()) {
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, ResManager.loadKDString(
                        "未配置资源云地址。", "ApiResourceServiceFactory_0", "bos-open-formplugin"));
            }
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            CustomApiResult<T> result = OpenApiDigestAuthUtil.sendDigestApiRequest(base + path, clazz,
                    JSON.toJSONString(body));
            return result == null ? null : result.getData();
        }
    }
}

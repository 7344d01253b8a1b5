/*
 * Finds v2 APIs for the editors: the API list row gives the kind, and the record is read from the
 * entity of that kind through the platform's data cache.
 */
package kd.bos.openapi.base.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OpenApiDataUtil {

    private OpenApiDataUtil() {
    }

    /** The API with that id, or null when there is none. */
    public static ApiModel getApiModelFromCache(long apiId) {
        DynamicObject row = QueryServiceHelper.queryOne("openapi_apilist", "apiservicetype",
                new QFilter[]{new QFilter("id", "=", apiId)});
        if (row == null) {
            return null;
        }
        ApiServiceType type = ApiServiceType.get(row.getInt("apiservicetype"));
        if (type == null) {
            return null;
        }
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(type.getEntityName(),
                new QFilter[]{new QFilter("id", "=", apiId)});
        return api == null ? null : new ApiModel(api, type);
    }
}

/*
 * A v2 API as the runtime sees it: its stored record (in the entity of its kind) and the values
 * read from it.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.common.constant.ApiServiceType;

public class ApiModel {
    private final DynamicObject api;
    private final ApiServiceType apiServiceType;

    public ApiModel(DynamicObject api, ApiServiceType apiServiceType) {
        this.api = api;
        this.apiServiceType = apiServiceType;
    }

    public DynamicObject getApi() {
        return api;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public String getNumber() {
        return api.getString("number");
    }

    /** The number of the business object the API works on, or null. */
    public String getBizObject() {
        if (!has("bizobject")) {
            return null;
        }
        DynamicObject bizObject = api.getDynamicObject("bizobject");
        if (bizObject != null) {
            return bizObject.getString("number");
        }
        return has("bizobject_id") ? api.getString("bizobject_id") : null;
    }

    /** The save options as JSON text (saveoperation). */
    public String getSaveParam() {
        return has("saveoperation") ? api.getString("saveoperation") : null;
    }

    public boolean isStandardApi() {
        return IsvExtUtil.isStandardApi(has("isvid") ? api.getString("isvid") : null);
    }

    private boolean has(String property) {
        return api.getDataEntityType().getProperties().containsKey(property);
    }
}

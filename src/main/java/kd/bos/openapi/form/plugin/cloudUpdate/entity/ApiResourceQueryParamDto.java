/*
 * Conditions of a resource cloud API list query: the caller's ISV, cloud, app, business object
 * or custom group numbers, or a list of cloud API ids, and the API version ("3" for REST APIs).
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.ArrayList;
import java.util.List;

public class ApiResourceQueryParamDto {
    private String isvid;
    private String cloudCode;
    private String appCode;
    private String objCode;
    private String customsortCode;
    private List<Long> apiIdList;
    private String version;

    public String getIsvid() {
        return isvid;
    }

    public void setIsvid(String isvid) {
        this.isvid = isvid;
    }

    public String getCloudCode() {
        return cloudCode;
    }

    public void setCloudCode(String cloudCode) {
        this.cloudCode = cloudCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getCustomsortCode() {
        return customsortCode;
    }

    public void setCustomsortCode(String customsortCode) {
        this.customsortCode = customsortCode;
    }

    public List<Long> getApiIdList() {
        return apiIdList;
    }

    public void setApiIdList(List<Long> apiIdList) {
        // ids read back from JSON text may hold Integers: keep them all as Longs
        this.apiIdList = apiIdList == null ? null : new ArrayList<>();
        for (Object id : apiIdList == null ? new ArrayList<>() : apiIdList) {
            this.apiIdList.add(((Number) id).longValue());
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

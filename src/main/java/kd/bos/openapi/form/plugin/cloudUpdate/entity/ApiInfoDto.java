/*
 * Request to the resource cloud for the full definitions of some APIs (by cloud id), in the
 * given API version ("3" for REST APIs; empty for v2 APIs).
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.List;

public class ApiInfoDto {
    private List<Long> apiIdList;
    private String version;

    public List<Long> getApiIdList() {
        return apiIdList;
    }

    public void setApiIdList(List<Long> apiIdList) {
        this.apiIdList = apiIdList;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

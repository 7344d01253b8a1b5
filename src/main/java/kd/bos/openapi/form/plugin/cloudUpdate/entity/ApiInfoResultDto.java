/*
 * The resource cloud's answer to ApiInfoDto: the requested APIs as .dts text, one entry per
 * export (records joined by line breaks).
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.List;

public class ApiInfoResultDto {
    private List<String> apiDataList;

    public List<String> getApiDataList() {
        return apiDataList;
    }

    public void setApiDataList(List<String> apiDataList) {
        this.apiDataList = apiDataList;
    }
}

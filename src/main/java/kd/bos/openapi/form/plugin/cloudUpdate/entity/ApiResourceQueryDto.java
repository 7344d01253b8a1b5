/*
 * One page request for the resource cloud's API list: the conditions, the page number (from 1)
 * and the page size.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

public class ApiResourceQueryDto {
    private ApiResourceQueryParamDto data;
    private Integer pageNo;
    private Integer pageSize;

    public ApiResourceQueryParamDto getData() {
        return data;
    }

    public void setData(ApiResourceQueryParamDto data) {
        this.data = data;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}

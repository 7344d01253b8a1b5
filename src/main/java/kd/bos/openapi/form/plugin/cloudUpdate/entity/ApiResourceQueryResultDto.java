/*
 * One page of the resource cloud's API list: the total number of matches and the APIs of the
 * page, each with the fields that the cloud-update list shows.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ApiResourceQueryResultDto {
    /**
     * Counts the matches over all pages, not the APIs in apiList: with 45 matches and a page size
     * of 20, the third page holds 5 APIs while totalCount stays 45.
     */
    private Long totalCount;
    /**
     * Starts as an empty list, so a result whose list is never set reads as an empty page;
     * setApiList replaces it with whatever it is given, null included.
     */
    private List<Api> apiList = new ArrayList<>();

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the held list itself, so a caller's changes to it change this result.
     */
    public List<Api> getApiList() {
        return apiList;
    }

    public void setApiList(List<Api> apiList) {
        this.apiList = apiList;
    }

    /** One API of the cloud; httpmethod and apiservicetype are the stored codes. */
    public static class Api {
        /**
         * The API's id in the resource cloud, the kind of id that ApiInfoDto's apiIdList carries
         * when the full definitions are fetched.
         */
        private Long apiId;
        private String number;
        private String name;
        /**
         * The name in several languages, held as a map rather than as text; the getter returns
         * that same map.
         */
        private Map<String, Object> nameML;
        private String appName;
        private String objName;
        private String httpmethod;
        private String urlformat;
        private String cosmicver;
        private String apiservicetype;
        private String isvid;
        /**
         * Kept as a Date object, and the getter returns that same object, so changing it changes
         * this API's value.
         */
        private Date stdmodifytime;

        public Long getApiId() {
            return apiId;
        }

        public void setApiId(Long apiId) {
            this.apiId = apiId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, Object> getNameML() {
            return nameML;
        }

        public void setNameML(Map<String, Object> nameML) {
            this.nameML = nameML;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getObjName() {
            return objName;
        }

        public void setObjName(String objName) {
            this.objName = objName;
        }

        public String getHttpmethod() {
            return httpmethod;
        }

        public void setHttpmethod(String httpmethod) {
            this.httpmethod = httpmethod;
        }

        public String getUrlformat() {
            return urlformat;
        }

        public void setUrlformat(String urlformat) {
            this.urlformat = urlformat;
        }

        public String getCosmicver() {
            return cosmicver;
        }

        public void setCosmicver(String cosmicver) {
            this.cosmicver = cosmicver;
        }

        public String getApiservicetype() {
            return apiservicetype;
        }

        public void setApiservicetype(String apiservicetype) {
            this.apiservicetype = apiservicetype;
        }

        public String getIsvid() {
            return isvid;
        }

        public void setIsvid(String isvid) {
            this.isvid = isvid;
        }

        public Date getStdmodifytime() {
            return stdmodifytime;
        }

        public void setStdmodifytime(Date stdmodifytime) {
            this.stdmodifytime = stdmodifytime;
        }
    }
}

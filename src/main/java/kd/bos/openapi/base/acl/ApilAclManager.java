/*
 * The runtime's cache of API access rules: the ACL model of an API, keyed by its URL format, and
 * the ACL info of an API, keyed by its id. Editors drop the entries after a change so the rules
 * are read again.
 */
package kd.bos.openapi.base.acl;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.openapi.base.util.DistributeCacheUtil;

public final class ApilAclManager {

    private static final String ACL_MODEL_REGION = "openapi_acl_model";
    private static final String ACL_INFO_REGION = "openapi_acl_info";

    private ApilAclManager() {
    }

    public static void removeApiAclModel(String urlFormat) {
        if (urlFormat != null) {
            DistributeCacheUtil.removeCacheByKey(ACL_MODEL_REGION, urlFormat);
        }
    }

    public static void removeApiAclInfoModel(ListSelectedRowCollection rows) {
        if (rows == null) {
            return;
        }
        for (ListSelectedRow row : rows) {
            DistributeCacheUtil.removeCacheByKey(ACL_INFO_REGION, String.valueOf(row.getPrimaryKeyValue()));
        }
    }
}

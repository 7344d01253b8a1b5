/*
 * Imports v2 API resources from .dts text: an uploaded file, or the lines that the resource cloud
 * sends (one record a line: JSON header with the entity name, "@ISC@", the record JSON). The
 * IMPORT_MODE of externInfo decides whether an existing resource is kept or overwritten. The
 * cached access model of each imported API is dropped, so its new definition is used at once.
 */
package kd.bos.openapi.form.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImportUtil {
    private static final String API_ENTITY = "openapi_apilist";

    private ImportUtil() {
    }

    public static List<OpenImportResponse> importDts(InputStream input, Map<String, Object> externInfo) throws IOException {
        return afterImport(DtsUtil.INSTANCE.doImport(input, externInfo));
    }

    public static List<OpenImportResponse> importDtsFromCloud(List<String> jsonList, Map<String, Object> externInfo) {
        return afterImport(DtsUtil.INSTANCE.doImport(jsonList, externInfo));
    }

    private static List<OpenImportResponse> afterImport(List<OpenImportResponse> responses) {
        for (OpenImportResponse response : responses) {
            if (response.getStatus() == ImportStatus.SUCCESS && API_ENTITY.equals(response.getEntityName())
                    && response.getNumber() != null) {
                for (DynamicObject api : QueryServiceHelper.query(API_ENTITY, "urlformat",
                        new QFilter[]{new QFilter("number", "=", response.getNumber())})) {
                    ApilAclManager.removeApiAclModel(api.getString("urlformat"));
                }
            }
        }
        return responses;
    }
}

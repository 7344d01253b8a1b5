/*
 * Imports .dts lines of REST APIs (and the resources they refer to): each record is saved under
 * its id, or left alone when it exists and externInfo's IMPORT_MODE is IGNORED.
 */
package kd.bos.open.v3.core.dts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.dts.ImportMode;

public class RestApiImport {
    public static List<RestApiImportResponse> doImport(List<String> lines, Map<String, Object> externInfo) {
        ImportMode mode = DtsUtil.importMode(externInfo);
        List<RestApiImportResponse> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            if (line != null && !line.trim().isEmpty()) {
                result.add(importLine(line, mode, null));
            }
        }
        return result;
    }

    /** One line; ref (when not null) says whether it is a referenced resource. Never throws. */
    public static RestApiImportResponse importLine(String line, ImportMode mode, Boolean ref) {
        return new RestApiImportResponse(DtsUtil.INSTANCE.importLine(line, mode, ref));
    }
}

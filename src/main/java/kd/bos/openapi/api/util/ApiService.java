/*
 * The entity operations that an operation API can run, named by operation key in upper case,
 * with a sample of the data part of the operation's reply (for the API documentation).
 */
package kd.bos.openapi.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ApiService {
    SAVE(false),
    DELETE(true),
    SUBMIT(true),
    UNSUBMIT(true),
    AUDIT(true),
    UNAUDIT(true),
    ENABLE(true),
    DISABLE(true),
    APPENDENTRYROWS(false),
    DELETEENTRYROWS(false);

    /** Whether the operation picks its rows by a filter (reported back in the reply). */
    private final boolean byFilter;

    ApiService(boolean byFilter) {
        this.byFilter = byFilter;
    }

    /** A fresh sample of the reply data: counts, per-row results and, for filter operations, the filter. */
    public Object getResultType() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("failCount", "0");
        if (byFilter) {
            data.put("filter", "");
        }
        data.put("result", new ArrayList<>());
        data.put("successCount", "0");
        data.put("totalCount", "0");
        return data;
    }
}

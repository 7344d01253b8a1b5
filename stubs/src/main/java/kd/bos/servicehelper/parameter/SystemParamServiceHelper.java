/*
 * Stand-in for the form platform: application parameters, kept as JSON in the store's table
 * t_host_appparam by application, view type, org and account book.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** A copy of the stored parameters (empty when none). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        List<Map<String, Object>> rows = Store.rows("SELECT fvalue FROM t_host_appparam WHERE fkey = ?",
                key(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId()));
        Map<String, Object> map = new HashMap<>();
        if (!rows.isEmpty()) {
            map.putAll(JSON.parseObject(String.valueOf(rows.get(0).get("fvalue")), Map.class));
        }
        return map;
    }

    public static void saveAppParameter(String viewType, Long orgId, Long actBookId, String appId, Map<String, Object> params) {
        String key = key(appId, viewType, orgId, actBookId);
        Store.execute("DELETE FROM t_host_appparam WHERE fkey = ?", key);
        Store.execute("INSERT INTO t_host_appparam (fkey, fvalue) VALUES (?, ?)", key, JSON.toJSONString(params));
    }

    private static String key(String appId, String viewType, Long orgId, Long actBookId) {
        return appId + "|" + viewType + "|" + orgId + "|" + actBookId;
    }
}

/*
 * Reads and writes the open API's own settings, kept as (type, key, value) rows of
 * openapi_common_config.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CommonConfigUtil {

    private static final String ENTITY = "openapi_common_config";

    private CommonConfigUtil() {
    }

    private static QFilter[] filters(int type, String key) {
        return QFilterUtil.builder("type", "=", type).put("common_key", "=", key).build();
    }

    /** The stored value, or null when none is stored. */
    public static String getValue(int type, String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "common_value", filters(type, key));
        return row == null ? null : row.getString("common_value");
    }

    /** Updates the row of that type and key, or adds one. */
    public static void setValue(int type, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "type,common_key,common_value", filters(type, key));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("type", type);
            row.set("common_key", key);
        }
        row.set("common_value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}

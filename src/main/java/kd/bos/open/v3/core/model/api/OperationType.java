/*
 * The kinds of REST API, by the type value stored on the API (open_rest_api.type).
 */
package kd.bos.open.v3.core.model.api;

import kd.bos.dataentity.resource.ResManager;

public enum OperationType {
    ENTITY_ACTION("entity_action", "实体操作", "OperationType_0"),
    UDF_SCRIPT("udf_script", "自定义脚本", "OperationType_1"),
    V2_CUSTOM_JAVA("v2_custom_java", "V2自定义插件", "OperationType_2"),
    V2_CUSTOM_SCRIPT("v2_custom_script", "V2自定义脚本", "OperationType_3");

    private final String type;
    private final String name;
    private final String resId;

    OperationType(String type, String name, String resId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
    }

    public String getType() {
        return type;
    }

    /** The display name of the kind. */
    public String getName() {
        return ResManager.loadKDString(name, resId, "bos-open-v3-core");
    }

    /** The kind of a stored type value; null when unknown. */
    public static OperationType get(String type) {
        for (OperationType t : values()) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        return null;
    }

    /** The kind of a type code as the resource cloud lists it (the type value or the constant name). */
    public static OperationType getByCode(String code) {
        OperationType t = get(code);
        if (t == null && code != null) {
            for (OperationType o : values()) {
                if (o.name().equalsIgnoreCase(code)) {
                    return o;
                }
            }
        }
        return t;
    }
}

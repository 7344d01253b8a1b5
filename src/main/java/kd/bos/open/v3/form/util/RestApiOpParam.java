/*
 * Enumerates the optional parameters that entity operation APIs accept. Each parameter has a name,
 * a value string, a localized description and the operation types it applies to. getByName
 * resolves a parameter from its name, and isVisibleForOperation decides whether it is offered for
 * a given operation type.
 */
package kd.bos.open.v3.form.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * 实体操作的API参数
 *
 */
public enum RestApiOpParam {
    OPTION_FIREPROPCHANGED("firePropChanged", "true",
            new MultiLangEnumBridge("更新时触发值更新事件，true - 触发，false - 不触发，接口默认不触发", "RestApiOpParams_2", "bos-open-formplugin"),
            Arrays.asList("part_update_batch", "full_update_batch","part_update","full_update")),
    OPTION_FIREPROPCHANGEDONADD("firePropChangedOnAdd", "true",
            new MultiLangEnumBridge("新增时触发值更新事件，true - 触发，false - 不触发，接口默认不触发，注意，开启后性能影响极大，单次请求分录上限为200条。", "RestApiOpParams_5", "bos-open-formplugin"),
            Arrays.asList("create_one", "create_batch","create_batch_entry","create_entry")),
    OPTION_IS_IMPORTINIT("is_importinit", "false",
            new MultiLangEnumBridge("是否触发引入方法，true - 触发，false - 不触发，接口默认触发", "RestApiOpParams_3", "bos-open-formplugin"),
            new ArrayList<>()),
    OPTION_CHECK_API_IMPORT_BASEDATA_RULE("checkApiImportBasedataRule", "true",
            new MultiLangEnumBridge("保存基础资料字段时，会对基础资料的过滤条件、启用禁用设置和基础资料数据规则进行校验，校验会对性能造成一定影响。 true - 校验，false - 不校验", "RestApiOpParams_6", "bos-open-formplugin"),
            new ArrayList<>()),
    OPTION_STRICTVALIDATION("strictvalidation", "false",
            new MultiLangEnumBridge("是否加强数据校验，即如果有一条数据不通过校验，则整批数据终止操作。 true - 是，false - 否，接口默认加强校验", "RestApiOpParams_7", "bos-open-formplugin"),
            Arrays.asList("part_update_batch", "full_update_batch","create_batch"));
    /**
     * Parameter key, which getByName matches exactly and case-sensitively.
     */
    private final String name;
    private final MultiLangEnumBridge desc;
    private final String value;
    /**
     * Operation types that may use the parameter. An empty list means every operation type.
     */
    private final List<String> applicableOperations;

    RestApiOpParam(String name, String value, MultiLangEnumBridge desc, List<String> applicableOperations) {
        this.name = name;
        this.desc = desc;
        this.value = value;
        this.applicableOperations = applicableOperations;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        // The text is resolved through the bridge on each call rather than stored as a fixed
        // string.
        return desc.loadKDString();
    }

    /**
     * Linear scan over all constants. Returns null when no parameter has that exact name, so
     * callers must handle null.
     */
    public static RestApiOpParam getByName(String name) {
        for (RestApiOpParam param : values()) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    /**
     * For example, firePropChanged is offered for part_update but not for create_one.
     * is_importinit has an empty list and is offered for every operation type.
     */
    public boolean isVisibleForOperation(String operationType) {
        return applicableOperations.isEmpty() || applicableOperations.contains(operationType);
    }
}

/*
 * System options that a save-type API passes to the save operation: the option name, its preset
 * values (a row may only take one of them), the default and a localized description.
 */
package kd.bos.openapi.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ApiSystemSaveParam {
    /**
     * Each constant gives the option name, its default, and the only values a row may take; every
     * default shown is one of its own presets.
     */
    FIREPROPCHANGED("firePropChanged", "false", Arrays.asList("true", "false"),
            new MultiLangEnumBridge("保存时触发值更新事件，true - 触发，false - 不触发。", "ApiSystemSaveParam_0", "bos-open-formplugin")),
    IS_IMPORTINIT("is_importinit", "true", Arrays.asList("true", "false"),
            new MultiLangEnumBridge("是否触发引入方法，true - 触发，false - 不触发。", "ApiSystemSaveParam_1", "bos-open-formplugin")),
    /**
     * A preset here is one comma-joined string of operation keys, so "save,submit" is a single
     * choice, not two.
     */
    MULTIOPS("multiOps", "save,submit", Arrays.asList("save,submit", "save,submit,audit"),
            new MultiLangEnumBridge("依次执行的组合操作：save,submit - 保存并提交，save,submit,audit - 保存、提交并审核。", "ApiSystemSaveParam_2", "bos-open-formplugin")),
    FORCEDSUBMIT("forcedSubmit", "false", Arrays.asList("true", "false"),
            new MultiLangEnumBridge("保存后强制提交，true - 是，false - 否。", "ApiSystemSaveParam_3", "bos-open-formplugin")),
    FORCEDAUDIT("forcedAudit", "false", Arrays.asList("true", "false"),
            new MultiLangEnumBridge("保存后强制审核，true - 是，false - 否。", "ApiSystemSaveParam_4", "bos-open-formplugin"));

    private final String name;
    private final String defaultValue;
    /**
     * Arrays.asList makes a fixed-size list: its elements can be set but not added or removed.
     * getValue hands out this same list, so a set would change the constant for every caller.
     */
    private final List<String> value;
    private final MultiLangEnumBridge desc;

    ApiSystemSaveParam(String name, String defaultValue, List<String> value, MultiLangEnumBridge desc) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = value;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** The preset values. */
    public List<String> getValue() {
        return value;
    }

    /**
     * The description is loaded again on each call, in the language of the current request.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    /** The option with exactly this name, or null. */
    public static ApiSystemSaveParam getByName(String name) {
        // The match uses equals, so it is case-sensitive: "multiops" finds nothing and a null name
        // gives null.
        for (ApiSystemSaveParam param : values()) {
            if (param.name.equals(name)) {
                return param;
            }
        }
        return null;
    }

    /**
     * The names come back in declaration order, in a new list on each call.
     */
    public static List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (ApiSystemSaveParam param : values()) {
            names.add(param.name);
        }
        return names;
    }
}

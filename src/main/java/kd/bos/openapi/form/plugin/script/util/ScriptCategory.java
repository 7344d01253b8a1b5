/*
 * Categories of the OpenAPI script help, shown in the help tree under the node OpenScript beside
 * the stored help categories. Their ids all start with OpenScript; the fourth one serves the
 * query-condition constant editor.
 */
package kd.bos.openapi.form.plugin.script.util;

import kd.bos.dataentity.resource.ResManager;

public enum ScriptCategory {
    ROOT("OpenScript", "0", "OpenAPI脚本"),
    BASIC("OpenScript-1", "OpenScript", "脚本基础"),
    REQUEST("OpenScript-2", "OpenScript", "请求数据"),
    RESULT("OpenScript-3", "OpenScript", "返回结果"),
    FILTER("OpenScript-4", "OpenScript", "查询条件常量");

    private static final String OPEN_ROOT = "OpenScript";

    private final String id;
    private final String parentId;
    private final String name;

    ScriptCategory(String id, String parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ScriptCategory_" + ordinal(), "bos-open-formplugin");
    }

    /** True for the id of an OpenAPI script node (category or item), which is not a stored id. */
    public static boolean isStartsWithOpenRoot(String id) {
        return id != null && id.startsWith(OPEN_ROOT);
    }
}

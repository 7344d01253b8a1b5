/*
 * The entity operations that an operation API can run, with the operation key and the caption
 * shown in the operation combo. Any other (custom) operation key maps to $_COMMON_OP.
 */
package kd.bos.openapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ApiOperationType {
    QUERY("query", "查询", "ApiOperationType_0"),
    SAVE("save", "保存", "ApiOperationType_1"),
    DELETE("delete", "删除", "ApiOperationType_2"),
    SUBMIT("submit", "提交", "ApiOperationType_3"),
    UNSUBMIT("unsubmit", "撤销", "ApiOperationType_4"),
    AUDIT("audit", "审核", "ApiOperationType_5"),
    UNAUDIT("unaudit", "反审核", "ApiOperationType_6"),
    ENABLE("enable", "启用", "ApiOperationType_7"),
    DISABLE("disable", "禁用", "ApiOperationType_8"),
    APPENDENTRYROWS("appendentryrows", "追加分录", "ApiOperationType_9"),
    DELETEENTRYROWS("deleteentryrows", "删除分录", "ApiOperationType_10"),
    // a custom operation of the entity (ordinal 11)
    $_COMMON_OP("$_common_op", "自定义操作", "ApiOperationType_11");

    private final String op;
    private final String name;
    private final String resId;

    ApiOperationType(String op, String name, String resId) {
        this.op = op;
        this.name = name;
        this.resId = resId;
    }

    public String getOp() {
        return op;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, ResSystemType.BASE.getType());
    }

    /** The standard type of an operation key (case-insensitive), $_COMMON_OP for any other key, null for none. */
    public static ApiOperationType getTypeByOp(String op) {
        if (op == null || op.isEmpty()) {
            return null;
        }
        for (ApiOperationType type : values()) {
            if (type.op.equalsIgnoreCase(op)) {
                return type;
            }
        }
        return $_COMMON_OP;
    }
}

/*
 * Comparison types offered in an API's query conditions. The constant names are the names of the
 * platform's compare types (ISNULL, ISNOTNULL ...), so a stored value can be matched against them.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.resource.ResManager;

public enum OpenCompareTypeEnum {
    EQUAL("等于", "OpenCompareTypeEnum_0"),
    NOTEQUAL("不等于", "OpenCompareTypeEnum_1"),
    GREATER("大于", "OpenCompareTypeEnum_2"),
    GREATEROREQUAL("大于等于", "OpenCompareTypeEnum_3"),
    LESS("小于", "OpenCompareTypeEnum_4"),
    LESSOREQUAL("小于等于", "OpenCompareTypeEnum_5"),
    LIKE("包含", "OpenCompareTypeEnum_6"),
    NOTLIKE("不包含", "OpenCompareTypeEnum_7"),
    IN("在列表中", "OpenCompareTypeEnum_8"),
    NOTIN("不在列表中", "OpenCompareTypeEnum_9"),
    ISNULL("为空", "OpenCompareTypeEnum_10"),
    ISNOTNULL("不为空", "OpenCompareTypeEnum_11");

    private final String desc;
    private final String resId;

    OpenCompareTypeEnum(String desc, String resId) {
        this.desc = desc;
        this.resId = resId;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "bos-open-base");
    }
}

/* Stand-in for the form platform: facts about operation types. */
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class OperationTypeCache {
    /** Types that act on the form only, not on stored data. */
    private static final Set<String> FORM_ONLY = new HashSet<>(Arrays.asList("donothing", "close", "refresh",
        "new", "copy", "print", "printpreview", "exportlist", "importdata", "newentry", "deleteentry",
        "insertentry", "moveentryup", "moveentrydown", "copyentryrow", "trackup", "trackdown"));

    private OperationTypeCache() {
    }

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && !operationType.isEmpty() && !FORM_ONLY.contains(operationType.toLowerCase());
    }
}

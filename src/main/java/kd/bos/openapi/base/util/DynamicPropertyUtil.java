/*
 * Classifies entity properties for the parameter editors. A parameter row's data model is the
 * simple class name of the property it came from (EntryProp, MulBasedataProp, FlexProp ...).
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class DynamicPropertyUtil {

    private DynamicPropertyUtil() {
    }

    /** Any entry: plain, tree, sub or link entry. */
    public static boolean isEntry(String dataModel) {
        return dataModel != null && dataModel.endsWith("EntryProp");
    }

    /** An entry whose rows are the object's own (a link entry is not). */
    public static boolean isEntry2(String dataModel) {
        return isEntry(dataModel) && !"LinkEntryProp".equals(dataModel);
    }

    /** Multi-select basedata. */
    public static boolean isMb(String dataModel) {
        return "MulBasedataProp".equals(dataModel);
    }

    public static boolean isFlex(String dataModel) {
        return "FlexProp".equals(dataModel);
    }

    /**
     * Properties that are no API fields: the multi-language side table and the "<key>_id"
     * companion that holds a reference's id next to the reference itself.
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        String name = property.getName();
        if (name == null || "multilanguagetext".equalsIgnoreCase(name)) {
            return true;
        }
        IDataEntityType parent = property.getParent();
        return name.endsWith("_id") && parent != null
                && parent.getProperties().containsKey(name.substring(0, name.length() - 3));
    }
}

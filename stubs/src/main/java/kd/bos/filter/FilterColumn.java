/* Stand-in for the form platform: one column of a list's filter panel (field and default value). */
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}

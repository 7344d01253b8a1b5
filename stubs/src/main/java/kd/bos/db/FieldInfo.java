/* Stand-in for the form platform: a table column's name and SQL type name. */
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }
}

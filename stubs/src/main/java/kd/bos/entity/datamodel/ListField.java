/* Stand-in for the form platform: a column of a list (the field it shows). */
package kd.bos.entity.datamodel;

public class ListField {
    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}

/* Stand-in for the form platform: a text primary key field. */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
    public VarcharProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    /** A new key value. */
    public String genPKValue() {
        return Long.toString(kd.bos.id.ID.genLongId());
    }
}

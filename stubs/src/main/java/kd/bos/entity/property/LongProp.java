/* Stand-in for the form platform: a long integer field; "<key>_id" of a reference is one (isRefId). */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    private boolean refId;

    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }
}

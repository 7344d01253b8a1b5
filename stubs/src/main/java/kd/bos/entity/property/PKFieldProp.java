/* Stand-in for the form platform: the "id" primary key field (long). */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp() {
        setPrimaryKey(true);
    }
}

/* Stand-in for the form platform: a picture field (its URL). */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}

/* Stand-in for the form platform: a time-of-day field (seconds). */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}

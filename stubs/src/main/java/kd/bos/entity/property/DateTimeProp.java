/* Stand-in for the form platform: a date and time field. */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(Date.class);
        setDefaultValue(null);
    }
}

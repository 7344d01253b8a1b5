/* Stand-in for the form platform: a date field. */
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(Date.class);
        setDefaultValue(null);
    }
}

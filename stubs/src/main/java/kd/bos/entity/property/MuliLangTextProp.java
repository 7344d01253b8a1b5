/* Stand-in for the form platform: a multi-language text field; its value is an OrmLocaleValue. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
        setDefaultValue(new OrmLocaleValue());
    }
}

/* Stand-in for the form platform: a flexible field (basedata holding a flex data row). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends BasedataProp {
    public DynamicObjectType getFlexDataType() {
        return getDynamicComplexPropertyType();
    }
}

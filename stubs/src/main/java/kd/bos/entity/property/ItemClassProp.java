/* Stand-in for the form platform: an item-class field (basedata whose entity its type field names). */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}

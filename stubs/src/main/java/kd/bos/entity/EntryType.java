/* Stand-in for the form platform: the row type of an entry or sub-entry; getParent() is its owner's type. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}

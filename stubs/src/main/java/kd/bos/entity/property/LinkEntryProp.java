/* Stand-in for the form platform: the link entry of a bill. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}

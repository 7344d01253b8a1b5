/* Stand-in for the form platform: a tree entry (rows linked by "pid"). */
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}

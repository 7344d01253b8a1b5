/* Stand-in for the form platform: a table an entity's columns are split into (none here). */
package kd.bos.metadata.entity;

public class SplitTable {
    private String suffix;

    public String getSuffix() {
        return suffix;
    }
}

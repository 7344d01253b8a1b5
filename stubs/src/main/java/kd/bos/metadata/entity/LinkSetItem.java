/* Stand-in for the form platform: the link setting of a bill (its link entry and owner). */
package kd.bos.metadata.entity;

public class LinkSetItem {
    private final String linkEntryKey;
    private final String isv;

    public LinkSetItem(String linkEntryKey, String isv) {
        this.linkEntryKey = linkEntryKey;
        this.isv = isv;
    }

    public String getLinkEntryKey() {
        return linkEntryKey;
    }

    public String getIsv() {
        return isv;
    }
}

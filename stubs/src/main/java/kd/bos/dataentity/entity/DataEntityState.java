/* Stand-in for the form platform: the paging state of a row's entries as the view shows them. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private final Map<String, int[]> entries = new HashMap<>();

    private int[] of(String entryKey) {
        return entries.computeIfAbsent(entryKey, k -> new int[] {-1, 0, 0});
    }

    /** The entry's total row count (-1: the rows held). */
    public void setEntryRowCount(String entryKey, int count) {
        of(entryKey)[0] = count;
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        of(entryKey)[1] = index;
    }

    public void setEntryPageSize(String entryKey, int size) {
        of(entryKey)[2] = size;
    }
}

/* Stand-in for the form platform: the grid of a tree entry (rows with parents); keeps whether rows are collapsed. */
package kd.bos.form.control;

import java.util.Map;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("collapse", collapse);
        return m;
    }
}

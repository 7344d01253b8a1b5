/* Stand-in for the form platform: a tab control; keeps the current page and calls its listeners on selection. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The selected page; before any selection the first page (forms file "containers"). */
    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    /** Makes the page current, as the code asks; no event (the platform raises none either). */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** Same as activeTab. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** Host: the user selects page tabKey. */
    public void fireTabSelect(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(evt);
        }
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("currentTab", getCurrentTab());
        return m;
    }
}

/* Stand-in for the form platform: a search box; keeps its text and calls its listeners on enter. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private String searchKey;
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /** Host: the user types text and presses enter. */
    public void fireEnter(String text) {
        this.searchKey = text;
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("text", searchKey);
        return m;
    }
}

/* Stand-in for the form platform: a list of choice items; keeps its items and the active one, and calls its listeners on clicks. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private String activeItem;
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
    }

    public void activeItem(String itemId) {
        this.activeItem = itemId;
    }

    public void addListboxClickListener(ListboxClickListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /** Host: the user clicks item itemId; it becomes the active item. */
    public void fireListboxClick(String itemId) {
        this.activeItem = itemId;
        ListboxEvent evt = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(evt);
        }
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        Map<String, Object> it = new LinkedHashMap<>();
        for (ListboxItem i : items) {
            it.put(i.getId(), i.getContent());
        }
        m.put("items", it);
        m.put("activeItem", activeItem);
        return m;
    }
}

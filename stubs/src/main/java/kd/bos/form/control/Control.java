/* Stand-in for the form platform: a control on a form; keeps its key, its view, what the user sees of it, and its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private String key;
    private IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private final List<Tips> tips = new ArrayList<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInvisible() {
        return !visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Host: the user clicks this control; false when a listener cancelled it in beforeClick. */
    public boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
        return true;
    }

    /** Host: the user clicks item itemKey (toolbar button, menu item) bound to operation operationKey (may be null). */
    public boolean fireItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
        return true;
    }

    /** Host: what a user sees of this control; subclasses add their own data. */
    public Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("type", getClass().getSimpleName());
        m.put("visible", visible);
        m.put("enable", enable);
        if (!tips.isEmpty()) {
            List<Object> t = new ArrayList<>();
            for (Tips tip : tips) {
                t.add(tip.getContent() == null ? null : tip.getContent().toString());
            }
            m.put("tips", t);
        }
        return m;
    }
}

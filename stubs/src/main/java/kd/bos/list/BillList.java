/* Stand-in for the form platform: the grid of a list form; shows the stored rows of the list's entity and the user's selection. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<ListField> fields = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<BeforeCreateListDataProviderArgs>> providerListeners = new ArrayList<>();
    private final List<Consumer<SetFilterEvent>> filterListeners = new ArrayList<>();
    private FilterParameter filterParameter;
    private boolean inEvent;
    private boolean refreshAfter;

    /** Host: the rows the list now shows, and its columns. */
    public void setData(List<DynamicObject> data, List<String> columns) {
        rows.clear();
        rows.addAll(data);
        fields.clear();
        for (String c : columns) {
            fields.add(new ListField(c));
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<ListField> getListFields() {
        return fields;
    }

    /** Reloads the rows (the plugins' setFilter runs again); asked for during an event, once the event is over. */
    public void refresh() {
        if (inEvent) {
            refreshAfter = true;
        } else if (getView() instanceof ListView) {
            ((ListView) getView()).reload();
        }
    }

    /** Host: runs an event of the list's form (all its listeners); a refresh asked for meanwhile follows it. */
    public void afterEvent(Runnable event) {
        boolean outer = !inEvent;
        inEvent = true;
        try {
            event.run();
        } finally {
            inEvent = !outer;
        }
        if (outer && refreshAfter) {
            refreshAfter = false;
            refresh();
        }
    }

    /** Empties the grid until the next refresh. */
    public void clearData() {
        rows.clear();
        selected.clear();
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        filterListeners.add(listener);
    }

    /**
     * Host: the list is about to query; listeners may add filters. They serve the reload of the action
     * that added them: the platform drops them when its request ends.
     */
    public void fireSetFilter(SetFilterEvent e) {
        for (Consumer<SetFilterEvent> l : new ArrayList<>(filterListeners)) {
            l.accept(e);
        }
        filterListeners.clear();
    }

    public void clearSelection() {
        selected.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> listener) {
        providerListeners.add(listener);
    }

    /** Host: the list is about to fetch its rows; listeners may swap the data provider. */
    public void fireCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        for (Consumer<BeforeCreateListDataProviderArgs> l : new ArrayList<>(providerListeners)) {
            l.accept(args);
        }
    }

    /** Host: the user selects the rows with these ids (only rows the list shows). */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    selected.add(selectedRow(row));
                }
            }
        }
    }

    private ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        r.setEntityName(row.getDataEntityType().getName());
        if (row.containsProperty("number")) {
            r.setNumber(row.getString("number"));
        }
        if (row.containsProperty("name")) {
            r.setName(row.getString("name"));
        }
        return r;
    }

    /** Host: the user clicks row (index in the list); it becomes the selection. */
    public void fireRowClick(int row) {
        selected.clear();
        selected.add(selectedRow(rows.get(row)));
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(new ListRowClickEvent(this, row));
        }
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", row.getPkValue());
            for (ListField f : fields) {
                if (row.containsProperty(f.getFieldName())) {
                    Object v = row.get(f.getFieldName());
                    r.put(f.getFieldName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? null : String.valueOf(v));
                }
            }
            shown.add(r);
        }
        m.put("rows", shown);
        m.put("selected", java.util.Arrays.asList(selected.getPrimaryKeyValues()));
        return m;
    }
}

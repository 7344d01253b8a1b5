/* Stand-in for the form platform: the edit of a basedata field; opens the lookup list (F7) of its target entity and calls its F7 listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    /** The entity the lookup lists (the field's target), from the view's model. */
    private String getBaseEntityId() {
        IDataEntityProperty p = getProperty();
        if (p instanceof kd.bos.entity.property.ItemClassProp) {
            Object type = getView().getModel().getValue(((kd.bos.entity.property.ItemClassProp) p).getTypePropName());
            if (type != null && !type.toString().isEmpty()) {
                return type.toString();
            }
        }
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        beforeListeners.add(l);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        afterListeners.add(l);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> l) {
        viewDetailListeners.add(l);
    }

    /**
     * Host: the user opens the lookup of the field (row -1 for a header field). Returns the event: the host shows
     * its getFormShowParameter() with its custom filters unless isCancel().
     */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        String entryKey = getEntryKey();
        if (row >= 0 && entryKey != null) {
            getView().getModel().setEntryCurrentRowIndex(entryKey, row);
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setBillFormId(getBaseEntityId());
        p.setLookUp(true);
        p.setMultiSelect(getProperty() instanceof MulBasedataProp);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
            l.beforeF7Select(evt);
        }
        // the listeners' custom filters narrow the lookup list
        if (evt.getCustomQFilters() != null) {
            p.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        }
        return evt;
    }

    /** Host: the user picked rows in the lookup (the host has set the field's value first). */
    public AfterF7SelectEvent fireAfterF7Select(int row) {
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, row);
        for (AfterF7SelectListener l : new ArrayList<>(afterListeners)) {
            l.afterF7Select(evt);
        }
        return evt;
    }

    /** Host: the user opens the detail of the chosen value (pkId); false when a listener cancelled it. */
    public boolean fireBeforeF7ViewDetail(int row, Object pkId) {
        BeforeF7ViewDetailEvent evt = new BeforeF7ViewDetailEvent(this, row, pkId);
        for (Consumer<BeforeF7ViewDetailEvent> l : new ArrayList<>(viewDetailListeners)) {
            l.accept(evt);
        }
        return !evt.isCancel();
    }
}

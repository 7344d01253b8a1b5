/* Stand-in for the form platform: base of list plugins; list events and the list's selection. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

/**
 * Base list plugin with empty list-event hooks; control filters come from a ListView's shared
 * object, else a fresh empty one, and selected rows from billlistap, else an empty collection.
 */
public class AbstractListPlugin extends AbstractFormPlugin {
    /** The filters the user set in the list's filter panel. */
    public static class ControlFilters {
        private ControlFilter current;

        public ControlFilter getCurrentControlFilter() {
            return current;
        }

        public void setCurrentControlFilter(ControlFilter current) {
            this.current = current;
        }
    }

    public ControlFilters getControlFilters() {
        return getView() instanceof ListView ? ((ListView) getView()).getControlFilters() : new ControlFilters();
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        // the platform hands the clicks of the list's toolbar to every list plugin
        addItemClickListeners("toolbarap");
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getView().getControl("billlistap");
        return list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
    }
}

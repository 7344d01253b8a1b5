/* Stand-in for the form platform: the user searched in a list's filter panel; carries the quick-search filters. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Object source, List<QFilter> fastQFilters) {
        super(source);
        this.fastQFilters = fastQFilters == null ? new ArrayList<>() : fastQFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}

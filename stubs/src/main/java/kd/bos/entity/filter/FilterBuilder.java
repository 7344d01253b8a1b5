/* Stand-in for the form platform: holds the QFilter built from an entity's filter condition. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final QFilter qFilter;

    public FilterBuilder(String entityNumber, QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The built filter, or null when the condition had no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}

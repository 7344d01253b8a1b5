/* Stand-in for the form platform: a list's extra filter. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}

/*
 * Builds query filter arrays fluently: builder() starts a FilterSet, put/add append conditions
 * (all joined by and), build/buildArray/buildList hand them to the query helpers.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class QFilterUtil {

    private QFilterUtil() {
    }

    public static FilterSet builder() {
        return new FilterSet();
    }

    public static FilterSet builder(String property, String cp, Object value) {
        return new FilterSet().put(property, cp, value);
    }

    /** Conditions collected in order; a null filter is skipped. */
    public static class FilterSet {
        private final List<QFilter> filters = new ArrayList<>();

        public FilterSet put(String property, String cp, Object value) {
            return put(new QFilter(property, cp, value));
        }

        public FilterSet put(QFilter filter) {
            if (filter != null) {
                filters.add(filter);
            }
            return this;
        }

        public FilterSet put(QFilter[] filterArray) {
            if (filterArray != null) {
                Arrays.stream(filterArray).forEach(this::put);
            }
            return this;
        }

        public FilterSet add(QFilter filter) {
            return put(filter);
        }

        public QFilter[] build() {
            return filters.toArray(new QFilter[0]);
        }

        public QFilter[] buildArray() {
            return build();
        }

        public List<QFilter> buildList() {
            return new ArrayList<>(filters);
        }
    }
}

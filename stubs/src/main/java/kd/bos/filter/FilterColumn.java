/* Stand-in for the form platform: one column of a list's filter panel (field and default value). */
package kd.bos.filter;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.orm.query.QFilter;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Host: the filter that a date-range default sets on the list (13 today, 10 this week, 63 this month, 51 the last 30 days); null for none. */
    public QFilter defaultFilter() {
        LocalDate today = LocalDate.now();
        String code = String.valueOf(defaultValue);
        LocalDate from = "13".equals(code) ? today : "10".equals(code) ? today.with(DayOfWeek.MONDAY)
                : "63".equals(code) ? today.withDayOfMonth(1) : "51".equals(code) ? today.minusDays(30) : null;
        return from == null ? null : new QFilter(fieldName, ">=", Date.from(from.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }
}

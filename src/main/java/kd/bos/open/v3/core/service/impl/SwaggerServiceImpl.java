/*
 * Selection of the REST APIs that the swagger documents list.
 */
package kd.bos.open.v3.core.service.impl;

import kd.bos.orm.query.QFilter;

public class SwaggerServiceImpl {
    /** The filter with system APIs left out (a new filter when none is given). */
    public static QFilter appendExcludeSysApiFilter(QFilter filter) {
        QFilter notSys = new QFilter("is_sys_api", "=", "0");
        return filter == null ? notSys : filter.and(notSys);
    }
}

/* Stand-in for the form platform's log store: log entities are kept in the same store as the rest. */
package kd.bos.logorm;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        return DataSet.of(Store.query(entityName, selectFields, filters, null, top, start));
    }
}

/* Stand-in for the form platform's ORM: queries of stored entities as DataSets, through the store. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return DataSet.of(Store.query(entityName, selectFields, filters, null, -1, 0));
    }
}

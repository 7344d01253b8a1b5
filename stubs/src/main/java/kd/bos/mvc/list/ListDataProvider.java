/* Stand-in for the form platform: fetches the rows a list shows (the stored rows of its entity under its filters). */
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.FormsFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads every matching stored row in one query, then slices start to start+limit in memory; a
 * negative limit keeps all, and unknown or tableless entities give none.
 */
public class ListDataProvider {
    private String entity;
    private String select = "id";
    private QFilter[] filters = new QFilter[0];

    /** Host: what the list queries. */
    public void bind(String entity, String select, QFilter[] filters) {
        this.entity = entity;
        this.select = select;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        if (FormsFile.get(entity) == null) {
            return new DynamicObjectCollection();
        }
        boolean stored = FormsFile.get(entity).getString("table") != null;
        DynamicObject[] rows = stored ? BusinessDataServiceHelper.load(entity, select, filters) : new DynamicObject[0];
        DynamicObjectCollection out = new DynamicObjectCollection(rows.length > 0 ? rows[0].getDynamicObjectType()
                : EntityMetadataCache.getDataEntityType(entity), null);
        int end = limit < 0 ? rows.length : Math.min(rows.length, start + limit);
        out.addAll(Arrays.asList(rows).subList(Math.min(start, end), end));
        return out;
    }
}

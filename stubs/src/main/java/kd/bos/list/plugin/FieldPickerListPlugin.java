/*
 * Stand-in for the form platform: the field picker of the API forms (api_choosefieldpage, also shown
 * in bos_treelistf7). It lists the fields of the business object entityId, or of every business object
 * of the app appId, one row a field: id "entity/field/Type", number = field key, name = its caption.
 * btnok returns the picked rows (as {"selectRow": rows} when billPosition is responseBill) and closes.
 */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.host.FormsFile;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Feeds the picker list from the forms file instead of the store: before the list queries, it
 * swaps in a provider that ignores start, limit and the bound filters and builds one row per field
 * and per entry of each chosen entity. Field types map through TYPES, falling back to String, and
 * entries get Array. On btnok it returns a copy of the selected rows, wrapped under selectRow for
 * responseBill, then closes.
 */
public class FieldPickerListPlugin extends AbstractListPlugin {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[][] t = {{"integer", "Integer"}, {"long", "Long"}, {"decimal", "BigDecimal"}, {"boolean", "Boolean"},
            {"date", "Date"}, {"datetime", "Date"}, {"createtime", "Date"}, {"modifytime", "Date"},
            {"basedata", "Object"}, {"user", "Object"}, {"creator", "Object"}, {"modifier", "Object"}};
        for (String[] e : t) {
            TYPES.put(e[0], e[1]);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        EntityMetadataCache.getDataEntityType("api_choosefieldpage"), null);
                for (String entity : entities()) {
                    JSONObject def = FormsFile.get(entity);
                    JSONObject fields = def == null ? null : def.getJSONObject("fields");
                    for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
                        JSONObject f = fields.getJSONObject(key);
                        String type = TYPES.get(f.getString("type"));
                        DynamicObject row = rows.addNew();
                        row.set("id", entity + "/" + key + "/" + (type == null ? "String" : type));
                        row.set("number", key);
                        row.set("name", f.getString("name") == null ? key : f.getString("name"));
                    }
                    JSONObject entries = def == null ? null : def.getJSONObject("entries");
                    for (String key : entries == null ? new ArrayList<String>() : entries.keySet()) {
                        DynamicObject row = rows.addNew();
                        row.set("id", entity + "/" + key + "/Array");
                        row.set("number", key);
                        row.set("name", key);
                    }
                }
                return rows;
            }
        });
    }

    /** The business objects whose fields are listed. */
    private List<String> entities() {
        List<String> out = new ArrayList<>();
        Object entityId = getView().getFormShowParameter().getCustomParam("entityId");
        Object appId = getView().getFormShowParameter().getCustomParam("appId");
        if (entityId != null) {
            out.add(String.valueOf(entityId));
        } else if (appId != null) {
            for (DynamicObject o : QueryServiceHelper.query("bos_entityobject", "id",
                    new QFilter[] {new QFilter("bizappid", "=", appId)})) {
                out.add(o.getString("id"));
            }
        }
        return out;
    }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows().clone();
        if ("responseBill".equals(getView().getFormShowParameter().getCustomParam("billPosition"))) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("selectRow", rows);
            getView().returnDataToParent(data);
        } else {
            getView().returnDataToParent(rows);
        }
        getView().close();
    }
}

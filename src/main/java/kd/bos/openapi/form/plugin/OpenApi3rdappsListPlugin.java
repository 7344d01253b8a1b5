/*
 * Lists third-party app records and acts around their deletion. On opening, it checks whether a
 * common-config row exists with type 1, key "userId" and the current user's id as value, and if
 * none matches it shows the tips form as a modal dialog. Before a "delete" operation, each
 * selected record with enable 0 has its statistics summary rows (ftype up to 2) re-pointed to the
 * negated app id, and its callback records are deleted; both are put back for a record that the
 * delete refuses. After a successful Delete, a selected row numbered "openapi_unittest" clears the
 * unit-test token.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.base.util.LocalCacheUtils;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@Deprecated
public class OpenApi3rdappsListPlugin extends AbstractListPlugin {

    /** The callbacks removed before a delete, by app id, put back when the delete keeps the app. */
    private final Map<Long, DynamicObject[]> removedCallbacks = new HashMap<>();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String userId = RequestContext.get().getUserId();
        // All three conditions are passed to exists, so the tips form keeps appearing until a
        // config row matches type, key and this user's id together.
        QFilter[] filters = QFilterUtil.builder()
                .put(new QFilter[]{new QFilter("type", QCP.equals, 1)})
                .put(new QFilter[]{new QFilter("common_value", QCP.equals, userId)})
                .put(new QFilter[]{new QFilter("common_key", QCP.equals, "userId")}).build();
        boolean exists = QueryServiceHelper.exists("openapi_common_config", filters);
        if (!exists) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("openapi_3rd_tips");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // An app that the delete refused gets its statistics ids and callbacks back.
        if (args.getSource() instanceof Delete) {
            for (Map.Entry<Long, DynamicObject[]> app : removedCallbacks.entrySet()) {
                if (!args.getOperationResult().getSuccessPkIds().contains(app.getKey())) {
                    DB.execute(DBRoute.basedata, "Update t_openapi_statdata_sum set fthirdid= ? where ftype<=2 and fthirdid = ?",
                            new SqlParameter[]{new SqlParameter(":Fthirdid", -5, app.getKey()), new SqlParameter(":Fthirdid", -5, -app.getKey())});
                    SaveServiceHelper.save(app.getValue());
                }
            }
            removedCallbacks.clear();
        }
        // Runs only when the source is a Delete and its result succeeded; the rows read here are
        // the list selection the delete acted on.
        if ((args.getSource() instanceof Delete) && args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection collection = getSelectedRows();
            for (ListSelectedRow row : collection) {
                if (row.getNumber().equals("openapi_unittest")) {
                    OpenApiTestUtil util = new OpenApiTestUtil();
                    util.setUnitTestToken(null);
                    LocalCacheUtils.cacheBuilder("");
                    // Returns at the first matching row, so the token is cleared at most once per
                    // delete, however many rows are selected.
                    return;
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            if (operateKey.equals("delete")) {
                Object[] idList = listSelectedRows.getPrimaryKeyValues();
                // Reads id and enable for every selected primary key; only disabled apps (enable
                // 0) are changed below, and enabled ones are skipped.
                DynamicObjectCollection dys = QueryServiceHelper.query("openapi_3rdapps",
                        "id,enable",
                        new QFilter[]{
                                new QFilter("id", "in", idList)
                        });
                for (DynamicObject obj : dys) {
                    if (obj.getInt("enable") == 0) {
                        long id = obj.getLong("id");
                        // A non-positive id ends the whole method, not just this record, so any
                        // records after it in dys are not processed.
                        if (id <= 0L) {
                            return;
                        }
                        // Example: for app id 42, summary rows with fthirdid 42 and ftype 0 to 2
                        // get fthirdid -42, so they keep their data but no longer match id 42.
                        String sql = "Update t_openapi_statdata_sum set fthirdid= ? where ftype<=2 and fthirdid = ?";
                        SqlParameter[] params = new SqlParameter[]{
                                new SqlParameter(":Fthirdid", -5, -id),
                                new SqlParameter(":Fthirdid", -5, id)
                        };
                        DB.execute(DBRoute.basedata, sql, params);
                        // Callback rows whose thirdid equals this app id are deleted inside the
                        // same pre-delete step.
                        Object[] callbackIds = QueryServiceHelper.queryPrimaryKeys("openapi_callback",
                                new QFilter[]{new QFilter("thirdid", "=", id)}, null, -1).toArray();
                        removedCallbacks.put(id, BusinessDataServiceHelper.load(callbackIds, EntityMetadataCache.getDataEntityType("openapi_callback")));
                        DeleteServiceHelper.delete("openapi_callback", new QFilter[]{
                                new QFilter("thirdid", "=", obj.getLong("id"))
                        });
                    }
                }
            }
        }
    }
}

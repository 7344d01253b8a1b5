/*
 * Drives the third-party app list. On new data it shows the daily data-permission tip
 * (PermAndBdCtrlTips) and opens the modal openapi_3rd_tips form unless an
 * openapi_common_config row records the current user, and the curaccount toolbar item opens
 * accountinfo with the current account and tenant IDs. It hides system integration apps unless
 * they are configured as visible, and shows the gettoken button only outside production and off
 * the product line flagged by ProductLineUtil. Around a delete it negates disabled apps' IDs in
 * the statistics and removes their callbacks, puts both back for an app that the delete refuses,
 * and after a successful delete it clears the unit-test token when openapi_unittest was among
 * the rows.
 */
package kd.bos.openapi.form.plugin.thirdapp;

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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.base.util.LocalCacheUtils;
import kd.bos.openapi.base.util.ProductLineUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PermAndBdCtrlTips;
import kd.bos.openapi.form.util.ThirdAppUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方应用管理界面插件,{@link ThirdAppListPlugin}
 * {@link ThirdAppListPlugin#afterDoOperation(AfterDoOperationEventArgs)}
 */
public class ThirdAppListPlugin extends AbstractListPlugin {

    /**
     * Serves as both the key of the toolbar button toggled in afterBindData and the operation key
     * that opens the token form.
     */
    private static final String GET_TOKEN = "gettoken";

    /** The callbacks removed before a delete, by app ID, put back when the delete keeps the app. */
    private final Map<Long, DynamicObject[]> removedCallbacks = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The daily data-permission tip (its texts are the third-app list's) comes first.
        PermAndBdCtrlTips.showConfirm(getView());
        String userId = RequestContext.get().getUserId();
        // All three filters must match together: type 1, common_key userId and common_value equal
        // to the current user's ID; any match skips the tips dialog.
        QFilter[] filters = QFilterUtil.builder().put(new QFilter[] { new QFilter("type", "=", 1) })
                .put(new QFilter[] { new QFilter("common_value", "=", userId) })
                .put(new QFilter[] { new QFilter("common_key", "=", "userId") }).build();
        boolean exists = QueryServiceHelper.exists("openapi_common_config", filters);
        if (exists) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("openapi_3rd_tips");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
         super.itemClick(evt);
         try {
             
             // 查看当前账套
             if("curaccount".equals(evt.getItemKey())) {
                 Map<String,Object> params = new HashMap<>(2);
                 // These two keys are the custom parameters AccountInfoPlugin reads into its
                 // labels.
                 params.put("accountId", RequestContext.get().getAccountId());
                 params.put("tenantId", RequestContext.get().getTenantId());
                 FormShowParameter formShowParameter = new FormShowParameter();
                 formShowParameter.setFormId("accountinfo");
                 formShowParameter.setCustomParams(params);
                 formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                 // 跳转表单
                 getView().showForm(formShowParameter);
             }
         } catch (OpenApiException e) {
            getView().showErrorNotification(e.getMessage());
         }
         
    }

    @Override
    public void afterBindData(EventObject e) {
         super.afterBindData(e);
        // 只有在非生产环境生成token
        this.getView().setVisible(!SysUtil.isProdEnv(), GET_TOKEN);
        // This check runs after the environment check, so it wins and hides gettoken even outside
        // production.
        if(ProductLineUtil.isXingKongProductLine()){
            this.getView().setVisible(false, GET_TOKEN);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //系统集成应用默认不可见
        if(!"true".equals(ThirdAppUtil.getVisibleSysThirdApp())){
            // is_sys_app = "0" hides system apps unless ThirdAppUtil.getVisibleSysThirdApp returns
            // exactly "true".
            e.getQFilters().add(new QFilter("is_sys_app","=","0"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // A successful delete always returns here. If a selected row has number openapi_unittest,
        // the unit-test token is set to an empty string and LocalCacheUtils.cacheBuilder is called
        // with an empty string. A failed delete falls through to the check below.
        if (operate instanceof Delete) {
            // An app that the delete refused gets its statistics IDs and callbacks back.
            for (Map.Entry<Long, DynamicObject[]> app : removedCallbacks.entrySet()) {
                if (!args.getOperationResult().getSuccessPkIds().contains(app.getKey())) {
                    DB.execute(DBRoute.basedata, "Update t_openapi_statdata_sum set fthirdid= ? where ftype<=2 and fthirdid = ?",
                            new SqlParameter[] {new SqlParameter(":Fthirdid", -5, app.getKey()), new SqlParameter(":Fthirdid", -5, -app.getKey())});
                    SaveServiceHelper.save(app.getValue());
                }
            }
            removedCallbacks.clear();
            if (args.getOperationResult().isSuccess()) {
                ListSelectedRowCollection collection = this.getSelectedRows();
                for (ListSelectedRow row : collection) {
                    if (row.getNumber().equals("openapi_unittest")) {
                        OpenApiTestUtil util = new OpenApiTestUtil();
                        util.setUnitTestToken("");
                        LocalCacheUtils.cacheBuilder("");
                        return;
                    }
                }
                return;
            }

        }

        // 生成token
        if (GET_TOKEN.equals(operate.getOperateKey())) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            Map<String, Object> params = null;
            // The app's primary key goes in as id only when exactly one row is selected; otherwise
            // params stays null and the token form opens without an id.
            if (listSelectedRows.size() == 1) {
                params = new HashMap<>(1);
                params.put("id", listSelectedRows.get(0).getPrimaryKeyValue());
            }
            FormOpener.showForm(this, "open_rest_api_gettoken", null, params, "open_rest_api_gettoken");
        }

    }

    /**
     * Before a delete, only selected apps whose enable is 0 are processed. Their statistics rows
     * with ftype up to 2 get the app ID negated, and their openapi_callback records are deleted.
     * Example: for app 1001, fthirdid 1001 becomes -1001.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            if (operateKey.equals("delete")) {

            Object[] idList = listSelectedRows.getPrimaryKeyValues();
            DynamicObjectCollection dys = QueryServiceHelper.query("third_app", "id,enable",
                            new QFilter[] {new QFilter("id","in",idList)});
            for (DynamicObject obj:dys) {
                if (obj.getInt("enable") == 0) {
                    long id=obj.getLong("id");
                    // A non-positive ID returns from the whole method, so rows after it in dys are
                    // not processed.
                    if (id <= 0) {
                        return;
                    }
                    // 统计数据中的应用ID改为负值
                    String sql = "Update t_openapi_statdata_sum set fthirdid= ? where ftype<=2 and fthirdid = ?";

                    SqlParameter[] params = new SqlParameter[2];
                    // Both parameters use JDBC type code -5 (BIGINT) and bind in order: the SET
                    // placeholder gets -id, the WHERE placeholder gets id.
                    params[0] = new SqlParameter(":Fthirdid", -5, (-id));
                    params[1] = new SqlParameter(":Fthirdid", -5, id);
                    DB.execute(DBRoute.basedata, sql, params);
                    // 删除该应用的 openapi_callback 记录
                    Object[] callbackIds = QueryServiceHelper.queryPrimaryKeys("openapi_callback",
                            new QFilter[] {new QFilter("thirdid","=",id)}, null, -1).toArray();
                    removedCallbacks.put(id, BusinessDataServiceHelper.load(callbackIds, EntityMetadataCache.getDataEntityType("openapi_callback")));
                    DeleteServiceHelper.delete("openapi_callback", new QFilter[] {new QFilter("thirdid","=",obj.getLong("id"))});
                }
            }
            }
        }

    }
}

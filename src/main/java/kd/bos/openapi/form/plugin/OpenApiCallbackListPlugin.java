/*
 * Shows every callback record of one API, whose id is passed as the "apiid" custom parameter, in
 * the entry grid. buildEntity rebuilds the grid when the form is created, after the add dialog
 * closes and after a delete. It clears the rows, gets CallBackInfo for the API, queries the
 * callback records, and fills one row per record with URLs, app and agent names and a localized
 * status label. "new" opens the callback form modally with the same apiid, and "delete" maps the
 * selected grid rows to record ids and deletes those records.
 */
package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.plugin.callback.CallBackInfo;
import kd.bos.openapi.form.plugin.callback.CallBackUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OpenApiCallbackListPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OpenApiCallbackListPlugin.class);

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    private static final String BTN_DELETE = "delete";

    public static final String OPENAPI_CALLBACK = "openapi_callback";
    public static final String ENTRYENTITY = "entryentity";
    public static final String APIID = "apiid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, ENTRYENTITY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildEntity();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if ("new".equals(operateKey)) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("openapi_callback");
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setStatus(OperationStatus.ADDNEW);
                param.setCustomParam("apiid", getApiid());
                param.setCaption(ResManager.loadKDString("新增回调地址", "OpenApiCallbackListPlugin_2", "bos-open-formplugin", new Object[0]));
                // The action id "add" is what closedCallBack checks before refreshing the grid.
                param.setCloseCallBack(new CloseCallBack(this, "add"));
                this.getView().showForm(param);
            } else if (BTN_DELETE.equals(operateKey)) {
                DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
                EntryGrid entryGrid = (EntryGrid) getControl(ENTRYENTITY);
                int[] rows = entryGrid.getSelectRows();
                List<Integer> selectRows = new ArrayList<>(1);
                // Selected indexes are zero-based while seq is one-based, so each index is shifted
                // by one: index 0 matches the row with seq 1.
                for (int num : rows) {
                    selectRows.add(num + 1);
                }

                List<Long> ids = new ArrayList<>();
                for (DynamicObject object : entryentity) {
                    int seq = object.getInt("seq");
                    long id = object.getLong("id");
                    // Rows without a positive id are skipped, so only rows carrying a stored
                    // record id can be deleted.
                    if (id > 0 && selectRows.contains(seq)) {
                        ids.add(id);
                    }
                }

                // When no selected row yields an id, nothing is deleted and the grid is not
                // rebuilt.
                if (CollectionUtil.isNotEmpty(ids)) {
                    DeleteServiceHelper.delete(OPENAPI_CALLBACK, new QFilter[]{new QFilter("id", QCP.in, ids)});
                    buildEntity();
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Close actions other than "add" leave the grid as it is.
        if (StringUtils.equals(evt.getActionId(), "add")) {
            buildEntity();
        }
    }

    private Object getApiid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object apiid = formShowParameter.getCustomParam(APIID);
        return apiid;
    }

    private void buildEntity() {
        int index;
        // The grid is cleared first so a rebuild replaces the rows instead of appending to them.
        getModel().deleteEntryData(ENTRYENTITY);
        Long apiId = (Long) getApiid();
        try {
            List<CallBackInfo> callbackUrlInfos = CallBackUtil.findCallbackUrl(apiId);
            // The infos are keyed by fid so each record id can find its own info; two infos with
            // the same fid make toMap throw IllegalStateException.
            Map<Long, CallBackInfo> callBackMap = callbackUrlInfos.stream().collect(Collectors.toMap(CallBackInfo::getFid, call -> call));
            QFilter[] filters = new QFilter[]{
                    new QFilter("apiid", QCP.equals, apiId)
            };
            DynamicObjectCollection callbacks = QueryServiceHelper.query(OPENAPI_CALLBACK,
                    "apiid.id,id,thirdid.name,thirdid.id,agentuserid.name,agentuserid.id", filters);
            if (callbacks.size() > 0) {
                for (DynamicObject obj : callbacks) {
                    // A record with no matching info gets null here; outInfo then yields empty
                    // URLs and status falls to the unavailable label.
                    CallBackInfo callBackInfo = callBackMap.get(obj.getLong("id"));
                    index = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue("id", obj.getLong("id"), index);
                    this.getModel().setValue("commurl", this.outInfo(callBackInfo, "commurl"), index);
                    this.getModel().setValue("pathVarUrl", this.outInfo(callBackInfo, "pathVarUrl"), index);
                    this.getModel().setValue("thirdname", obj.getString("thirdid.name"), index);
                    this.getModel().setValue("agentusername", obj.getString("agentuserid.name"), index);
                    // Status "1", compared ignoring case, gives the available label; any other
                    // value, including a missing info, gives the unavailable label.
                    this.getModel().setValue("status", "1".equalsIgnoreCase(this.outInfo(callBackInfo, "status"))
                            ? ResManager.loadKDString("可用", "OpenApiCallbackListPlugin_0", "bos-open-formplugin", new Object[0])
                            : ResManager.loadKDString("不可用", "OpenApiCallbackListPlugin_1", "bos-open-formplugin", new Object[0]), index);
                }
            }
        } catch (OpenApiException e) {
            // On an OpenApiException the grid keeps what was built before the failure, which is
            // nothing when the lookup itself throws, and a localized error is shown.
            String msg = ResManager.loadKDString("无法找到基本认证秘钥，请检查第三方应用配置。", "OpenApiCallbackListPlugin_3", "bos-open-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * Maps a field name, ignoring case, to the matching getter; a null info or an unknown name
     * gives "".
     */
    private String outInfo(CallBackInfo callBackInfo, String field) {
        if (callBackInfo == null) {
            return "";
        }
        if ("commurl".equalsIgnoreCase(field)) {
            return callBackInfo.getCommUrl();
        }
        if ("pathVarUrl".equalsIgnoreCase(field)) {
            return callBackInfo.getPathVarUrl();
        }
        if ("status".equalsIgnoreCase(field)) {
            return callBackInfo.getStatus();
        }
        return "";
    }

}

/*
 * Drives the form of a REST API built from a V2 custom API. On bind it makes v2api mandatory,
 * shows the sync button only in edit status, switches the query-parameter and request-body tabs by
 * HTTP method, and builds the 400 and 500 alternate responses. The sync operation first asks for
 * confirmation. On Yes, RestApiParser rebuilds the current API from the selected V2 API and the
 * whole view is refreshed; any error is shown as a message.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.open.v3.core.util.RestApiParser;
import kd.bos.openapi.form.util.FormOpener;

public class RestApiFromV2CustomApiFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        initControl();
        setBodyVisible();

        //其他响应
        Map<Integer, Map<String, Object>> statusMap = new TreeMap<>();
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        HttpStatusUtil.buildOtherResponse(getView(), statusMap);
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        BasedataEdit apiControl = (BasedataEdit) this.getView().getControl("v2api");
        apiControl.setMustInput(true);

        // Only EDIT status shows the sync button; every other status, such as new or view, hides
        // it.
        boolean isEditable = this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT;
        this.getView().setVisible(isEditable, "sync_btn");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("method".equals(propName)) {
            setBodyVisible();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("sync".equals(opKey)) {
            // The operation itself changes nothing; the actual sync waits for the "sync_ok"
            // confirmation in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("同步V2自定义API模型会清空当前API的信息并获取最新的V2自定义API模型信息，是否继续？"
                    , "RestApiFromV2CustomApiFormPlugin_1", "bos-open-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sync_ok"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String eventId = event.getCallBackId();
        // A No answer, or any other callback id, does nothing.
        if ("sync_ok".equalsIgnoreCase(eventId) && event.getResult() == MessageBoxResult.Yes) {
            try {
                DynamicObject restApi = this.getModel().getDataEntity(true);
                // With no V2 API selected this is null, the call below throws, and the catch shows
                // the error instead.
                DynamicObject v2Api = restApi.getDynamicObject("v2api");
                //以当前的V2API模型同步更新
                RestApiParser.parseByV2CustomApi(restApi, v2Api.getLong("id"),
                        RestApiParser.getV2CustomApiMetaByServiceType(v2Api.getString("apiservicetype")));

                // The parser is given the form's own data entity, so the whole view is refreshed
                // rather than single controls.
                this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。"
                        , "RestApiFromV2CustomApiFormPlugin_2", "bos-open-formplugin", new Object[]{}));
            } catch (Throwable e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    /**
     * 设置显隐
     */
    private void setBodyVisible() {
        String method = D.s(this.getModel().getValue("method"));
        // The comparison ignores case, so "get" also shows the query tab; every other method shows
        // the request body tab instead.
        if (method.equalsIgnoreCase(HttpMethod.GET.name())) {
            this.getView().setVisible(Boolean.TRUE, "tab_query_params");
            this.getView().setVisible(Boolean.FALSE, "tab_req_body");
        } else {
            this.getView().setVisible(Boolean.FALSE, "tab_query_params");
            this.getView().setVisible(Boolean.TRUE, "tab_req_body");
        }
    }
}

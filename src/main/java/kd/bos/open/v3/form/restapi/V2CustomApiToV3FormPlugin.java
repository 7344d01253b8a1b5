/*
 * Plugin for a dialog that picks a v2 custom API in the "v2api" base-data field to turn it into a
 * v3 API. It narrows the F7 picker by the "apiType" custom parameter. Viewing the selected API's
 * details opens that API's own form in a main tab instead. A successful "ok" returns the group id,
 * the API id and the form ids from RestApiParser to the parent and closes the dialog. "cancle"
 * returns only an operate marker and closes.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.open.v3.core.util.RestApiParser;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;

public class V2CustomApiToV3FormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering in registerListener attaches both listeners before the user can open or view
        // the field.
        BasedataEdit f7 = (BasedataEdit)this.getView().getControl("v2api");
        Consumer<BeforeF7ViewDetailEvent> listener = new BeforeF7ViewDetailEventConsumer(this);
        f7.addBeforeF7ViewDetailListener(listener);
        f7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        // Only "java" and "script" add a filter. Any other value, or none, leaves the picker list
        // as it is.
        String apiType = (String)formShowParameter.getCustomParam("apiType");

        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        if (param == null) {
            return;
        }
        // Filters are added to this list in place. When there is no list or no show parameter,
        // nothing is narrowed.
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        if (qFilters == null) {
            return;
        }
        // java对应服务类型为2, script = 3
        if ("java".equals(apiType)) {
            qFilters.add(createCommonQFilter("2"));
        } else if ("script".equals(apiType)) {
            qFilters.add(createCommonQFilter("3"));
        }
    }
    
    /**
     * Builds the shared picker condition. For example, "java" gives apiservicetype = "2" and
     * version = "2" and isasync != "1" and status in A, B, C.
     */
    private QFilter createCommonQFilter(String apiServiceType) {
        // 过滤条件：指定服务类型，rest api v2版本，非异步，状态为A/B/C
        return new QFilter("apiservicetype", "=", apiServiceType)
                .and(new QFilter("version", "=", "2"))
                .and(new QFilter("isasync", "!=", "1"))
                .and(new QFilter("status", "in", new String[]{"A", "B", "C"}));
    }


    /**
     * Holds the form so that, on a detail-view request, it can read the selected API and open that
     * API's own form.
     */
    public static final class BeforeF7ViewDetailEventConsumer implements Consumer<BeforeF7ViewDetailEvent> {
        private final AbstractFormPlugin form;

        public BeforeF7ViewDetailEventConsumer(AbstractFormPlugin form) {
            this.form = form;
        }

        @Override
        public void accept(BeforeF7ViewDetailEvent evt) {
            // Cancels the platform's default detail view, so only the form opened below appears.
            evt.setCancel(true);

            DynamicObject v2Api = this.form.getView().getModel().getDataEntity().getDynamicObject("v2api");
            String apiservicetype = v2Api.getString("apiservicetype");

            final BaseShowParameter showParameter = new BaseShowParameter();
            // The form id depends on the API's service type, and the pk id opens the chosen
            // record.
            showParameter.setFormId(RestApiParser.getV2CustomApiMetaByServiceType(apiservicetype));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(v2Api.getLong("id"));

            // When FormOpener.openTabIfExist returns true for this form id, no new form is shown.
            if (FormOpener.openTabIfExist(this.form, showParameter.getFormId(), new HashMap<>())) {
                return;
            }
            this.form.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Matches the operate key as it is spelled. The parent gets {"operate": "cancle"} before
        // the dialog closes.
        if ("cancle".equals(operateKey)) {
            Map<String, Object> data = new HashMap<>();
            data.put("operate", "cancle");
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // 父子界面交互，只有操作成功且点了确定，才执行
        if (!(operationResult.isSuccess() && operateKey.equals("ok"))) {
            return;
        }

        try {
            DynamicObject obj = this.getModel().getDataEntity();
            DynamicObject v2Api = obj.getDynamicObject("v2api");
            Map<String, Object> data = new HashMap<>();
            // Passes the dialog's own "groupId" custom parameter back to the parent unchanged.
            data.put("groupId", this.getView().getFormShowParameter().getCustomParam("groupId"));
            data.put("v2ApiId", v2Api.getLong("id"));

            String v2ApiType = v2Api.getString("apiservicetype");
            // Both form ids come from the same service type: the v2 custom API form and the v3
            // form the parent should open.
            data.put("v2ApiType", RestApiParser.getV2CustomApiMetaByServiceType(v2ApiType));
            data.put("openFormId", RestApiParser.getV3MetaByType(v2ApiType));
            data.put("isCustom", true);
            // The data is returned before the view closes, so it goes to the parent from the
            // still-open dialog.
            this.getView().returnDataToParent(data);
            this.getView().close();
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }
}

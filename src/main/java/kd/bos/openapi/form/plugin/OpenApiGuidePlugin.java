/*
 * Drives a guide page of clickable cards, each of which opens the definition form for one kind of
 * OpenAPI service. click maps the clicked control's key to a form id and an apiType, copies the
 * guide's own custom parameters into a new show parameter, and adds the type. Type "1" opens
 * modally over the guide; every other type opens in a new main tab of the parent view and then
 * closes the guide. afterCreateNewData fills the description text fields and hides the servlet
 * card when the servlet system parameter is off.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.form.util.ApiPluginUtil;

/**
 * 向导页界面
 */
public class OpenApiGuidePlugin extends AbstractFormPlugin implements ICloseCallBack {
    /**
     * 用于接收参数，区分是AI服务还是标准服务接口
     */
    private static final String KEY_API_SERVICE_TYPE = "apiservicetype";
    /**
     * 跳转页面标识：服务定义跳转
     */
    private static final String FORM_OPEN_API_SERVICE = "open_apiservice";
    // 新开发服务定义表单
    private static final String FORM_OPEN_API_SERVICE_NEW = "openapi_apilist";
    /**
     * 跳转页面标识：自定义接口定义跳转
     */
    private static final String FORM_OPEN_API_CUSTOMAPI = "openapi_customapi";
    /**
     * 跳转页面标识：脚本面板打开
     */
    private static final String FORM_OPEN_API_SCRIPTAPI = "openapi_scriptapi";

    // 自定义Servlet
    private static final String FORM_OPEN_API_SERVLET = "openapi_customservlet";
    /**
     * AI工作台
     */
    private static final String KEY_API_AI = "ai";
    /**
     * 标准服务
     */
    private static final String KEY_API_OPERATION = "operation";
    /**
     * 自定义服务
     */
    private static final String KEY_API_CUSTOM = "custom";

    /**
     * 脚本服务
     */
    private static final String KEY_API_SCRIPT = "script";

    /**
     * Keys of the local params map built in click; the type reaches the opened form under
     * apiservicetype, not under this name.
     */
    private static final String APITYPE = "apiType";

    private static final String FORMID = "formId";
    /**
     * 界面控件联动
     */
    private String[] buttons =
            {    "ai",    "operation",    "custom",    "script",
                    "opflex",    "cusflex",    "scrflex",    "op_name",    "op_de",
                    "cus_name",    "cus_de",    "scr_name",    "scr_de",    "servlet_name",
                    "servletflex",    "servlet_de"};
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All card, name and description controls are registered, but keys that click does not
        // recognise, such as operation, custom and script, end in an early return.
        this.addClickListeners(buttons);
    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Control only to read its key; all key matching ignores case.
        Control image = (Control)evt.getSource();
        Map<String, String> params = new HashMap<>(2);
        // 自定义服务
        if ("cusflex".equalsIgnoreCase(image.getKey())
            || "cus_name".equalsIgnoreCase(image.getKey())
                || "cus_de".equalsIgnoreCase(image.getKey())) {
            // The custom, standard and AI types use literal apiType strings, while the script and
            // servlet branches below use enum ordinals.
            params.put(APITYPE, "2");
            params.put(FORMID, FORM_OPEN_API_CUSTOMAPI);
        }
        // 标准服务
        else if ("opflex".equalsIgnoreCase(image.getKey())
            || "op_name".equalsIgnoreCase(image.getKey()) || "op_de".equalsIgnoreCase(image.getKey())) {
            params.put(APITYPE, "0");
            params.put(FORMID, FORM_OPEN_API_SERVICE_NEW);
        }
        // AI服务
        else if ("ai".equalsIgnoreCase(image.getKey())) {
            // AI is the only branch whose apiType is "1", which selects the modal path further
            // down.
            params.put(APITYPE, "1");
            params.put(FORMID, FORM_OPEN_API_SERVICE);
        } else if ("scrflex".equalsIgnoreCase(image.getKey())
                || "scr_name".equalsIgnoreCase(image.getKey())
                || "scr_de".equalsIgnoreCase(image.getKey())) {
            // 判断是否可有新脚本功能参数
            if (!ApiPluginUtil.isAllowNewScriptApi(this.getView())) {
                return;
            }
            // 脚本服务
            params.put(APITYPE, ApiServiceType.SCRIPT.ordinal() + "");
            params.put(FORMID, FORM_OPEN_API_SCRIPTAPI);
        } else {
            // Servlet服务
            if (!"servletflex".equalsIgnoreCase(image.getKey()) && !"servlet_name".equalsIgnoreCase(image.getKey())
                    && !"servlet_de".equalsIgnoreCase(image.getKey())) {
                // Any key outside the recognised groups leaves without opening a form.
                return;
            } else {
                params.put(APITYPE, ApiServiceType.CUSTSERVLET.ordinal() + "");
                params.put(FORMID, FORM_OPEN_API_SERVLET);
            }
        }

        String formId = params.get(FORMID);
        String apiType = params.get(APITYPE);
        BaseShowParameter showParameter = new BaseShowParameter();
        // The guide's custom params are forwarded first, so the apiservicetype value set below
        // replaces any inherited value with the same key.
        showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        showParameter.setFormId(formId);
        // A new main tab is the default; the AI branch switches this to modal.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(KEY_API_SERVICE_TYPE, apiType);
        if ("1".equals(apiType)) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
            this.getView().sendFormAction(this.getView());
        } else {
            // Non-AI forms are shown by the parent view rather than by the guide, because the
            // guide closes itself right after.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // servlet服务是否显示
        String allowServletStr =
                OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("isallowservletapi", "false");
        if ("false".equals(allowServletStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"servletflex"});
        }

        // Each large text field is given the localized description for its card.
        this.getModel().setValue("largetextfield",
                ResManager.loadKDString("零代码配置模式，将业务对象（单据、基础资料）的操作（保存，提交，查询等）一键发布成为OpenAPI，系统自动生成服务接口及服务契约。", "OpenApiGuidePlugin_0", "bos-open-formplugin"));
        this.getModel().setValue("largetextfield2",
                ResManager.loadKDString("Java插件开发模式，处理复杂业务场景。OpenAPI支持使用Java代码插件，解决复杂的业务场景，如调用微服务或对文件流、图像等进行处理。 ", "OpenApiGuidePlugin_1", "bos-open-formplugin"));
        this.getModel().setValue("largetextfield1",ResManager.loadKDString("AI服务是对接金蝶AI平台的一种特殊服务，可以将AI平台的命令与插件适配，并执行对应插件逻辑。", "OpenApiGuidePlugin_2", "bos-open-formplugin"));
        this.getModel().setValue("largetextfield3",ResManager.loadKDString("脚本开发模式，无需编译部署，即时生效。使用脚本，可实现多个API、微服务、函数库等之间的组合调用，开发便捷，部署灵活(生产环境不允许“新增/复制“脚本API)。", "OpenApiGuidePlugin_3", "bos-open-formplugin"));
        this.getModel().setValue("largetextfield4",ResManager.loadKDString("自定义Servlet插件，可直接处理HttpServletRequest及HttpServletResponse对象，适用于需要操控此对象的特殊业务需求场景。", "OpenApiGuidePlugin_4", "bos-open-formplugin"));
    }

}

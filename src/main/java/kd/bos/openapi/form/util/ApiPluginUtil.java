/*
 * Shared rules of the API edit forms (v1 service, v2 API editor, v3 REST API): header rows,
 * platform version, URL and number checks, plugin list check, ISV guards on save, digest template
 * and callback dialogs, the unit-test app prompt, and the switches that decide whether system
 * APIs are listed and new script APIs may be created.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiPluginUtil {
    private static final String RES = "bos-open-formplugin";
    private static final String HEADER_ENTRY = "headerentryentity";
    private static final String HEADER_NAME = "headername";
    private static final String HEADER_VALUE = "headerdefaultvalue";
    private static final String HEADER_DES = "headerdes";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String JSON_TYPE = "application/json";
    private static final List<String> CONTENT_TYPES = Arrays.asList(JSON_TYPE, "text/json", "application/xml", "text/xml");
    /** Form of the digest template editor (OpenApiDigestTextPlugin) and of the callback list. */
    private static final String FORM_DIGEST = "openapi_digest_text";
    private static final String FORM_CALLBACK_LIST = "openapi_callback_list";
    /** Fields whose change alone does not need the standard-API owner check on save. */
    private static final Set<String> SAVE_IGNORE_ISV = new HashSet<>(Arrays.asList("indigesttemplate",
            "outdigesttemplate", "discription", "cosmicver", "plugin", "is_extended", "isdesensitize"));
    /** Entries of an API editor and the column that stamps each row with its ISV. */
    private static final String[][] ISV_ENTRIES = {{"bodyentryentity", "body_isv"}, {"respentryentity", "resp_isv"},
            {"filter_entity", "filter_isv"}, {"orderby_entry", "order_isv"}};

    private ApiPluginUtil() {
    }

    /** v1: an API that only third-party apps may call cannot allow guests. */
    public static void visitButtonControl(IDataModel model, IFormView view) {
        boolean onlyThirdApp = DataUtil.x(model.getValue("isonlythirdappauth"));
        if (onlyThirdApp && DataUtil.x(model.getValue("allowguest"))) {
            model.setValue("allowguest", Boolean.FALSE);
        }
        view.setEnable(!onlyThirdApp, "allowguest");
    }

    /** v1: an API open to guests cannot be limited to third-party apps. */
    public static void allowguestControl(IDataModel model, IFormView view) {
        boolean guest = DataUtil.x(model.getValue("allowguest"));
        if (guest && DataUtil.x(model.getValue("isonlythirdappauth"))) {
            model.setValue("isonlythirdappauth", Boolean.FALSE);
        }
        view.setEnable(!guest, "isonlythirdappauth");
    }

    /** "true" when system APIs are listed: the view's visibleSysApi parameter, else the setting. */
    public static String getVisibleSysApi(IFormView view) {
        Object param = view.getFormShowParameter().getCustomParam("visibleSysApi");
        if (param != null) {
            return String.valueOf(param);
        }
        return System.getProperty("openapi.visibleSysApi", "false");
    }

    /** New script APIs are refused (with a tip) in production unless system parameter scriptapi_allow_operation is true. */
    public static boolean isAllowNewScriptApi(IFormView view) {
        if (SysUtil.isProdEnv() && "false".equals(kd.bos.openapi.common.spi.OpenApiDataServiceFactory.getOpenApiDataService()
                .getSysParameter("scriptapi_allow_operation", "false"))) {
            view.showTipNotification(ResManager.loadKDString("生产环境不允许新建脚本API。", "ApiPluginUtil_0", RES));
            return false;
        }
        return true;
    }

    /** Replaces the header rows by the default Content-Type and accesstoken rows. */
    public static void buildHeader(IDataModel model) {
        model.deleteEntryData(HEADER_ENTRY);
        int row = model.createNewEntryRow(HEADER_ENTRY);
        model.setValue(HEADER_NAME, CONTENT_TYPE, row);
        model.setValue(HEADER_VALUE, JSON_TYPE, row);
        model.setValue(HEADER_DES, ResManager.loadKDString("内容格式", "ApiPluginUtil_1", RES), row);
        row = model.createNewEntryRow(HEADER_ENTRY);
        model.setValue(HEADER_NAME, "accesstoken", row);
        model.setValue(HEADER_DES, ResManager.loadKDString("请求令牌", "ApiPluginUtil_2", RES), row);
    }

    /** After a load: a record without header rows gets the defaults, a Content-Type row without value JSON. */
    public static void preSetHeader(IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(HEADER_ENTRY);
        if (rows == null || rows.isEmpty()) {
            buildHeader(model);
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (CONTENT_TYPE.equalsIgnoreCase(row.getString(HEADER_NAME)) && StringUtil.isEmpty(row.getString(HEADER_VALUE))) {
                model.setValue(HEADER_VALUE, JSON_TYPE, i);
            }
        }
    }

    /** Sets the default value of a header row whose name was just entered; a repeated name is cleared. */
    public static void dealHeaderWhenChanged(IDataModel model, IFormView view, String headerName) {
        if (StringUtil.isEmpty(headerName)) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(HEADER_ENTRY);
        int same = 0;
        for (DynamicObject header : model.getEntryEntity(HEADER_ENTRY)) {
            if (headerName.equalsIgnoreCase(header.getString(HEADER_NAME))) {
                same++;
            }
        }
        if (same > 1) {
            model.setValue(HEADER_NAME, null, row);
            view.showTipNotification(String.format(ResManager.loadKDString("请求头 %1$s 已存在。", "ApiPluginUtil_3", RES), headerName));
        } else if (CONTENT_TYPE.equalsIgnoreCase(headerName)) {
            model.setValue(HEADER_VALUE, JSON_TYPE, row);
        }
    }

    /** A Content-Type header must name a JSON or XML type; another value is reset with a tip. */
    public static void validatorHeaders(IDataModel model, IFormView view) {
        DynamicObjectCollection rows = model.getEntryEntity(HEADER_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String value = row.getString(HEADER_VALUE);
            if (CONTENT_TYPE.equalsIgnoreCase(row.getString(HEADER_NAME)) && !CONTENT_TYPES.contains(StringUtil.trim(value))) {
                model.setValue(HEADER_VALUE, JSON_TYPE, i);
                view.showTipNotification(String.format(ResManager.loadKDString("Content-Type 只支持 %1$s。", "ApiPluginUtil_4", RES),
                        String.join(", ", CONTENT_TYPES)));
            }
        }
    }

    /** Version of the platform that new APIs are written for. */
    public static String getCosmicVer() {
        return System.getProperty("platform.version", "6.0");
    }

    /** A version must look like 5.0 or 5.0.1 and may not be newer than the platform's. */
    public static void matchCosmicVer(String ver, IFormView view) {
        if (StringUtil.isEmpty(ver)) {
            return;
        }
        if (!ver.matches("\\d+(\\.\\d+){0,3}")) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                    ResManager.loadKDString("版本号 %1$s 格式不正确，示例：5.0。", "ApiPluginUtil_5", RES), ver));
        }
        String current = getCosmicVer();
        if (compareVersion(ver, current) > 0) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                    ResManager.loadKDString("版本号不能高于当前平台版本 %1$s。", "ApiPluginUtil_6", RES), current));
        }
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** The URL shown to callers: the site address + kapi + the API's URL. */
    public static void setFullUrlformat(IDataModel model) {
        String url = DataUtil.s(model.getValue("urlformat"));
        String base = RequestContext.get().getClientFullContextPath();
        model.setValue("fullurlformat", StringUtil.isEmpty(url) ? "" : (base == null ? "" : base) + "kapi" + url);
    }

    /** The body grid holds query parameters for GET and the request body otherwise; its tab says which. */
    public static void bodyOrQueryTabVisible(IFormView view) {
        boolean isGet = "0".equals(DataUtil.s(view.getModel().getValue("httpmethod")));
        Map<String, Object> meta = new HashMap<>(1);
        meta.put("text", new LocaleString(isGet ? ResManager.loadKDString("Query参数", "ApiPluginUtil_7", RES)
                : ResManager.loadKDString("请求体", "ApiPluginUtil_8", RES)));
        view.updateControlMetadata("bodytab", meta);
    }

    /** A standard API may be saved by another developer only after it was extended (Modify). */
    public static void checkIsKingdee(IDataModel model) {
        if (IsvExtUtil.isStandardApi(DataUtil.s(model.getValue("isvid")))
                && !IsvExtUtil.isStandardApi(IsvExtUtil.getIsvId())
                && !DataUtil.x(model.getValue("is_extended"))) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("标准API不允许直接修改，请先扩展。", "ApiPluginUtil_9", RES));
        }
    }

    /** A form opened read-only (ISV check) cannot be saved. */
    public static void isAllowEdit(IDataModel model, IFormView view) {
        if (IsvControlUtil.isViewStatus(view)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("当前API为只读状态，不允许保存。", "ApiPluginUtil_10", RES));
        }
    }

    public static boolean isSaveIgnoreIsvId(String propName) {
        return SAVE_IGNORE_ISV.contains(propName);
    }

    /** Rows saved before rows carried an ISV belong to the API's own developer (set without change events). */
    public static void beforeLoadGetExtEntry(IDataModel model, String entityNumber) {
        String owner = DataUtil.s(model.getValue("isvid"));
        for (String[] entry : ISV_ENTRIES) {
            DynamicObjectCollection rows = model.getEntryEntity(entry[0]);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                if (StringUtil.isEmpty(rows.get(i).getString(entry[1]))) {
                    rows.get(i).set(entry[1], owner);
                }
            }
        }
    }

    /** A record with rows of another developer than its owner is marked as extended. */
    public static void beforeSaveSetExtEntry(IDataModel model, String entityNumber) {
        String owner = DataUtil.s(model.getValue("isvid"));
        for (String[] entry : ISV_ENTRIES) {
            for (DynamicObject row : model.getEntryEntity(entry[0])) {
                String isv = row.getString(entry[1]);
                if (StringUtil.isNotEmpty(isv) && !isv.equals(owner)) {
                    model.setValue("is_extended", Boolean.TRUE);
                    return;
                }
            }
        }
    }

    /** The plugin field holds a JSON list of {className, ...}; each class named once. */
    public static void checkPlugin(String appId, String operation, String pluginInfoStr, BeforeDoOperationEventArgs args,
                                   IFormView view, IDataModel model) {
        if (StringUtil.isEmpty(pluginInfoStr) || !pluginInfoStr.trim().startsWith("[")) {
            return;
        }
        JSONArray plugins;
        try {
            plugins = JSON.parseArray(pluginInfoStr);
        } catch (Exception e) {
            args.setCancel(true);
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("插件格式不正确。", "ApiPluginUtil_11", RES));
        }
        Set<String> names = new HashSet<>();
        for (Object item : plugins) {
            String className = item instanceof JSONObject ? ((JSONObject) item).getString("className") : null;
            if (className == null || !className.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                        ResManager.loadKDString("插件类名 %1$s 不正确。", "ApiPluginUtil_12", RES), className));
            }
            if (!names.add(className)) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                        ResManager.loadKDString("插件 %1$s 重复注册。", "ApiPluginUtil_13", RES), className));
            }
        }
    }

    /** Puts a picked property's multi-language caption into the row just added (index = row count). */
    public static void handleMulLang(IDataModel model, String field, ILocaleString name, int index) {
        if (name != null && index > 0) {
            model.setValue(field, name, index - 1);
        }
    }

    /** Opens the callback URLs of the saved API. */
    public static void callbackUrl(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        long pk = DataUtil.l(view.getModel().getDataEntity().getPkValue());
        if (pk <= 0) {
            view.showTipNotification(ResManager.loadKDString("请先保存API。", "ApiPluginUtil_14", RES));
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_CALLBACK_LIST);
        p.setCustomParam("apiid", pk);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /** Opens the digest template editor for field key; its text comes back under action id key. */
    public static void digestLogFormShow(String key, IDataModel model, IFormView view, String pluginName) {
        FormShowParameter p = digestForm(key, model, pluginName);
        p.setCustomParam("apiservicetype", DataUtil.s(model.getValue("apiservicetype")));
        view.showForm(p);
    }

    /** The same editor for a REST API, with the REST placeholders explained in tips. */
    public static void restApiDigestFormShow(String key, IDataModel model, IFormView view, String pluginName, String tips) {
        FormShowParameter p = digestForm(key, model, pluginName);
        p.setCustomParam("tips", tips);
        p.setCustomParam("v3", Boolean.TRUE);
        view.showForm(p);
    }

    private static FormShowParameter digestForm(String key, IDataModel model, String pluginName) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_DIGEST);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("scriptText", DataUtil.s(model.getValue(key)));
        p.setCloseCallBack(new CloseCallBack(pluginName, key));
        return p;
    }

    /**
     * The number is the last URL segment: letters, digits and '_' only. On save (evt given) the
     * URL must also be unused by another API. Returns false (with a message) when refused.
     */
    public static boolean validateNumberAndUrlFormat(BeforeDoOperationEventArgs evt, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String number = DataUtil.s(model.getValue("number"));
        String msg = null;
        if (StringUtil.isNotEmpty(number) && !number.matches("[A-Za-z0-9_]+")) {
            msg = ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "ApiPluginUtil_15", RES);
        } else if (evt != null) {
            String url = DataUtil.s(model.getValue("urlformat"));
            long pk = DataUtil.l(model.getDataEntity().getPkValue());
            if (StringUtil.isNotEmpty(url) && QueryServiceHelper.exists("openapi_apilist",
                    new QFilter[]{new QFilter("urlformat", "=", url), new QFilter("id", "<>", pk)})) {
                msg = String.format(ResManager.loadKDString("API地址 %1$s 已存在。", "ApiPluginUtil_16", RES), url);
            }
        }
        if (msg == null) {
            return true;
        }
        if (evt != null) {
            evt.setCancel(true);
            view.showErrorNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
        return false;
    }

    /** Checks an example against its type; with multiple time zones a DateTime may carry an offset. */
    public static void validatorMutiLang(ChangeData changeData, String propName, DataType type, String supportsmultipletimezone) {
        Object value = changeData.getNewValue();
        String text = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : DataUtil.s(value);
        if (StringUtil.isEmpty(text) || type == null) {
            return;
        }
        if (type == DataType.DATE_TIME && ("1".equals(supportsmultipletimezone) || "true".equalsIgnoreCase(supportsmultipletimezone))
                && text.matches("\"?\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})\"?")) {
            return;
        }
        type.validator(JSON.parse(text));
    }

    /** Saving an API already saved asks first (answer comes back as update_api). */
    public static void confirmBeforeSave(IFormView view, BeforeItemClickEvent evt) {
        if (DataUtil.l(view.getModel().getDataEntity().getPkValue()) <= 0) {
            return;
        }
        evt.setCancel(true);
        String msg = ApiStatus.DISABLE.getCode().equals(DataUtil.s(view.getModel().getValue("status")))
                ? ResManager.loadKDString("确认保存对API的修改吗？", "ApiPluginUtil_17", RES)
                : ResManager.loadKDString("API已启用，保存后修改立即对调用方生效，确认保存吗？", "ApiPluginUtil_18", RES);
        view.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("update_api"));
    }

    /** Testing needs the unit-test app; without it the user is asked to create it (answer: apitest). */
    public static void createTest3rdApp(BeforeItemClickEvent evt, AbstractFormPlugin plugin) {
        if ("has3rdApp".equals(new OpenApiTestUtil().checkIsHasApitest3rdApp())) {
            return;
        }
        evt.setCancel(true);
        plugin.getView().showConfirm(ResManager.loadKDString("测试API需要创建测试用第三方应用，是否创建？", "ApiPluginUtil_19", RES),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("apitest"));
    }

    /** A copy made as async (or sync) gets the flag and the /v2/async URL prefix to match. */
    public static void updateAsyncUrlFlag(String isasync, IDataModel model) {
        boolean async = "true".equalsIgnoreCase(isasync);
        model.setValue("isasync", async ? AsyncTypeEnum.ASYNC.getValue() : "0");
        String url = DataUtil.s(model.getValue("urlformat"));
        if (async && url.startsWith("/v2/") && !url.startsWith("/v2/async/")) {
            model.setValue("urlformat", "/v2/async" + url.substring(3));
        } else if (!async && url.startsWith("/v2/async/")) {
            model.setValue("urlformat", "/v2" + url.substring("/v2/async".length()));
        }
    }
}

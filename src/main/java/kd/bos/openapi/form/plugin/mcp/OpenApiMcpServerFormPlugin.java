/*
 * Backs the MCP server port form: it limits the target API picker by api_type, and when an API is
 * picked it looks that record up to fill cloud, app, two tool names and the sensitive-operation
 * flag. Unchecking that flag for a sensitive API opens a Yes/No dialog, and confirmCallBack
 * restores the flag unless the answer is Yes. Before save, modify and save are blocked when
 * McpDevUtil.isMcpDevAllowed() is false, and a second binding of the same API is refused. Existing
 * records open read-only and show the stored tag column as YAML in a code editor. After a
 * successful save, legacy YAML tag columns are rewritten as JSON, then the editor is reloaded.
 */
package kd.bos.openapi.form.plugin.mcp;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * MCP服务端口单表单页面插件
 */
public class OpenApiMcpServerFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(OpenApiMcpServerFormPlugin.class);
    /**
     * TAG_FIELDS and MAIN_COLS are paired by index: convertSourceYamlToJson writes the full JSON
     * to TAG_FIELDS[i] and a copy cut to 250 bytes to MAIN_COLS[i], so both arrays must keep the
     * same order and length.
     */
    private static final String[] TAG_FIELDS = { "fsource_yaml_tag", "fbefore_condition_tag",
            "fafter_condition_tag", "ferr_recovery_tag" };
    private static final String[] MAIN_COLS = { "fsource_yaml", "fbefore_condition", "fafter_condition",
            "ferr_recovery" };

    /**
     * Operation codes on openapi_apilist records that mark an API as sensitive; List.contains
     * matches them exactly and case-sensitively.
     */
    private static final List<String> v2ApiSensitiveOps = Arrays.asList("delete", "unaudit");
    /**
     * Sensitive operation_number codes for open_rest_api records, covering the single, entry and
     * batch delete and unaudit variants.
     */
    private static final List<String>  v3ApiSensitiveOps = Arrays.asList("delete_one", "unaudit", "delete_one_entry", "delete_batch", "delete_batch_entry", "unaudit_batch");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes beforeF7Select run for the api_id picker; the null check lets the
        // form open when that control is absent.
        BasedataEdit apiIdEdit = this.getView().getControl("api_id");
        if (apiIdEdit != null) {
            apiIdEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 弹出api F7时根据api类型过滤数据
     *
     * @param  evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        // Only the api_id picker is filtered; F7 events from any other control pass through
        // unchanged.
        if ("api_id".equals(source.getKey())) {
            Object apiType = this.getModel().getValue("api_type");
            // With no api_type chosen yet, the picker opens without custom filters.
            if (apiType == null || apiType.toString().isEmpty()) {
                return;
            }
            // 设置F7过滤条件
            List<QFilter> filters = new java.util.ArrayList<>();
            String typeStr = apiType.toString();

            // Both types require enable=1, but the vendor is matched on isvid for openapi_apilist
            // and on isv for open_rest_api, because the two entities name that field differently.
            if ("openapi_apilist".equals(typeStr)) {
                // openapi_apilist类型：查询enable=1且isvid=kingdee
                filters.add(new QFilter("enable", "=", "1"));
                filters.add(new QFilter("isvid", "=", "kingdee"));
            } else if ("open_rest_api".equals(typeStr)) {
                // open_rest_api类型：查询enable=1且isv=kingdee
                filters.add(new QFilter("enable", "=", "1"));
                filters.add(new QFilter("isv", "=", "kingdee"));
            }

            // For any other api_type the list stays empty, so no custom filter is set and the
            // picker lists every record.
            if (!filters.isEmpty()) {
                evt.setCustomQFilters(filters);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("api_id".equals(name)) {
            // Each new API choice recomputes cloud, app, both tool names and the sensitive flag
            // from the database.
            this.fillCloudAndApp();
        } else if ("is_sensitive_operate".equals(name)) {
            Object value = this.getModel().getValue("is_sensitive_operate");
            if (value instanceof Boolean) {
                Boolean isSensitiveOperate = (Boolean) value;
                // Only a change to false on an API that checkIsSensitiveOp reports as sensitive
                // opens the dialog. Checking the box, or unchecking it for a non-sensitive API,
                // happens silently. The model already holds false while the dialog is open.
                if (!isSensitiveOperate && this.checkIsSensitiveOp()) {
                    // 当目标api是敏感操作时，禁止用户取消勾选
                    // 弹出确认对话框，确认是否修改
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isSensitiveOperate", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("当前所选目标API为敏感操作类型，确认是否修改?",
                                    "OpenApiMcpServerFormPlugin_2", "bos-open-formplugin"),
                            MessageBoxOptions.YesNo, confirmCallBacks);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callback = evt.getCallBackId();
        if ("isSensitiveOperate".equals(callback)) {
            // No, or any other result than Yes, sets the flag back to true. That setValue fires
            // propertyChanged again with true, which opens no dialog, so the restore does not
            // loop.
            if (evt.getResult() != MessageBoxResult.Yes) {
                // 用户取消确认，恢复原值
                this.getModel().setValue("is_sensitive_operate", true);
            }
        }
    }

    /**
     * 检查是否是敏感操作的API
     *
     * @return 是否是敏感操作的API
     */
    private boolean checkIsSensitiveOp() {
        // The API record is read again from the database rather than taken from the checkbox, so
        // the answer reflects the stored operation code.
        Object apiId = this.getModel().getValue("api_id");
        Object apiType = this.getModel().getValue("api_type");
        if (apiId == null || apiType == null) {
            return false;
        }
        long id;
        // api_id may arrive as a loaded DynamicObject or as a raw id value, so both forms are
        // reduced to a long.
        if (apiId instanceof DynamicObject) {
            id = ((DynamicObject) apiId).getLong("id");
        } else {
            id = Long.parseLong(apiId.toString());
        }
        // An id of 0 means no API record is selected, so nothing can be sensitive.
        if (id == 0) {
            return false; // id为0时兜底判断
        }
        String typeStr = apiType.toString();
        if ("openapi_apilist".equals(typeStr)) {
            DynamicObject api = QueryServiceHelper.queryOne("openapi_apilist",
                    "operation", new QFilter[] {
                            new QFilter("id", "=", id)
                    });
            if (api != null) {
                String operation = api.getString("operation");
                if (operation != null && v2ApiSensitiveOps.contains(operation)) {
                    return true;
                }
            }
        } else if ("open_rest_api".equals(typeStr)) {
            DynamicObject api = QueryServiceHelper.queryOne("open_rest_api",
                    "operation_number", new QFilter[] {
                            new QFilter("id", "=", id)
                    });
            if (api != null) {
                String operation = api.getString("operation_number");
                if (operation != null && v3ApiSensitiveOps.contains(operation)) {
                    return true;
                }
            }
        }
        // 其他情况，默认非敏感操作
        return false;
    }

    /**
     * Fills the fields derived from the chosen API. It is the only place that sets
     * is_sensitive_operate from the API's operation code; both branches use the same tool-name
     * rules, but the method and path are taken from different columns.
     */
    private void fillCloudAndApp() {
        Object apiId = this.getModel().getValue("api_id");
        Object apiType = this.getModel().getValue("api_type");

        // A cleared api_id or api_type blanks cloud, app and both tool names. An id of 0 further
        // down returns early and leaves them as they were.
        if (apiId == null || apiType == null) {
            this.getModel().setValue("cloud", null);
            this.getModel().setValue("app", null);
            this.getModel().setValue("tool_name", null);
            this.getModel().setValue("tool_name_new", null);
            return;
        }

        long id;
        if (apiId instanceof DynamicObject) {
            id = ((DynamicObject) apiId).getLong("id");
        } else {
            id = Long.parseLong(apiId.toString());
        }

        if (id == 0) {
            return;
        }

        String typeStr = apiType.toString();
        try {
            if ("openapi_apilist".equals(typeStr)) {
                DynamicObject api = QueryServiceHelper.queryOne("openapi_apilist",
                        "appid.number,appid.bizcloud.number,urlformat,httpmethod,operation",
                        new QFilter[] {
                                new QFilter("id", "=", id)
                        });
                if (api != null) {
                    String cloud = api.getString("appid.bizcloud.number");
                    String app = api.getString("appid.number");
                    String uri = api.getString("urlformat");
                    // V2 api的httpmethod是数字，0表示get，其他按post处理
                    String method = "0".equals(api.getString("httpmethod")) ? "GET" : "POST";

                    // tool_name leaves out cloud and app; tool_name_new puts them in front. With
                    // cloud "FI", app "AR", POST and "/v2/ar/save", tool_name is post_v2_ar_save
                    // and tool_name_new is fi_ar_post_v2_ar_save.
                    this.getModel().setValue("tool_name", this.buildToolName(null, null, method, uri));
                    this.getModel().setValue("tool_name_new", this.buildToolName(cloud, app, method, uri));

                    this.getModel().setValue("app", app);
                    this.getModel().setValue("cloud", cloud);
                    this.getView().updateView("tool_name");
                    this.getView().updateView("tool_name_new");
                    // 如果是敏感操作,勾选"是否敏感操作"
                    String operation = api.getString("operation");
                    if (operation != null && v2ApiSensitiveOps.contains(operation)) {
                        // This setValue fires propertyChanged. Setting true never prompts, and
                        // setting false here only happens for a non-sensitive API, so
                        // checkIsSensitiveOp is false and no dialog appears.
                        this.getModel().setValue("is_sensitive_operate", true);
                    } else {
                        this.getModel().setValue("is_sensitive_operate", false);
                    }
                }
            } else if ("open_rest_api".equals(typeStr)) {
                DynamicObject api = QueryServiceHelper.queryOne("open_rest_api",
                        "app.number,app.bizcloud.number,route_unique_key,operation_number",
                        new QFilter[] {
                                new QFilter("id", "=", id)
                        });
                if (api != null) {
                    String cloud = api.getString("app.bizcloud.number");
                    String app = api.getString("app.number");
                    String routeKey = api.getString("route_unique_key");

                    // route key 含空格时按 "请求方法 路径" 拆分
                    String method = null;
                    String uri = routeKey;
                    // A route_unique_key without a space is taken as the whole path, and the
                    // method part of the tool name is left out.
                    if (routeKey != null && routeKey.contains(" ")) {
                        // The split limit of 2 keeps any later whitespace in uri. For example,
                        // "POST  /v3/ar/save" gives method POST and uri /v3/ar/save.
                        String[] parts = routeKey.trim().split("\\s+", 2);
                        method = parts[0];
                        uri = parts[1];
                    }
                    this.getModel().setValue("tool_name", this.buildToolName(null, null, method, uri));
                    this.getModel().setValue("tool_name_new", this.buildToolName(cloud, app, method, uri));
                    this.getModel().setValue("app", app);
                    this.getModel().setValue("cloud", cloud);
                    this.getView().updateView("tool_name");
                    this.getView().updateView("tool_name_new");
                    // 如果是敏感操作,勾选"是否敏感操作"
                    String operation = api.getString("operation_number");
                    if (operation != null && v3ApiSensitiveOps.contains(operation)) {
                        this.getModel().setValue("is_sensitive_operate", true);
                    } else {
                        this.getModel().setValue("is_sensitive_operate", false);
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are only logged, so fields set before the failure keep their new values
            // and the property change is not undone.
            this.log.error("fillCloudAndApp失败", ex);
        }
    }

    /**
     * 根据 method + uri 组装工具名称: cloud_app_method_uri
     */
    private String buildToolName(String cloud, String app, String method, String uri) {
        StringBuilder sb = new StringBuilder();
        if (cloud != null && !cloud.trim().isEmpty()) {
            sb.append(cloud.trim().toLowerCase());
        }
        if (app != null && !app.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(app.trim().toLowerCase());
        }
        if (method != null && !method.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(method.trim().toLowerCase());
        }
        if (uri != null && !uri.trim().isEmpty()) {
            // 1. 将/、{}和空白替换成下划线
            // 2. 将多个下划线合并成一个
            // 3. 去除首尾的下划线
            String normalized = uri.trim()
                    .replaceAll("[/{}\\s]+", "_")
                    .replaceAll("_+", "_");
            if (normalized.startsWith("_")) {
                normalized = normalized.substring(1);
            }
            if (normalized.endsWith("_")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            // A path made only of separators, such as "/", becomes empty and adds nothing to the
            // name.
            if (!normalized.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('_');
                }
                sb.append(normalized.toLowerCase());
            }
        }
        return sb.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            // When McpDevUtil.isMcpDevAllowed() returns false, only modify and save are cancelled;
            // every other operation runs.
            if (!McpDevUtil.isMcpDevAllowed() && ("modify".equals(operateKey) || "save".equals(operateKey))) {
                this.getView().showTipNotification(ResManager.loadKDString("生产环境不允许执行此操作。",
                        "OpenApiMcpServerListPlugin_19", "bos-open-formplugin"));
                args.setCancel(true);
                return;
            }
            // 保存前检查该API是否已经在MCP服务端口表中存在
            if ("save".equals(operateKey)) {
                this.checkApiIdDuplicate(args);
            }
        } catch (Exception e) {
            // An exception thrown while checking is logged without calling setCancel, so the
            // operation goes on.
            this.log.error("beforeDoOperation异常", e);
        }
    }

    /**
     * 检查api是否已经在MCP服务端口表中存在
     *
     * @param args 操作事件参数, 可用于取消操作
     */
    private void checkApiIdDuplicate(BeforeDoOperationEventArgs args) {
        // Allows at most one open_mcp_ext record for each pair of api_type and api_id.
        Object apiId = this.getModel().getValue("api_id");
        Object apiType = this.getModel().getValue("api_type");

        if (apiId == null || apiType == null) {
            return;
        }

        long apiIdValue;
        if (apiId instanceof DynamicObject) {
            apiIdValue = ((DynamicObject) apiId).getLong("id");
        } else {
            apiIdValue = Long.parseLong(apiId.toString());
        }

        if (apiIdValue == 0) {
            return;
        }

        // 获取当前表单的主键,新增时为null
        Object currentId = this.getModel().getDataEntity().getPkValue();

        QFilter typeFilter = new QFilter("api_type", "=", apiType.toString());
        QFilter idFilter = new QFilter("api_id", "=", apiIdValue);

        // 修改模式下排除当前记录
        if (currentId != null) {
            String currentIdStr = currentId.toString();
            if (!"0".equals(currentIdStr)) {
                // For example, editing record 100 that is bound to API 5 queries api_id=5 and
                // id!=100, so the record does not count as its own duplicate.
                idFilter = idFilter.and(new QFilter("id", "!=", Long.parseLong(currentIdStr)));
            }
        }

        // queryOne returns any one matching row, and only whether one exists matters here.
        DynamicObject existing = QueryServiceHelper.queryOne("open_mcp_ext", "id",
                new QFilter[] { typeFilter, idFilter });

        if (existing != null) {
            // 该API已被绑定为MCP服务,不允许重复新增
            this.getView().showTipNotification(ResManager.loadKDString("该API已被绑定为MCP服务，不允许重复新增。",
                    "OpenApiMcpServerFormPlugin_0", "bos-open-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            // 新增状态不处理
            OperationStatus os = this.getView().getFormShowParameter().getStatus();
            // New records stay editable; only records that already exist are switched to
            // read-only.
            if (os == OperationStatus.ADDNEW) {
                return;
            }
            // 编辑界面：只读控制
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().cacheFormShowParameter();
            //开发环境下才可以放开这两个操作
            this.getView().setVisible(McpDevUtil.isMcpDevAllowed(),new  String[]{"bar_modify","bar_save"});
            this.loadSourceYaml();
        } catch (Exception ex) {
            this.log.error("afterBindData异常", ex);
        }
    }

    /**
     * 加载source_yaml检视内容
     */
    private void loadSourceYaml() {
        try {
            // Reads fsource_yaml_tag straight from t_openapi_mcp_server on the sys route instead
            // of from the model, then shows it as YAML in the codeeditap control.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue == null || "0".equals(pkValue.toString())) {
                // 新增状态，不处理
                return;
            }

            long fid = Long.parseLong(pkValue.toString());
            String sql = "SELECT fsource_yaml_tag FROM t_openapi_mcp_server WHERE fid=?";
            // The single positional ? is bound by the one parameter in the array; the ":fid" name
            // serves only as a label.
            SqlParameter[] params = { new SqlParameter(":fid", Types.BIGINT, fid) };
            String jsonContent = DB.query(DBRoute.of("sys"), sql, params, rs -> {
                if (rs.next()) {
                    return rs.getString("fsource_yaml_tag");
                }
                return null;

            });

            // A missing row or a blank column leaves the code editor as it was.
            if (jsonContent != null && !jsonContent.trim().isEmpty()) {
                // 将JSON转换为YAML格式显示
                String yamlContent = this.jsonToYaml(jsonContent.trim());
                CodeEdit codeEdit = this.getView().getControl("codeeditap");
                if (codeEdit != null && yamlContent != null) {
                    codeEdit.setText(yamlContent);
                }
            }
        } catch (Exception e) {
            this.log.error("加载source_yaml失败", e);
        }
    }

    /**
     * 将JSON字符串转换为YAML字符串
     *
     * @param json JSON格式字符串
     * @return YAML格式字符串
     */
    private String jsonToYaml(String json) {
        // Input starting with "[" is parsed as an array and anything else as an object;
        // LinkedHashMap keeps the key order. Block style puts each key on its own line, so
        // {"a":1,"b":[2]} becomes the lines "a: 1", "b:" and "- 2". allowUnicode writes non-ASCII
        // text as-is. If parsing fails, the input is returned unchanged and shown as raw text.
        try {
            // 解析JSON
            Object jsonObj;
            if (json.startsWith("[")) {
                jsonObj = com.alibaba.fastjson.JSON.parseArray(json);
            } else {
                jsonObj = com.alibaba.fastjson.JSON.parseObject(json, LinkedHashMap.class);
            }

            // 转换为YAML
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setAllowUnicode(true);
            Yaml yaml = new Yaml(options);
            return yaml.dump(jsonObj);
        } catch (Exception e) {
            this.log.error("JSON转YAML失败", e);
            // 如果转换失败，返回原始JSON
            return json;
        }
    }

    /**
     * 从数据库查询JSON数据，转换为YAML并显示到对应字段
     *
     * @param fieldKey 字段标识（source_yaml, before_condition, after_condition, err_recovery）
     */
    private void displayFieldAsYaml(String fieldKey) {
        // Builds the column name from fieldKey, so "before_condition" reads fbefore_condition_tag.
        // The result goes into the model field named fieldKey itself.
        try {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue == null || "0".equals(pkValue.toString())) {
                return;
            }

            long fid = Long.parseLong(pkValue.toString());

            // 直接从数据库查询 _tag 字段的值
            String colName = "f" + fieldKey + "_tag";
            String sql = "SELECT " + colName + " FROM t_openapi_mcp_server WHERE fid=?";
            SqlParameter[] params = { new SqlParameter(":fid", Types.BIGINT, fid) };
            String content = DB.query(DBRoute.of("sys"), sql, params, rs -> {
                if (rs.next()) {
                    return rs.getString(colName);
                }
                return null;
            });

            if (content != null && !content.trim().isEmpty()) {
                String trimmed = content.trim();
                // 仅JSON内容转换为YAML，其他内容保持原样
                String displayValue;
                // Only content starting with "{" or "[" is treated as JSON; anything else, such as
                // legacy YAML, is shown exactly as stored.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    // JSON内容
                    displayValue = this.jsonToYaml(trimmed);
                } else {
                    // 非JSON内容直接展示
                    displayValue = trimmed;
                }
                this.getModel().setValue(fieldKey, displayValue);
                this.getView().updateView(fieldKey);
            }
        } catch (Exception e) {
            this.log.error("显示字段" + fieldKey + "为YAML失败", e);
        }
    }

    /**
     * 存量旧数据，其中的_tag列存的是yaml，转成json存储
     */
    private void convertSourceYamlToJson() {
        // Uses one SELECT to read all four tag columns, then writes a single UPDATE that only
        // touches the columns it converted, so unchanged columns are never written.
        try {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue == null || "0".equals(pkValue.toString())) {
                return;
            }

            long fid = Long.parseLong(pkValue.toString());
            String sql = "SELECT fsource_yaml_tag, fbefore_condition_tag, fafter_condition_tag, ferr_recovery_tag FROM t_openapi_mcp_server WHERE fid=?";
            SqlParameter[] params = { new SqlParameter(":fid", Types.BIGINT, fid) };

            DB.query(DBRoute.of("sys"), sql, params, rs -> {
                if (!rs.next()) {
                    return null;
                }

                StringBuilder setClauses = new StringBuilder();
                List<SqlParameter> paramList = new ArrayList<>();

                for (int idx = 0; idx < TAG_FIELDS.length; idx++) {
                    String content = rs.getString(TAG_FIELDS[idx]);
                    if (content != null && !content.trim().isEmpty()) {
                        String trimmed = content.trim();
                        // 只有yaml字段需要处理
                        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                            try {
                                // SafeConstructor builds only standard YAML types such as maps,
                                // lists, strings and numbers, never arbitrary Java classes.
                                org.yaml.snakeyaml.Yaml yaml = new org.yaml.snakeyaml.Yaml(new SafeConstructor());
                                Object yamlObj = yaml.load(trimmed);
                                if (yamlObj != null) {
                                    // WriteNonStringKeyAsString writes YAML keys such as 1 or true
                                    // as "1" and "true", so the output is a JSON object with
                                    // string keys.
                                    String jsonStr = com.alibaba.fastjson.JSON.toJSONString(yamlObj,
                                            com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
                                    if (setClauses.length() > 0) {
                                        setClauses.append(", ");
                                    }
                                    // Each converted column adds two placeholders, the tag column
                                    // and then its main column. paramList is filled in the same
                                    // order, and fid goes last for the WHERE clause.
                                    setClauses.append(TAG_FIELDS[idx]).append("=?");
                                    paramList.add(new SqlParameter(":" + TAG_FIELDS[idx], Types.VARCHAR, jsonStr));
                                    // 主字段，最多保存250字节
                                    String mainVal = jsonStr;
                                    byte[] bytes = mainVal.getBytes(StandardCharsets.UTF_8);
                                    // Cutting at 250 bytes could split a UTF-8 character, so len
                                    // moves back over continuation bytes (10xxxxxx). For example,
                                    // a 3-byte character at indexes 249 to 251 gives len 249, and
                                    // that whole character is dropped.
                                    if (bytes.length > 250) {
                                        int len = 250;
                                        // 从最大长度开始向前查找，确保不截断UTF-8多字节字符
                                        while (len > 0 && (bytes[len] & 0xC0) == 0x80) {
                                            len--;
                                        }
                                        mainVal = new String(bytes, 0, len, StandardCharsets.UTF_8);
                                    }
                                    setClauses.append(", ").append(MAIN_COLS[idx]).append("=?");
                                    paramList.add(new SqlParameter(":" + MAIN_COLS[idx], Types.VARCHAR, mainVal));
                                }
                            } catch (Exception ex) {
                                // A column that fails to parse is logged and skipped, and the
                                // other columns are still converted.
                                this.log.error("转换字段" + TAG_FIELDS[idx] + "为JSON失败", ex);
                            }
                        }
                    }
                }

                // If no column needed converting, no UPDATE is issued.
                if (setClauses.length() > 0) {
                    paramList.add(new SqlParameter(":fid", Types.BIGINT, fid));
                    String updateSql = "UPDATE t_openapi_mcp_server SET " + setClauses + " WHERE fid=?";
                    // The UPDATE runs inside the query's result-set handler, while the SELECT's
                    // result set is still open.
                    DB.execute(DBRoute.of("sys"), updateSql, paramList.toArray(new SqlParameter[0]));
                }
                return null;
            });
        } catch (Exception e) {
            this.log.error("转换旧YAML为JSON失败", e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            String operateKey = args.getOperateKey();
            if ("modify".equals(operateKey)) {
                // 点击修改后，进入编辑状态
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                // 设置状态未发布
                this.getModel().setValue("register_status", "UNPUBLISH");
                this.getView().updateView("register_status");
            } else if ("save".equals(operateKey)) {
                // 点击保存后，返回只读状态
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    // 保存成功后设置为只读状态, 隐藏保存成功的提示
                    args.getOperationResult().setShowMessage(false);
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().cacheFormShowParameter();
                    // After a save only bar_modify is shown again; bar_save keeps its current
                    // visibility.
                    this.getView().setVisible(true,new  String[]{"bar_modify"});
                    // 旧数据，检视内容json重新赋值
                    this.convertSourceYamlToJson();
                    // 重新加载yaml
                    this.loadSourceYaml();
                    this.getView().updateView();
                }
            }
        } catch (Exception e) {
            this.log.error("afterDoOperation异常", e);
        }
    }

}

/*
 * Backs the editing form for a REST API definition, keeping the resource path, the four
 * request-parameter grids (path, query, body, header), the response grids and the derived fields
 * (full URL, route unique key, examples) consistent while the user edits. Field edits arrive in
 * propertyChanged and are routed by field key to helpers that reset examples, check them against a
 * Schema built from the row's type and ext JSON, or show and hide the edit_ext_cfg row action.
 * Operations are vetted in beforeDoOperation (ownership, enabled state, path rules) and finished
 * in afterDoOperation, which often opens a child form whose result returns through closedCallBack
 * under the same action id. The page cache holds per-status-code response templates and a one-shot
 * V2 conversion marker, and extend mode limits which rows may be added or deleted.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.FlexSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.model.util.FieldCollectionMeta;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.core.util.KTypeReference;
import kd.bos.open.v3.core.util.RestApiParser;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.open.v3.form.util.UriFormatUtil;
import kd.bos.open.v3.form.util.V2ToV3Util;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.url.UrlService;

/**
 * open_rest_api form plugin
 */
public class BaseRestApiFormPlugin extends AbstractFormPlugin implements RestApiCommonConst, TabSelectListener {
    /**
     * Shared class-wide logger; the mock-data builders write the incoming data map to it before
     * filling examples.
     */
    public static Log logger = LogFactory.getLog(BaseRestApiFormPlugin.class);
    /**
     * 需要显示编辑按钮的字段schema类型
     */
    private static final HashSet<Object> showSchemaType = new HashSet<>(Arrays.asList(SchemaType.STRING.getTypeName(),
            SchemaType.LONG.getTypeName(),
            SchemaType.INTEGER.getTypeName(),
            SchemaType.DATETIME.getTypeName(),
            SchemaType.DATE_ONLY.getTypeName(),
            SchemaType.TIME_ONLY.getTypeName()));

    /**
     * Runs once when the plugin is set up, before any data is bound, so the grid listeners are in
     * place for the first render; items other than edit_ext_cfg start unlocked.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 按字段类型设置扩展配置按钮的可见性
        setExtCfgVisible(false);
    }

    // 设置编辑扩展配置是否可见
    private void setExtCfgVisible(boolean isLocked) {
        // The four request grids use the same naming pattern (entry key, its type column, its
        // operation column), so one helper covers them all; beforeDoOperation calls this again for
        // modify, save and extend.
        setExtCfgVisible("open_rest_req_paths", "req_path_type", "req_path_oper", isLocked);
        setExtCfgVisible("open_rest_req_querys", "req_query_type", "req_query_oper", isLocked);
        setExtCfgVisible("open_rest_req_body", "req_body_type", "req_body_oper", isLocked);
        setExtCfgVisible("open_rest_req_head", "req_head_type", "req_head_oper", isLocked);
    }

    // 设置编辑扩展配置是否可见
    private void setExtCfgVisible(String openRestEntrty, String reqTypeBy, String reqOper, boolean isLocked) {
        // The listener runs as each grid cell is packaged for the client. Only the operation
        // column whose key equals reqOper is touched; there, edit_ext_cfg is hidden when the row's
        // type is not one of the six names in showSchemaType, and every other item is made visible
        // and given the isLocked flag. For example, a row whose type is SchemaType.STRING's name
        // keeps edit_ext_cfg visible, while any type outside the set hides it.
        EntryGrid entryGrid = (EntryGrid) getControl(openRestEntrty);
        entryGrid.addPackageDataListener(pkEvent -> {
            // The type is read from the row being packaged, so each row decides its own visibility
            // even within one grid.
            Object reqType = pkEvent.getRowData().get(reqTypeBy);
            if (pkEvent.getSource() instanceof OperationColumn && reqOper.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                // An operation column's formatted value is the list of its action items, which is
                // why it can be cast and changed in place here.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // A hidden edit_ext_cfg item skips the lock call; only visible items take the
                    // isLocked value.
                    if ("edit_ext_cfg".equalsIgnoreCase(operationColItem.getOperationKey()) && !showSchemaType.contains(reqType)) {
                        operationColItem.setVisible(false);
                    } else {
                        operationColItem.setVisible(true);
                        operationColItem.setLocked(isLocked);
                    }
                }
            }
        });
    }

    /**
     * Clicks are wired for the path-parsing button and the two digest buttons; the HTTP-status tab
     * gets this plugin as its listener so tabSelected can rebuild the response grid for the chosen
     * status code.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("buttonbaseuriparam", "req_digest", "resp_digest");
        Tab tab = (Tab) this.getView().getControl("tabap_httpcode");
        tab.addTabSelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control button = (Control) evt.getSource();
        // The path button re-reads resource_path, normalizes it and rebuilds the path and query
        // grids from it; a failed check or an empty result stops before any grid is cleared.
        if ("buttonbaseuriparam".equals(button.getKey())) {
            String originalPath = (String) this.getModel().getValue("resource_path");
            originalPath = validateAndFormatPath(originalPath);
            if (originalPath == null) {
                return;
            }
            extractUriPathVariables(originalPath);
        } else if ("req_digest".equals(button.getKey())) {
            // The tip explains the digest placeholders for header, path, query and body parameters
            // and the 200-character limit; closedCallBack later writes the dialog's script_text
            // into the field whose key matches the action id req_digest.
            String tips = ResManager.loadKDString("“请求参数摘要模板”用于提取API请求参数中的关键内容，方便在“RESTfulAPI日志”列表中快速查找API调用信息。最多支持存储200个字符。格式如下：\n"
                    + "#{$header_params} - 请求头参数\n" + "#{$path_params} - Path参数\n" + "#{$query_params} - Query参数\n" + "#{$body_params} - 请求体参数。\n"
                    + "如果需要多个字段，可采用如下格式： #{$body_params.field1}，#{$body_params.field2} （其中“，”为分隔符，可自定义设置分隔符）。", "BaseRestApiFormPlugin_7", "bos-open-formplugin", new Object[0]);
            ApiPluginUtil.restApiDigestFormShow(button.getKey(), this.getModel(), this.getView(), this.getPluginName(), tips);

        } else if ("resp_digest".equals(button.getKey())) {
            // Same flow as the request digest, but the response template only knows the body
            // placeholder; the result comes back under resp_digest.
            String tips = ResManager.loadKDString("“响应参数摘要模板”用于提取API请求参数中的关键内容，方便在“RESTfulAPI日志”列表中快速查找API调用信息。最多支持存储200个字符。格式如下：\n"
                    + "#{$body_params} - 响应体参数。\n" + "如果需要多个字段，可采用如下格式： #{$body_params.field1}，#{$body_params.field2} （其中“，”为分隔符，可自定义设置分隔符）。", "BaseRestApiFormPlugin_8", "bos-open-formplugin", new Object[0]);
            ApiPluginUtil.restApiDigestFormShow(button.getKey(), this.getModel(), this.getView(), this.getPluginName(), tips);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record is stamped with the current version from ApiPluginUtil and then given the
        // current developer as its isv.
        this.getModel().setValue("version", ApiPluginUtil.getCosmicVer());
        resetIsvByEnv();
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy must belong to whoever copies it, and the route unique key and full URL are then
        // recomputed from the copied data instead of being carried over.
        super.afterCopyData(e);
        resetIsvByEnv();
        setRouteUniqueKey();
        setFullUrl();
    }

    private void resetIsvByEnv() {
        // Overwrites isv with RestApiUtil's current developer code, for both new and copied
        // records.
        this.getModel().setValue("isv", RestApiUtil.getCurrentIsv());
    }

    // checking format the path
    private String validateAndFormatPath(String path) {
        // checkUriPath is given the view, so any message for a bad path is left to it. Null is
        // returned both when the check fails and when trimming the start and end characters leaves
        // nothing, and callers treat null as a reason to stop.
        if (!UriFormatUtil.checkUriPath(path, this.getView())) {
            return null;
        }

        path = UriFormatUtil.replaceStartAndEndChar(path);
        return StringUtil.isEmpty(path) ? null : path;
    }

    // Extract path variables and Query parameters
    private void extractUriPathVariables(String pathVariable) {
        // The normalized path is written back first, then both grids are emptied, so existing rows
        // with their types and descriptions are discarded and rebuilt only from names found in the
        // path. For a path that yields the path variable id and the query pair page=1, the grids
        // end with one path row id and one query row page with example 1.
        this.getModel().setValue("resource_path", pathVariable);
        List<String> extractPathVariables = UriFormatUtil.extractPathParam(pathVariable);
        Map<String, String> queryParamsMap = UriFormatUtil.extractQueryParams(pathVariable);
        this.getModel().deleteEntryData("open_rest_req_paths");
        this.getModel().deleteEntryData("open_rest_req_querys");
        /* Set the value of the path variable and query parameter */
        setPathVariables(extractPathVariables);
        setQueryParams(queryParamsMap);
    }

    // Set the value of the path variable
    private void setPathVariables(List<String> extractPathVariables) {
        // An empty or null list adds nothing, leaving the path grid as cleared by the caller.
        if (!CollectionUtils.isEmpty(extractPathVariables)) {
            DynamicObjectCollection parthEntryEntity = this.getModel().getEntryEntity("open_rest_req_paths");
            extractSetPathVariable(extractPathVariables, parthEntryEntity);
        }
    }

    // Extract the data that sets the path variable
    private void extractSetPathVariable(List<String> extractPathVariables, DynamicObjectCollection parthEntryEntity) {
        // Each name becomes a new row created from the grid's own row type, so its columns match
        // the entry definition.
        for (String extractPathVariable : extractPathVariables) {
            DynamicObjectType objectType = parthEntryEntity.getDynamicObjectType();
            DynamicObject entry = new DynamicObject(objectType);
            entry.set("req_path_name", extractPathVariable);
            this.getModel().createNewEntryRow("open_rest_req_paths", entry);
            // The new row is always the last one, so its index is the row count minus one.
            int index = this.getModel().getEntryRowCount("open_rest_req_paths");
            // The name is set again through the model on that last row so the value passes through
            // the model's own setValue handling, not only the raw row object.
            this.getModel().setValue("req_path_name", extractPathVariable, (index - 1));
        }
    }

    // Setting the value of a query parameter
    private void setQueryParams(Map<String, String> queryParamsMap) {
        // With no query pairs the grid stays as cleared by extractUriPathVariables; otherwise it
        // is cleared again before filling.
        if (!CollectionUtils.isEmpty(queryParamsMap)) {
            // The collection is fetched before the delete and used only for its row type when
            // building new rows.
            DynamicObjectCollection openRestEeqQuerys = this.getModel().getEntryEntity("open_rest_req_querys");
            this.getModel().deleteEntryData("open_rest_req_querys");
            /* Extract the data that sets the query parameters */
            extractSetQueryParams(queryParamsMap, openRestEeqQuerys);
        }
    }

    // Extract the data that sets the query parameters
    private void extractSetQueryParams(Map<String, String> queryParamsMap, DynamicObjectCollection parthEntryEntity) {
        // Rows are added in the map's iteration order; each key becomes the name and its value the
        // example, both set on the row object and again through the model on the newly appended
        // last row.
        queryParamsMap.forEach((key, value) -> {
            DynamicObjectType objectType = parthEntryEntity.getDynamicObjectType();
            DynamicObject entry = new DynamicObject(objectType);
            entry.set("req_query_name", key);
            entry.set("req_query_example", value);
            this.getModel().createNewEntryRow("open_rest_req_querys", entry);
            int index = this.getModel().getEntryRowCount("open_rest_req_querys");
            this.getModel().setValue("req_query_name", key, (index - 1));
            this.getModel().setValue("req_query_example", value, (index - 1));
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Every branch below is keyed on the changed field's name; fields not listed fall through
        // with no effect beyond the base handler.
        if ("name".equals(propertyName)) {
            IDataModel model = this.getModel();
            String number = D.s(model.getValue("number"));
            // 编码为空时根据名称生成编码
            if (number == null) {
                Object name = model.getValue("name");
                number = RestApiFormUtil.generateNumber(name);
                model.setValue("number", number);
            }
        } else if ("resource_path".equals(propertyName)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change in the set is read, which is the single cell the user edited.
            String newValue = D.s(changeSet[0].getNewValue());
            newValue = UriFormatUtil.replaceStartAndEndChar(newValue);
            // A path that trims to empty stops here: no checks run and resource_path, fullurl and
            // route_unique_key keep their values.
            if (StringUtil.isEmpty(newValue)) {
                return;
            }
            // 校验资源路径
            UriFormatUtil.checkUriPath(newValue, this.getView());
            checkCurrentApiPagePathUri(newValue);
            checkUrlPathParams(newValue);
            // The trimmed value is written back, and only then are the full URL and route key
            // rebuilt, since both are derived from the data entity that now holds the new path.
            setResourcePath(newValue);
            setFullUrl();
            setRouteUniqueKey();
        } else if ("app".equals(propertyName)) {
            // 说明应用有变更时
            setFullUrl();
            setRouteUniqueKey();
        } else if ("req_path_type".equals(propertyName)) {
            // A new type changes which edit_ext_cfg action the current row may use, replaces the
            // example with the new type's default, clears the ext config written for the old type,
            // and refreshes the grid so the package listener runs again.
            setExtCfgVisiableByChanged("req_path_type", "open_rest_req_paths", "req_path_oper");
            resetExampleWhenTypeChanged(e, "req_path_example");
            getModel().setValue("req_path_ext", null);
            getView().updateView("open_rest_req_paths");
        } else if ("req_query_type".equals(propertyName)) {
            setExtCfgVisiableByChanged("req_query_type", "open_rest_req_querys", "req_query_oper");
            resetExampleWhenTypeChanged(e, "req_query_example");
            getModel().setValue("req_query_ext", null);
            getView().updateView("open_rest_req_querys");
        } else if ("req_body_type".equals(propertyName)) {
            setExtCfgVisiableByChanged("req_body_type", "open_rest_req_body", "req_body_oper");
            resetExampleWhenTypeChanged(e, "req_body_example");
            getModel().setValue("req_body_ext", null);
            getView().updateView("open_rest_req_body");
        } else if ("req_head_type".equals(propertyName)) {
            setExtCfgVisiableByChanged("req_head_type", "open_rest_req_head", "req_head_oper");
            resetExampleWhenTypeChanged(e, "req_head_example");
            getModel().setValue("req_head_ext", null);
            getView().updateView("open_rest_req_head");
        } else if ("req_body_ext".equals(propertyName)) {
            // A changed ext config can change what a valid example looks like, so the example is
            // rebuilt from the row's current type and the new config.
            resetExampleWhenExtChanged(e, "req_body_type", "req_body_example");
        } else if ("req_path_ext".equals(propertyName)) {
            resetExampleWhenExtChanged(e, "req_path_type", "req_path_example");
        } else if ("req_query_ext".equals(propertyName)) {
            resetExampleWhenExtChanged(e, "req_query_type", "req_query_example");
        } else if ("req_head_ext".equals(propertyName)) {
            resetExampleWhenExtChanged(e, "req_head_type", "req_head_example");
        } else if ("req_body_example".equals(propertyName)) {
            // Each example column is checked against a Schema built from its own row's type, name,
            // description and ext config.
            checkExampleValue(e, "req_body_type", "req_body_example", "req_body_ext", "req_body_name", "req_body_desc");
        } else if ("req_head_example".equals(propertyName)) {
            checkExampleValue(e, "req_head_type", "req_head_example", "req_head_ext", "req_head_name", "req_head_desc");
        } else if ("req_query_example".equals(propertyName)) {
            checkExampleValue(e, "req_query_type", "req_query_example", "req_query_ext", "req_query_name", "req_query_desc");
        } else if ("req_path_example".equals(propertyName)) {
            checkExampleValue(e, "req_path_type", "req_path_example", "req_path_ext", "req_path_name", "req_path_desc");
        }
    }

    private void setResourcePath(String resourcePath) {
        this.getModel().setValue("resource_path", resourcePath);
    }

    /**
     * A non-null example is converted with the row's Schema; any Throwable from convertForJson
     * clears the example on that row and shows a tip with the schema's detail name and its own
     * example. A null value is never checked, which also ends the handling when the catch block
     * clears the field and that change comes back through propertyChanged.
     */
    private void checkExampleValue(PropertyChangedArgs e, String typeFieldMeta, String exampleFieldMeta, String extFieldMeta, String nameFieldMeta, String descFieldMeta) {
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = D.s(changeData.getNewValue());
        if (newValue != null) {
            DynamicObject entity = changeData.getDataEntity();
            String type = entity.getString(typeFieldMeta);
            String extJson = entity.getString(extFieldMeta);
            String name = entity.getString(nameFieldMeta);
            String desc = entity.getString(descFieldMeta);

            // name and desc go into the Schema only so that getDetailName can name the field in
            // the tip.
            Schema schema = SchemaType.get(D.s(type))
                    .builder(name, desc)
                    .extConfig(extJson)
                    .build();
            try {
                schema.convertForJson(newValue);
            } catch (Throwable ex) {
                getModel().setValue(exampleFieldMeta, null, changeData.getRowIndex());
                String tips = ResManager.loadKDString("字段【%1$s】的示例数据格式错误, 正确格式如:%2$s", "BaseRestApiFormPlugin_11", "bos-open-formplugin", new Object[0]);
                getView().showTipNotification(String.format(tips, schema.getDetailName(), schema.getExample()));
            }
        }
    }

    /**
     * The Schema is built without name or description because only its default example is needed;
     * the value goes to the example field of the grid's current row, since no row index is passed.
     */
    private void resetExample(String type, String exampleFieldMeta, String extJson) {
        Schema schema = SchemaType.get(D.s(type))
                .builder()
                .extConfig(extJson)
                .build();
        getModel().setValue(exampleFieldMeta, schema.getExample());
    }

    private void resetExampleWhenExtChanged(PropertyChangedArgs e, String typeFieldMeta, String exampleFieldMeta) {
        // The new ext JSON comes from the change event, while the type is read from the current
        // row through the model.
        ChangeData changeData = e.getChangeSet()[0];
        String extJson = D.s(changeData.getNewValue());
        String type = D.s(getModel().getValue(typeFieldMeta));
        resetExample(type, exampleFieldMeta, extJson);
    }

    /**
     * A type cleared to null leaves the example untouched; otherwise the example is reset with no
     * ext config, matching the ext field being cleared right after.
     */
    private void resetExampleWhenTypeChanged(PropertyChangedArgs e, String exampleFieldMeta) {
        ChangeData changeData = e.getChangeSet()[0];
        String type = D.s(changeData.getNewValue());
        if (type != null) {
            resetExample(type, exampleFieldMeta, null);
        }
    }

    /**
     * Acts on the current row only, to match a type edit there, while the package listener in
     * setExtCfgVisible governs rows as they are repainted. A null type returns with the action
     * left as it was; the parameter names say "body" but all four grids use this.
     */
    private void setExtCfgVisiableByChanged(String reqBodyType, String openRestReqBody, String reqBodyOper) {
        Object type = getModel().getValue(reqBodyType);
        if (null == type) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getControl(openRestReqBody);
        int currentRow = getModel().getEntryCurrentRowIndex(openRestReqBody);

        if (!showSchemaType.contains(type)) {
            entryGrid.hideOperateItems(reqBodyOper, currentRow, Collections.singletonList("edit_ext_cfg"));
        } else {
            entryGrid.showOperateItems(reqBodyOper, currentRow, Collections.singletonList("edit_ext_cfg"));
        }
    }

    /**
     * 设置路由唯一key
     */
    private void setRouteUniqueKey() {
        // The key is computed by RestApiUtil from the whole data entity and overwrites whatever
        // was stored, unlike setRouteUniqueKeyIfChanged.
        this.getModel().setValue("route_unique_key", RestApiUtil.getRouteUniqueKey(this.getModel().getDataEntity()));
    }

    /**
     * Each row of the path grid must appear in the path as its name wrapped in braces; the first
     * missing one shows a tip and stops the loop. For rows id and code with path users/{id}, the
     * tip names {code} and false is returned. A null path or an empty grid returns true.
     */
    private boolean checkUrlPathParams(String newValue) {
        boolean valid = true;
        if (newValue != null) {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_paths");
            for (DynamicObject entry : entries) {
                String temp = '{' + D.s(entry.getString("req_path_name")) + '}';
                if (!newValue.contains(temp)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("资源路径需要包含%s。", "BaseRestApiFormPlugin_5", "bos-open-formplugin", new Object[0]), temp));
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }


    /**
     * Which tabs are visible decides which kinds of parameters the path may carry: both tabs allow
     * anything, only the path tab forbids query pairs, only the query tab forbids path variables,
     * and neither forbids both. For instance, with only the path tab visible, a path from which
     * any query pair is extracted shows a tip and returns false.
     */
    private boolean checkCurrentApiPagePathUri(String newValue) {
        boolean isValid = true;
        List<Control> allControls = this.getAllControls();
        boolean hasPathTab = false;
        boolean hasQueryTab = false;
        for (Control control : allControls) {
            String key = control.getKey();
            if ("tab_path_params".equals(key)) {
                hasPathTab = true;
            } else if ("tab_query_params".equals(key)) {
                hasQueryTab = true;
            }
        }
        Map<String, String> queryParams = UriFormatUtil.extractQueryParams(newValue);
        List<String> pathParams = UriFormatUtil.extractPathParam(newValue);

        boolean hasQuery = !CollectionUtils.isEmpty(queryParams);
        boolean hasPath = !CollectionUtils.isEmpty(pathParams);
        if (hasPathTab && hasQueryTab) {
            return isValid;
        } else if (hasPathTab) { // 如果只有path而不存在query
            if (hasQuery) {
                this.getView().showTipNotification(ResManager.loadKDString("当前API资源路径不能包含查询参数。", "BaseRestApiFormPlugin_12", "bos-open-formplugin", new Object[0]));
                isValid = false;
            }
        } else if (hasQueryTab) { // 如果只有query而不存在path
            if (hasPath) {
                this.getView().showTipNotification(ResManager.loadKDString("当前API资源路径不能包含路径参数。", "BaseRestApiFormPlugin_13", "bos-open-formplugin", new Object[0]));
                isValid = false;
            }
        } else { // 如果既不存在query也不存在path
            if ((hasQuery || hasPath)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前API资源路径不能包含路径参数或查询参数。", "BaseRestApiFormPlugin_14", "bos-open-formplugin", new Object[0]));
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Collects only the visible direct items of the main tab container; checkCurrentApiPagePathUri
     * scans them for the path and query tab keys.
     */
    public List<Control> getAllControls() {
        List<Control> controls = new ArrayList<>();
        Tab tab = (Tab) getView().getControl("tabap");
        for (Control control : tab.getItems()) {
            if (!control.isInvisible()) {
                controls.add(control);
            }
        }
        return controls;
    }

    /**
     * Only these five grids take part in extend mode; rows added to other grids are left as
     * created.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryMetaName = e.getEntryProp().getName();
        if ("open_rest_req_querys".equals(entryMetaName)) {
            resetExtendValue(e, "open_rest_req_querys", "req_query_isv", "req_query_extended");
        } else if ("open_rest_req_body".equals(entryMetaName)) {
            resetExtendValue(e, "open_rest_req_body", "req_body_isv", "req_body_extended");
        } else if ("open_rest_filter_entry".equals(entryMetaName)) {
            resetExtendValue(e, "open_rest_filter_entry", "filter_isv", "filter_extended");
        } else if ("open_rest_sort_entry".equals(entryMetaName)) {
            resetExtendValue(e, "open_rest_sort_entry", "sort_isv", "sort_extended");
        } else if ("open_rest_resp_body".equals(entryMetaName)) {
            resetExtendValue(e, "open_rest_resp_body", "resp_body_isv", "resp_body_extended");
        }
    }

    /**
     * In extend mode every added row is tagged with the current developer and marked as an
     * extension row, which is what later allows its deletion. The grid is refreshed because values
     * were set on the row objects directly, and the extend-mode control states are applied again
     * so the new row gets the same editing rules.
     */
    private void resetExtendValue(AfterAddRowEventArgs e, String entryMetaNumber, String isvFieldMeta, String isExtendFieldMeta) {
        if (RestApiFormUtil.isExtendMode(this.getView())) {
            RowDataEntity[] rows = e.getRowDataEntities();
            String currentIsv = RestApiFormUtil.getCurrentIsv();
            for (RowDataEntity row : rows) {
                DynamicObject obj = row.getDataEntity();
                obj.set(isvFieldMeta, currentIsv);
                // 新增行标记为扩展行
                obj.set(isExtendFieldMeta, Boolean.TRUE);
            }
            this.getView().updateView(entryMetaNumber);
            RestApiFormUtil.initControlStatusWhenExtendMode(this.getView());
        }
    }

    /**
     * Mirrors afterAddRow: the same five grids, each paired with its own extension-flag column.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryMetaName = e.getEntryProp().getName();
        if ("open_rest_req_querys".equals(entryMetaName)) {
            cantDeleteStandardRowWhenExtendMode(e, "open_rest_req_querys", "req_query_extended");
        } else if ("open_rest_req_body".equals(entryMetaName)) {
            cantDeleteStandardRowWhenExtendMode(e, "open_rest_req_body", "req_body_extended");
        } else if ("open_rest_filter_entry".equals(entryMetaName)) {
            cantDeleteStandardRowWhenExtendMode(e, "open_rest_filter_entry", "filter_extended");
        } else if ("open_rest_sort_entry".equals(entryMetaName)) {
            cantDeleteStandardRowWhenExtendMode(e, "open_rest_sort_entry", "sort_extended");
        } else if ("open_rest_resp_body".equals(entryMetaName)) {
            cantDeleteStandardRowWhenExtendMode(e, "open_rest_resp_body", "resp_body_extended");
        }
    }

    /**
     * In extend mode the whole deletion is cancelled as soon as one selected row is not an
     * extension row. Selecting an extension row and a standard row together therefore deletes
     * neither. Outside extend mode nothing is checked.
     */
    private void cantDeleteStandardRowWhenExtendMode(BeforeDeleteRowEventArgs e, String entryMetaNumber, String isExtendFieldMeta) {
        if (RestApiFormUtil.isExtendMode(this.getView())) {
            int[] indexes = e.getRowIndexs();
            DynamicObjectCollection col = this.getModel().getEntryEntity(entryMetaNumber);
            for (int i : indexes) {
                DynamicObject row = (DynamicObject) col.get(i);
                if (!row.getBoolean(isExtendFieldMeta)) {
                    this.getView().showTipNotification(ResManager.loadKDString("扩展模式下只允许删除扩展字段。", "BaseRestApiFormPlugin_16", "bos-open-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * The order of checks matters: ownership first, then the enabled state, then path rules. A
     * cancelled operation stops before afterDoOperation, so the follow-up work there runs only for
     * operations that pass.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("modify".equals(operationKey)) {
            if (isUnmodifiable(args)) {
                return;
            }
            checkEnable(args, ResManager.loadKDString("API禁用后才能修改，是否禁用？", "BaseRestApiFormPlugin_0", "bos-open-formplugin", new Object[0]));
            setExtCfgVisible(false);
        } else if ("save".equals(operationKey)) {
            // An extensible record is marked is_extended and skips the ownership check; any other
            // record must belong to the current developer before it may be saved.
            if (RestApiFormUtil.isExtensible(this.getModel().getDataEntity())) {
                this.getModel().setValue("is_extended", true);
            } else if (isUnmodifiable(args)) {
                return;
            }
            checkEnable(args, ResManager.loadKDString("API禁用后才能保存，是否禁用？", "BaseRestApiFormPlugin_1", "bos-open-formplugin", new Object[0]));
            setExtCfgVisible(false);
            // Path rules run last, and on success they also normalize the stored path and refresh
            // the route key before the save goes ahead.
            checkPath(args);
        } else if ("extend".equals(operationKey)) {
            checkEnable(args, ResManager.loadKDString("API禁用后才能扩展，是否禁用？", "BaseRestApiFormPlugin_15", "bos-open-formplugin", new Object[0]));
            setExtCfgVisible(false);
        } else if ("fill_mock_req_body".equals(operationKey)) {
            // Mock filling for the request body needs at least one row to fill.
            if (this.getModel().getEntryRowCount("open_rest_req_body") <= 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请求体不能为空。", "OpenApiFormPlugin_5", "bos-open-formplugin", new Object[0]));
            }
        } else if ("fill_mock_resp".equals(operationKey)) {
            // The response counts as empty when it has no rows or every row's full name starts
            // with '#'.
            if (respBodyIsEmpty()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("响应体不能为空", "OpenApiFormPlugin_108", "bos-open-formplugin", new Object[0]));
            }
        } else if ("insert_req_body_sub".equals(operationKey)) {
            // Sub-rows may only be inserted under a row of a type that can hold children;
            // checkChildClick decides that from the current row.
            checkChildClick("open_rest_req_body", "req_body_type", args);
        } else if ("insert_resp_entry".equals(operationKey)) {
            checkChildClick("open_rest_resp_body", "resp_body_type", args);
        }

    }

    /**
     * Example: rows "#count" and "data" give false because "data" does not start with '#'; a grid
     * holding only "#count" gives true, as does a grid with no rows.
     */
    private boolean respBodyIsEmpty() {
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        if (entryentity.isEmpty()) {
            return true;
        }
        for (DynamicObject entry : entryentity) {
            String fullName = D.s(entry.get("resp_body_full_name"));
            if (!fullName.startsWith("#")) {
                return false;
            }
        }
        return true;
    }

    /**
     * When RestApiFormUtil reports the record as not modifiable, the operation is cancelled with a
     * tip pointing the user to copy the API, and true tells the caller to stop.
     */
    private boolean isUnmodifiable(BeforeDoOperationEventArgs args) {
        if (!RestApiFormUtil.isModifiable(this.getModel().getDataEntity())) {
            this.getView().showTipNotification(ResManager.loadKDString("接口不属于当前开发商，请通过列表中的复制按钮，新增后再进行编辑。", "ApiPluginUtil_9", "bos-open-formplugin", new Object[0]));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * The three checks short-circuit, so once one fails the later ones do not run and only its
     * message is shown. On success the path is replaced by RestApiUtil.formatPath's form and the
     * route key is rewritten only if it differs.
     */
    private void checkPath(BeforeDoOperationEventArgs args) {
        String resourcePath = D.s(this.getModel().getValue("resource_path"));
        if (!UriFormatUtil.checkUriPath(resourcePath, this.getView())
                || !checkUrlPathParams(resourcePath)
                || !checkCurrentApiPagePathUri(resourcePath)) {
            args.setCancel(true);
        } else {
            this.getModel().setValue("resource_path", RestApiUtil.formatPath(resourcePath));
            setRouteUniqueKeyIfChanged();
        }
    }

    /**
     * Reads the current row of the given grid; any type other than the object or multi-language
     * type names cancels the insert with a tip.
     */
    private void checkChildClick(String openRestRespBody, String respBodyType, BeforeDoOperationEventArgs args) {
        int currentRow = this.getModel().getEntryCurrentRowIndex(openRestRespBody);
        DynamicObject row = currentRow < 0 ? null : (DynamicObject) this.getModel().getEntryEntity(openRestRespBody).get(currentRow);
        Object type = row == null ? null : row.get(respBodyType);
        if (!SchemaType.OBJECT.getTypeName().equals(type)&&!SchemaType.MULTI_LANGUAGE.getTypeName().equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有object或ml_string类型才能新增子分录。", "OpenApiFormPlugin_107", "bos-open-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Writing only on a real difference avoids raising a field change when the path edit left the
     * route key the same.
     */
    private void setRouteUniqueKeyIfChanged() {
        String oldKey = D.s(this.getModel().getValue("route_unique_key"));
        String newKey = RestApiUtil.getRouteUniqueKey(this.getModel().getDataEntity());
        if (!newKey.equals(oldKey)) {
            this.getModel().setValue("route_unique_key", newKey);
        }
    }

    /**
     * Applies only to saved records (id above zero). The enable flag is loaded from the stored
     * record rather than the form, and if it is set the operation is cancelled and the user is
     * asked to disable the API. A Yes answer is handled in confirmCallBack under the id "disable";
     * the cancelled operation must then be started again.
     */
    private void checkEnable(BeforeDoOperationEventArgs args, String tips) {
        long apiId = D.l(this.getModel().getValue("id"));
        if (apiId > 0) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(apiId, "open_rest_api", "enable");
            if (D.x(obj.get("enable"))) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable", this);
                this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    /**
     * Only a Yes answer to the "disable" prompt does anything. After invoking the disable
     * operation, a form opened in view status is switched to edit, and the show parameter is
     * cached so that status is kept for later requests. The view is refreshed and extend-mode
     * control states are applied again so extension fields stay editable.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getResult() != MessageBoxResult.Yes) return;
        String callback = evt.getCallBackId();
        if ("disable".equals(callback)) {
            this.getView().invokeOperation("disable");
            if (this.getView().getFormShowParameter() != null && OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                this.getView().updateView();
                // 可以编辑扩展字段
                RestApiFormUtil.initControlStatusWhenExtendMode(this.getView());
            }
        }
    }

    /**
     * Any exception thrown by these follow-ups, including the ones from editExtConfig and
     * findEntityByDataType, is caught below and shown as an error message instead of being raised
     * further.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        try {
            if ("import_req_by_json".equals(operateKey)) {
                showJsonImportForm("import_req_by_json", "request body json");
            } else if ("import_resp_by_json".equals(operateKey)) {
                showJsonImportForm("import_resp_by_json", "response body json");
            } else if ("preview_req_body".equals(operateKey)) {
                showParamsPreview("open_rest_req_body");
            } else if ("preview_resp_body".equals(operateKey)) {
                showParamsPreview("open_rest_resp_body");
            } else if ("preview_query_params".equals(operateKey)) {
                showParamsPreview("open_rest_req_querys");
            } else if ("preview_other_resp_body".equals(operateKey)) {
                showParamsPreview("preview_other_resp_body");
            } else if ("api_test".equals(operateKey)) {
                showApiTest();
            } else if ("enable".equals(operateKey) && args.getOperationResult().isSuccess()) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().cacheFormShowParameter();
                resetModifyBtnVisible();
            } else if ("extend".equals(operateKey) && args.getOperationResult().isSuccess()) {
                // 切换面板为编辑态
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                // 可以编辑扩展字段
                RestApiFormUtil.initControlStatusWhenExtendMode(this.getView());
            } else if ("edit_ext_cfg".equals(operateKey)) {
                editExtConfig(operateKey);
            } else if ("select_op_param".equals(operateKey)) {
                // The selector is given the current operation number, and its result is merged
                // into the operation parameters grid by buildOpParamsEntry when it closes under
                // select_op_param.
                Map<String, Object> param = new HashMap<>(2);
                param.put("operation_number", this.getModel().getValue("operation_number"));
                FormOpener.showForm(this, "open_rest_opparam_select", ResManager.loadKDString("操作参数", "BaseRestApiFormPlugin_6", "bos-open-formplugin", new Object[0]), param, "select_op_param");
            } else if ("fill_mock_req_body".equals(operateKey)||"fill_mock_resp".equals(operateKey)) {
                // In production only a tip is shown and no mock form opens.
                if(SysUtil.isProdEnv()){
                    this.getView().showTipNotification(ResManager.loadKDString("避免误操作生成脏数据，生产环境不支持填充示例数据。", "OpenApiFormPlugin_100", "bos-open-formplugin", new Object[0]));
                }else{
                    Map<String, Object> params = new HashMap<>(2);
                    // Both bizobject and app must be set; if either is null, getString throws and
                    // the outer catch shows the error.
                    params.put("formId", ((DynamicObject) this.getModel().getValue("bizobject")).getString("number"));
                    params.put("appId", ((DynamicObject) this.getModel().getValue("app")).getString("number"));
                    params.put("entryKey", "open_rest_req_body");
                    params.put("onlyReturnData", true);
                    params.put("fromForm", "open_rest_api");
                    params.put("requiresField", RestApiFormUtil.prepareRequiresField(operateKey, this.getView()));
                    FormOpener.showForm(this, "openapi_mock_guide", ResManager.loadKDString("Mock数据", "OpenApiFormPlugin_99", "bos-open-formplugin", new Object[0]), params, operateKey);
                }
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    // 编辑扩展配置
    private void editExtConfig(String operateKey) {
        // The tab that is currently active decides which grid's current row is edited, passed as
        // the grid key plus its column prefix. Any other tab throws UnsupportedOperationException,
        // which afterDoOperation shows as an error.
        Tab tab = ((Tab)this.getView().getControl("tabap"));
        String currentTab = tab.getCurrentTab();
        if ("tab_path_params".equals(currentTab)) {
            openExtConfigTab("open_rest_req_paths", "req_path_");
        } else if ("tab_query_params".equals(currentTab)) {
            openExtConfigTab("open_rest_req_querys", "req_query_");
        } else if ("tab_req_body".equals(currentTab)) {
            openExtConfigTab("open_rest_req_body", "req_body_");
        } else if ("tab_req_headers".equals(currentTab)) {
            openExtConfigTab("open_rest_req_head", "req_head_");
        } else {
            throw new UnsupportedOperationException(operateKey);
        }
    }

    /**
     * The current row's eight columns are read by prefix, along with the API's enable flag and the
     * page status, and the settings form is chosen by the row's type. The action id is the prefix
     * plus setExtCfg, for example req_query_setExtCfg; closedCallBack cuts off the suffix and
     * writes the returned settings as JSON into req_query_ext.
     */
    private void openExtConfigTab(String entryName, String paramPrefix) {
        int currentRow = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObject row = (DynamicObject) this.getModel().getEntryEntity(entryName).get(currentRow);
        Map<String, Object> param = new HashMap<>(8);
        param.put("name", row.get(paramPrefix + "name"));
        param.put("desc", row.get(paramPrefix + "desc"));
        param.put("type", row.get(paramPrefix + "type"));
        param.put("required", row.get(paramPrefix + "required"));
        param.put("is_array", row.get(paramPrefix + "is_array"));
        param.put("default", row.get(paramPrefix + "default"));
        param.put("example", row.get(paramPrefix + "example"));
        param.put("ext", row.get(paramPrefix + "ext"));
        param.put("enable", this.getModel().getValue("enable"));
        param.put("pageStatus", this.getView().getFormShowParameter().getStatus());
        FormOpener.showForm(this, findEntityByDataType(row.getString(paramPrefix + "type")), ResManager.loadKDString("参数高级设置", "BaseRestApiFormPlugin_2", "bos-open-formplugin", new Object[0]), param, paramPrefix + "setExtCfg", false);
    }

    /**
     * Only these six type names have a settings form; any other value throws
     * IllegalArgumentException, and a null type makes the string switch throw
     * NullPointerException. afterDoOperation shows both as errors.
     */
    private String findEntityByDataType(String type) {
        switch (type) {
            case "string":
                return "open_rest_str_cfg";
            case "integer":
                return "open_rest_int_cfg";
            case "long":
                return "open_rest_long_cfg";
            case "datetime":
                return "open_rest_datetime_cfg";
            case "date":
                return "open_rest_date_cfg";
            case "time":
                return "open_rest_time_cfg";
            default:
                throw new IllegalArgumentException(type);
        }
    }

    /**
     * An unsaved record (id of zero) only gets a message; otherwise the list plugin's test flow is
     * reused with a one-element id list.
     */
    private void showApiTest() {
        Object id = this.getModel().getValue("id");
        if (D.l(id) == 0) {
            this.getView().showMessage(ResManager.loadKDString("请保存后再操作。", "BaseRestApiFormPlugin_3", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
            return;
        }
        BaseRestApiListPlugin.showApiTest(this, Collections.singletonList(id));
    }

    /**
     * Each action id returns after its own branch, so at most one handler runs for a closed child
     * form; any exception is shown as an error message.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        try {
            if ("import_req_by_json".equals(actionId)) {
                resetRequestBody(evt);
                return;
            }
            if ("import_resp_by_json".equals(actionId)) {
                resetResponseBody(evt);
                return;
            }

            // Covers the ext-config forms of all four grids, whose action ids all end in
            // setExtCfg. A null or empty result leaves the ext field as it was; otherwise the text
            // before the first setExtCfg becomes the column prefix.
            if (actionId != null && actionId.endsWith("setExtCfg")) {
                @SuppressWarnings(("unchecked"))
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (!CollectionUtils.isEmpty(returnData)) {
                    String prefix = actionId.substring(0, actionId.indexOf("setExtCfg"));
                    String jsonStringReturnData = JacksonHelper.writeValueAsString(returnData);
                    getModel().setValue(prefix + "ext", jsonStringReturnData);
                }
                return;
            }
            if ("select_op_param".equals(actionId)) {
                buildOpParamsEntry(evt);
                return;
            }
            // A null result means the mock form was closed without data, so no example is touched.
            if ("fill_mock_req_body".equals(actionId)){
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData != null) {
                    buildMockDataForReqbody(returnData);
                }
                return;
            }
            if ("fill_mock_resp".equals(actionId)){
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData != null) {
                    buildMockDataForResp(returnData);
                }
                return;
            }
            if ("req_digest".equals(actionId)||"resp_digest".equals(actionId)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData != null) {
                    // The field key equals the action id, so req_digest and resp_digest each
                    // receive their own template text.
                    String script_text = (String)returnData.get("script_text");
                    this.getModel().setValue(actionId,script_text);
                }
                return;
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Rows that isContinue selects are skipped; the others get a value looked up by their full
     * name and converted to their type, with no ext config. Values are set on the row objects
     * directly, so the grid has to be refreshed to show them.
     */
    private void buildMockDataForResp(Map<String,Object> data) {
        logger.info("开始构建返回体示例数据："+Json.toString(data));
        String operationNumber = D.s(this.getModel().getValue("operation_number"));
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        for (DynamicObject entry:entryentity){
            String fullName = D.s(entry.get("resp_body_full_name"));
            String type = D.s(entry.get("resp_body_type"));
            if(isContinue(operationNumber, fullName, type)) continue;
            Object value = extractValue(data,fullName);
            entry.set("resp_body_example",convertFormat(value,type,null,fullName));
        }
        getView().updateView("open_rest_resp_body");
    }

    /**
     * For ml_string the value is taken to be a map keyed by language, and the entry for the
     * current language's string form is used. A null or empty value falls back to the Schema's own
     * example. A FlexSchema result is turned into a JSON string, and other results are returned as
     * converted. On failure an error naming the field is shown and the unconverted value, after
     * any language pick, is returned.
     */
    private Object convertFormat(Object value, String type,String extJson,String fullName) {
        try {
            if("ml_string".equals(type)&& value!=null){
                @SuppressWarnings("unchecked")
                Map<String,Object> mlMap = (Map<String,Object>)value;
                value=mlMap.get(Lang.get().toString());
            }
            Schema schema = SchemaType.get(type).builder().extConfig(extJson).build();
            if(value == null || StringUtil.isEmpty(D.s(value))){
                return schema.getExample();
            }
            Object converted=schema.convertForJson(value);
            if(schema instanceof FlexSchema){
                return JacksonHelper.writeValueAsString(converted);
            }
            return converted;
        }catch (Exception e){
            String tips = ResManager.loadKDString("[%s]字段的示例值填充失败，请检查参数配置是否正确。", "BaseRestApiFormPlugin_9", "bos-open-formplugin", new Object[]{fullName});
            FormOpener.showErrorMessage(this.getView(), new InvalidRequestException(tips,e));
        }
        return value;
    }

    /**
     * For query_list, rows whose full name starts with '#' and object rows are skipped; for
     * query_one only object rows; for any other operation nothing is skipped. For example,
     * "#total" is skipped under query_list but filled under query_one.
     */
    private boolean isContinue(String operationNumber, String fullName, String type) {
        if("query_list".equals(operationNumber)){
            if(fullName.startsWith("#") || "object".equals(type))
                return true;
        }else if("query_one".equals(operationNumber)){
            if("object".equals(type))
                return true;
        }
        return false;
    }

    /**
     * Object rows are container nodes and are skipped; every other row is filled using its own ext
     * config, so generated examples follow the same rules checkExampleValue applies.
     */
    private void buildMockDataForReqbody(Map<String,Object> data) {
        logger.info("开始构建请求体示例数据："+Json.toString(data));
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_body");
        for (DynamicObject entry:entryentity){
            String type = entry.getString("req_body_type");
            String extJson = entry.getString("req_body_ext");
            String fullName = getReqFullName(entry);
            if("object".equals(type)){
                continue;
            }
            Object value = extractValue(data,fullName);
            entry.set("req_body_example",convertFormat(value,type,extJson,fullName));
        }
        getView().updateView("open_rest_req_body");
    }

    /**
     * For create_entry and create_batch_entry the request body describes rows of an entry, so the
     * lookup path is prefixed with entry_key. With entry_key "items" and full name "qty" the path
     * is items.qty; for other operations the full name is used as is.
     */
    private String getReqFullName(DynamicObject entry) {
        String fullName = entry.getString("req_body_full_name");
        String opNumber = D.s(this.getModel().getValue("operation_number"));
        if("create_entry".equals(opNumber) || "create_batch_entry".equals(opNumber)){
            String entryKey = D.s(this.getModel().getValue("entry_key"));
            return entryKey+"."+fullName;
        }
        return fullName;
    }

    /**
     * Walks a dot-separated path one segment at a time. A map is returned whole when no path
     * remains and is descended otherwise; a list is descended through its first element when that
     * is a map, a plain first element is returned, and an empty list yields null. Any other value
     * is returned even if path segments remain, and a missing key yields null. For data
     * {a:[{b:1},{b:2}]} and path a.b the result is 1.
     */
    private Object extractValue(Map<String, Object> data, String fullname) {
        String[] parts = fullname.split("\\.");
        String currentPart = parts[0];
        String remainingPath = String.join(".",
                Arrays.copyOfRange(parts, 1, parts.length));
        Object value = data.get(currentPart);
        if (value instanceof Map) {
            if (StringUtil.isEmpty(remainingPath)) {
                return value;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return extractValue(map, remainingPath);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (!list.isEmpty()) {
                if (!(list.get(0) instanceof Map)) {
                    return list.get(0);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> firstItem = (Map<String, Object>) list.get(0);
                return extractValue(firstItem, remainingPath);
            }
            return null;
        }
        return value;
    }

    /**
     * Preview needs a saved record. The modal form gets the record id and the grid key; for
     * other-status responses it also gets the template stored in the page cache under the
     * currently selected HTTP-status tab.
     */
    private void showParamsPreview(String entryKey) {
        long pkValue = D.l(this.getModel().getDataEntity().getPkValue());
        if (pkValue == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请保存后再操作。", "BaseRestApiFormPlugin_3", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("open_rest_exp_preview");
        Map<String, Object> params = new HashMap<>(4);
        params.put("restApiId", pkValue);
        params.put("entryKey", entryKey);
        if ("preview_other_resp_body".equals(entryKey)) {
            Tab tab = (Tab) this.getView().getControl("tabap_httpcode");
            String template = getView().getPageCache().get(tab.getCurrentTab());
            params.put("template", template);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    /**
     * A null return means the import form was closed without data. Otherwise the JSON text is
     * parsed into response rows, which replace the whole grid rather than being merged.
     */
    private void resetResponseBody(ClosedCallBackEvent evt) {
        String data = D.s(evt.getReturnData());
        if (data != null) {
            DynamicObject cfg = this.getModel().getDataEntity(true);
            DynamicObjectCollection entries = FieldCollectionMeta.RESPONSE_BODY.parseJsonToEntries(cfg, data);
            this.getModel().setValue("open_rest_resp_body", entries);
            this.getView().updateView("open_rest_resp_body");
        }
    }

    /**
     * Same as the response import, using the request-body parser and grid; existing request rows
     * are replaced.
     */
    private void resetRequestBody(ClosedCallBackEvent evt) {
        String data = D.s(evt.getReturnData());
        if (data != null) {
            DynamicObject cfg = this.getModel().getDataEntity(true);
            DynamicObjectCollection entries = FieldCollectionMeta.REQUEST_BODY.parseJsonToEntries(cfg, data);
            this.getModel().setValue("open_rest_req_body", entries);
            this.getView().updateView("open_rest_req_body");
        }
    }

    /**
     * The import form gets no parameters; its JSON text comes back through closedCallBack under
     * the given operation key.
     */
    private void showJsonImportForm(String callBackOpKey, String title) {
        FormOpener.showForm(this, "open_rest_json_import", title, new HashMap(), callBackOpKey);
    }

    /**
     * Runs after data is bound: the V2 conversion and the prefill from custom parameters act only
     * on unsaved records, and then the full URL and the other-status response grid are rebuilt.
     * The production check comes after the operation-based rule, so in production both mock
     * buttons end hidden whatever the operation. Extend mode is set up before control states are
     * applied, and a view-status form then chooses between the modify and extend buttons.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setExtendedVisible();
        convertV2CustomApiToV3();
        setBizObjAndOperation();
        setFullUrl();
        setOtherResponseInfo();

        if("udf_script".equals(this.getModel().getValue("type"))){ // 脚本不支持填充示例数据
            this.getView().setVisible(false,"fill_mock_req_body");
        }
        String operationNumber = D.s(this.getModel().getValue("operation_number"));
        if("query_one".equals(operationNumber) || "query_list".equals(operationNumber)){
            this.getView().setVisible(true,"fill_mock_resp");
        }else{
            this.getView().setVisible(false,"fill_mock_resp");
        }
        if (SysUtil.isProdEnv()) {
            this.getView().setVisible(Boolean.FALSE, "api_test");
            this.getView().setVisible(Boolean.FALSE, "fill_mock_req_body","fill_mock_resp");
        }else {
            this.getView().setVisible(Boolean.TRUE,"api_test");
        }
        Tab tabReqBody = (Tab) this.getView().getControl("tabap");
        tabReqBody.activeTab("tab_req_body");
        RestApiFormUtil.initExtendMode(this.getView());
        // 扩展模式下，可以编辑扩展字段
        RestApiFormUtil.initControlStatusWhenExtendMode(this.getView());
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW == status) {
            resetModifyBtnVisible();
        }
    }

    /**
     * The is_extended field is shown only when isv equals, ignoring case, the fixed code in this
     * line and the type is entity_action; in every other case it is hidden.
     */
    private void setExtendedVisible() {
        String isv = (String)this.getModel().getValue("isv");
        String type = (String)this.getModel().getValue("type");
        if (isv.equalsIgnoreCase("kingdee") && "entity_action".equalsIgnoreCase(type)) {
            this.getView().setVisible(true, "is_extended");
        }else {
            this.getView().setVisible(false, "is_extended");
        }
    }

    // 根据是否是扩展模式，重置修改/扩展按钮的可见性
    private void resetModifyBtnVisible() {
        // Exactly one of the two buttons is visible: the extend button in extend mode, the modify
        // button otherwise.
        boolean isExtendMode = RestApiFormUtil.isExtendMode(this.getView());
        this.getView().setVisible(isExtendMode, "bar_extend");
        this.getView().setVisible(!isExtendMode, "bar_modify");
    }

    /**
     * Only for an unsaved record opened with isCustom set, and only once per page: the cache flag
     * is written before parsing, so a failed parse is not retried on a later bind. The V2 API is
     * parsed into the data entity only when v2ApiId is above zero, and errors are shown, not
     * raised.
     */
    private void convertV2CustomApiToV3() {
        if (D.l(this.getModel().getValue("id")) == 0) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (!D.x(customParams.get("isCustom")) || D.x(this.getPageCache().get("fromV2UdfApi"))) {
                return;
            }
            this.getPageCache().put("fromV2UdfApi", "true");
            long v2ApiId = D.l(customParams.get("v2ApiId"));
            String v2ApiType = D.s(customParams.get("v2ApiType"));
            if (v2ApiId > 0) {
                try {
                    DynamicObject restApi = this.getModel().getDataEntity(true);
                    RestApiParser.parseByV2CustomApi(restApi, v2ApiId, v2ApiType);
                    this.getView().updateView();
                } catch (Throwable e) {
                    FormOpener.showErrorMessage(this.getView(), e);
                }
            }
        }
    }

    /**
     * The 200 tab hides the extra response grid; any other selected tab shows it and rebuilds it
     * from that tab's cached template.
     */
    private void setOtherResponseInfo() {
        Tab tab = (Tab) this.getView().getControl("tabap_httpcode");
        String tabKey = tab.getCurrentTab();
        getView().setVisible(!"tabpage_200".equals(tabKey), "resp_body_other");
        buildRespEntry(tabKey);
    }

    /**
     * Only unsaved records opened without isCustom or iscopy are prefilled from the custom
     * parameters: operation, business object, its app, operation type, and the API name used both
     * as name and description. A group id of 0 or the one id this line excludes leaves the group
     * empty. The V2 data copy runs last, after these fields are set.
     */
    private void setBizObjAndOperation() {
        if (D.l(this.getModel().getValue("id")) == 0) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (D.x(customParams.get("isCustom")) || D.x(customParams.get("iscopy"))) {
                return;
            }
            this.getModel().setValue("operation_number", customParams.get("operation"));
            DynamicObject object = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter[]{new QFilter("id", "=", customParams.get("entityId"))});
            this.getModel().setValue("bizobject", object);
            if (object != null) {
                this.getModel().setValue("app", getBizApp(object));
            }
            this.getModel().setValue("operation_type", customParams.get("operationType"));
            this.getModel().setValue("name", customParams.get("apiName"));
            this.getModel().setValue("description", customParams.get("apiName"));
            long groupID = D.l(customParams.get("groupId"));
            if (groupID != 0 && groupID != 1850849832719633408L) {
                DynamicObject group = BusinessDataServiceHelper.loadSingle("open_customgroup", new QFilter[]{new QFilter("id", "=", groupID)});
                this.getModel().setValue("group", group);
            }
            V2ToV3Util.copyV2ApiData(this.getView(), this.getModel(), customParams.get("v2ApiId"));
        }
    }

    /**
     * Prefers the app found by form number and loads it with id, number and name only; when none
     * is found it falls back to the object's own bizappid value.
     */
    private Object getBizApp(DynamicObject bizObject) {
        String entityNumber = bizObject.getString("number");
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        if (appId != null) {
            return BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "id,number,name");
        }
        return bizObject.get("bizappid");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The flag is set before the base handler runs so the base close logic already sees it.
        e.setSkipNoField(true);
        super.beforeClosed(e);
    }

    /**
     * Only when resource_path has a value; the URL is the domain context URL, then /kapi/v3, then
     * RestApiUtil's relative path for the entity, so app and path changes both show up here.
     */
    private void setFullUrl() {
        DynamicObject obj = this.getModel().getDataEntity();
        String resourcePath = D.s(obj.get("resource_path"));
        if (resourcePath != null) {
            this.getModel().setValue("fullurl", UrlService.getDomainContextUrl() + "/kapi/v3" + RestApiUtil.getRelativePath(obj));
        }
    }

    /**
     * Tab切换时触发
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Shows the extra response grid for any tab but 200, rebuilds it from that tab's cached
        // template, and expands the tree grid.
        String tabKey = evt.getTabKey();
        getView().setVisible(!"tabpage_200".equals(tabKey), "resp_body_other");
        buildRespEntry(tabKey);
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("resp_body_other");
        grid.setCollapse(false);
    }

    private void buildRespEntry(String tabKey) {
        // The status code is the text after the first underscore of the tab key, so tabpage_404
        // gives 404; a tab key without an underscore throws here.
        int statusCode = D.i(tabKey.split("_")[1]);
        Map<String, Object> template = (Map<String, Object>) JacksonHelper.readValue(this.getView().getPageCache().get(tabKey), new KTypeReference());
        // A missing or empty cached template leaves the grid as it is.
        if (template != null && !template.isEmpty()) {
            HttpStatusUtil.tabChangeToBuildOtherRespBody(getView(), HttpStatusCode.get(statusCode), template);
        }
    }

    /**
     * Any result that is not a list is ignored. Names already in the grid before the merge are
     * skipped, but the set is not updated during the loop, so a name repeated within the returned
     * list is added more than once. Each new row gets a generated id, and the whole collection is
     * set back and refreshed.
     */
    private void buildOpParamsEntry(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof List) {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_op_parameters");
            final Set<String> existKeys = new HashSet<>(4);
            for (DynamicObject entry : entries) {
                existKeys.add(entry.getString("op_param_name"));
            }
            @SuppressWarnings(("unchecked"))
            List<Map<String, String>> list = (List<Map<String, String>>) returnData;
            for (Map<String, String> map : list) {
                String name = map.get("op_param_name");
                if (existKeys.contains(name)) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                long id = IDService.get().genLongId();
                entry.set("id", id);
                entry.set("op_param_name", name);
                entry.set("op_param_value", map.get("op_param_value"));
                entry.set("op_param_desc", map.get("op_param_desc"));
            }
            this.getModel().setValue("open_rest_op_parameters", entries);
            this.getView().updateView("open_rest_op_parameters");
        }
    }
}

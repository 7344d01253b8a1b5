/*
 * Backs the edit form for an operation-style API definition, keeping its request, response,
 * filter, order-by, header and save-parameter entries in step with the chosen business object,
 * operation and HTTP method. Form lifecycle events, toolbar operations, grid clicks and field
 * changes each land in one handler here, which calls shared helpers such as buildComboItem for the
 * operation list, updateUrlFormat for the address and opTypeCheck for the effective operation
 * type. Property pickers and other dialogs are opened with a parameter map, and their results come
 * back through closedCallBack, keyed by action id. addTreeEntryProps then turns the selected
 * properties into tree-shaped rows linked by pid and level. On save, beforeDoOperation runs an
 * ordered chain of validators that throw; its catch cancels the operation and shows the message.
 * State shared between events sits in the page cache: isNew, isSaveIgnoreIsvId and the resolved
 * type of each custom operation.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.isc.util.dt.D;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.form.restapi.CustomEntitySelectListener;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.CompareTypeUtil;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.base.util.OpenCompareTypeEnum;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.ApiSystemSaveParam;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.plugin.filter.FilterBuilderUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.IsvControlUtil;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PathvariablePluginUtil;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.xdb.util.Pair;

/**
 * Form plugin that also registers itself as the cell-click listener of the filter, body and
 * order-by grids and as the F7 listener of the business object field, so one instance receives all
 * of those events.
 */
public class OpenApiFormPlugin extends AbstractBasePlugIn implements CellClickListener, BeforeF7SelectListener,
        TreeNodeClickListener {

    /**
     * Used only to log a warning when addTreeEntryProps cannot auto-create a filter row for a
     * newly added body property.
     */
    private static final Log LOG = LogFactory.getLog(OpenApiFormPlugin.class);

    /**
     * Data-type marker compared against a property's data_type and against both halves of its
     * parent data type; getParamType maps it to the parameter type "Long".
     */
    public static final String REF = "REF";

    private static final String KEY_RICHTEXT = "richtexteditorap";

    private static final String ISV_KINGDEE = "kingdee";

    private static final String KEY_REMARK = "remark";

    private static final String BODYTAB = "bodytab";

    /**
     * 查询过滤条件，页签控件Key
     */
    private static final String QUERY_FILTER_TAB = "queryfiltertab";

    private static final String ORDER_BY_TAB = "orderbytab";
    private static final String SAVE_PARAM_TAB = "saveparamtab";

    private static final String KEY_URLFORMAT = "urlformat";

    private static final String KEY_PLUGIN = "plugin";

    private static final String KEY_OPERATION = "operation";

    private static final String KEY_BIZOBJECT = "bizobject";

    private static final String KEY_ALLOWGUEST = "allowguest";

    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

    private static final String KEY_CUSTOMMETHOD = "custommethod";

    private static final String KEY_CUSTOM_SORT = "customsort";

    private static final String KEY_NUMBER = "number";

    private static final String KEY_ISDYOBJRESULT = "isdyobjresult";

    private static final String KEY_APISERVICETYPE = "apiservicetype";

    private static final String KEY_APPID = "appid";

    private static final String KEY_BIZID = "bizid";

    /**
     * 接口 保存参数 Header请求头
     */
    private static final String KEY_HEADER_CONTENT_TYPE = "contenttype";
    private static final String KEY_HEADER_ENTRY = "headerentryentity";
    private static final String KEY_SAVE_PARAM_ENTRY = "saveparamentryentity";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    private static final String QUERY = "query";
    private static final String GEN_WSDL = "genwsdl";

    /**
     * 请求方式
     */
    private static final String HTTPMETHOD = "httpmethod";
    private static final String DELETE_OPERATION = "delete";

    /**
     * 保存操作
     */
    private static final String SAVE = "save";
    /**
     * 请求参数
     */
    public static final String BODYENTRYENTITY = "bodyentryentity";

    /**
     * 请求参数切换页签
     */
    public static final String TABAP = "tabap";

    /**
     * 请求参数切换页签2
     */
    public static final String TABAP1 = "tabap1";

    /**
     * 高级模式
     */
    public static final String ISKSQL = "isksql";

    /**
     * 过滤参数Entry
     */
    public static final String FILTER_ENTITY = "filter_entity";

    public static final String BIZOBJECT = "bizobject";

    public static final String ENTITY_ID = "entityId";

    public static final String OPENAPI_ENTITY_PROPERTY = "openapi_entity_property";

    public static final String OPENAPI_SYS_SAVEPARAM = "openapi_sys_saveparam";

    public static final String OPENAPI_FILTER_VALUE = "openapi_filter_value";

    /**
     * Keys of the map exchanged with the property picker forms: $isBatch is TRUE when adding body
     * or response parameters and FALSE for a single filter or order field pick, $type names the
     * target entry and comes back unchanged so closedCallBack can route the result, and $data
     * carries the selected properties as a list of maps.
     */
    private static final String IS_BATCH = "$isBatch";
    private static final String PARAM_TYPE = "$type";
    private static final String PARAM_DATA = "$data";

    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";

    private static final String NUMBER = "number";

    private static final String FULL_NUMBER = "full_number";

    public static final String NAME = "name";

    public static final String REQUIRED = "required";

    private static final String DATA_TYPE = "data_type";

    public static final String API_ADDFORMOBJ = "api_addformobj";

    public static final String PID = "pid";

    public static final String ID = "id";

    public static final String PARENT_DATA_TYPE = "parent_data_type";

    /**
     * Data-type marker for multi-language text; getParamType maps it to "String", and getDotCount
     * and getParamName treat a parent of this type as adding extra segments to the property path.
     */
    public static final String ML_STRING = "ml_string";
    public static final String BODYPREVIEW = "bodypreview";
    public static final String ADDRESPFROMOBJ = "addrespfromobj";
    public static final String RESPENTRYENTITY = "respentryentity";
    public static final String ADDSAVEPARAM = "addsaveparam";
    public static final String DELETEBODYENTRY = "delbodyentry";
    public static final String RESPPREVIEW = "resppreview";
    public static final String FILTER_COLUMN = "filter_column";
    public static final String ADDQUERYFILTER = "addqueryfilter";

    /**
     * Row index sent to the picker by cellClickHandle and read back in closedCallBack so the
     * chosen field lands in the row that was clicked.
     */
    public static final String S_ROW = "$row";

    public static final String FILTER_LABEL = "filter_label";
    public static final String FILTER_TYPE = "filter_type";
    public static final String FILTER_COMPARE = "filter_compare";
    public static final String FILTER_VALUE = "filter_value";
    public static final String FILTER_CONSTANT = "filter_constant";


    public static final String PARAMNAME = "paramname";
    /**
     * 请求参数层级
     */
    public static final String BODY_LEVEL = "body_level";

    public static final String RESPPARAMNAME = "respparamname";
    /**
     * 返回参数层级
     */
    public static final String RESP_LEVEL = "resp_level";
    /**
     * 请求Header配置参数名称
     */
    private static final String HEADERNAME = "headername";
    /**
     * 请求入参隐藏字段
     */
    private static final String HIDE_INPUT_SELECT_PARAM = "selectparam";
    private static final String HIDE_INPUT_FILTER_PARAM = "filterparam";
    private static final String KSQL_FILTER = "ksqlfilter";


    public static final String OBJPROPNAME = "objpropname";

    public static final String IS_BODY_CUSTOM = "is_body_custom";
    /**
     * 响应参数
     */
    public static final String RESPOBJPROPNAME = "respobjpropname";
    public static final String IS_RESP_CUSTOM = "is_resp_custom";
    public static final String PARAMTYPE = "paramtype";

    public static final String RESPPARAMTYPE = "respparamtype";

    public static final String APPENDENTRYROWS = "appendentryrows";
    /**
     * 排序内嵌
     */
    public static final String ORDER_BY = "orderBy";
    public static final String ORDER_FIELD = "order_field";
    public static final String ORDERBY_ENTRY = "orderby_entry";
    public static final String ORDER_DESC = "order_desc";
    public static final String ORDER_MODE = "order_mode";
    public static final String ORDER_BY_HIDE = "order_by_hide";

    /**
     * 请求示例
     */
    public static final String EXAMPLE = "example";
    /**
     * 响应示例
     */
    public static final String RESPEXAMPLE = "respexample";
    /**
     * 请求参数描述
     */
    public static final String BODYPARAMDES = "bodyparamdes";
    /**
     * 响应参数描述
     */
    public static final String RESPDES = "respdes";
    public static final String MUST = "must";
    public static final String RESPPARAMMUST = "respparammust";
    private static final Integer MAP_SIZE_5 = 5;
    /**
     * Matched against the whole plugin field text with String.matches, so only a value that starts
     * with '[' and ends with ']' counts; isUseNewVersionPlugin treats anything else that is not
     * blank as the older plugin format.
     */
    private static final String PLUGIN_MATCH = "\\[.+\\]";

    private static final String STATUS = "status";

    private static final String SAVAPARAMENTITY = "savaparamentity";

    /**
     * 保存参数key
     */
    private static final String SAVEPARAMKEY = "saveparamkey";

    /**
     * 保存参数value
     */
    private static final String SAVEPARAMVALUE = "saveparamvalue";

    /**
     * 保存参数type
     */
    private static final String SAVEPARAMTYPE = "saveparamtype";

    /**
     * 保存参数备注
     */
    private static final String SAVEPARAMREMARK = "saveparamremark";
    private static final String ADDSYSSAVEPARAM = "addsyssaveparam";
    /**
     * Five URL segments joined in order: version prefix, ISV segment (empty by default), app, form
     * and service name; a placeholder stays in the URL until the matching value is known. The
     * array is static and shared, so callers always clone it before writing. Example: async on,
     * ISV "abc", app "ap", form "fm", number "svc" gives "/v2/async/abc/ap/fm/svc".
     */
    private static final String[] urlformatArr = new String[]{"/v2", "", "/{appId}", "/{formId}", "/{servicename}"};

    /**
     * 网络服务输入参数构造方式
     */
    public static final String INPUTPARAM = "wsinputparam";
    public static final String OUTPUTPARAM = "wsoutputparam";

    /**
     * 使用查询条件的操作
     */
    private static final Set<String> conditionOp = new HashSet<>();

    static {
        // dealHideParam checks membership here first, but it writes the order-by text only when
        // the operation is also query, so the other four entries currently change nothing there.
        conditionOp.add(ApiOperationType.QUERY.getOp());
        conditionOp.add(ApiOperationType.DELETE.getOp());
        conditionOp.add(ApiOperationType.SUBMIT.getOp());
        conditionOp.add(ApiOperationType.AUDIT.getOp());
        conditionOp.add(ApiOperationType.UNAUDIT.getOp());
    }

    public static final String OPENAPI_SCRIPT = "openapi_script"; //脚本插件
    public static final String SCRIPT_CODE_TAG = "script_code_tag"; //脚本标签


    /**
     * Hidden when the HTTP method becomes "0" and shown again for any other method in
     * propertyChanged.
     */
    private static final String WEBSERVICE_LAB = "flexpanelap2"; //网络服务面板

    private static final String SUPPORTS_MULTIPLE_TIMEZONE = "supportsmultipletimezone";

    /**
     * Wires listeners once per view. The filter tab's select listener rebuilds the filter_value
     * combo each time the tab is opened, so the combo reflects the current body rows rather than
     * those present when the form loaded. When ISV control is needed, a second F7 listener is
     * stacked on the same bizobject field, and both run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Button-style clicks on these keys arrive in click(); only plugin and the two digest
        // template keys have branches there, while filter column and constant clicks inside grids
        // are handled by cellClick and cellDoubleClick.
        addClickListeners("plugin", FILTER_COLUMN, FILTER_CONSTANT, "indigesttemplate", "outdigesttemplate");

        BasedataEdit edit = (BasedataEdit) this.getControl(BIZOBJECT);
        edit.addBeforeF7SelectListener(this);
        EntryGrid sortEntries = (EntryGrid) this.getView().getControl(FILTER_ENTITY);
        sortEntries.addCellClickListener(this);

        EntryGrid bodyEntries = (EntryGrid) this.getView().getControl(BODYENTRYENTITY);
        bodyEntries.addCellClickListener(this);

        EntryGrid orderEntries = (EntryGrid) this.getView().getControl(ORDERBY_ENTRY);
        orderEntries.addCellClickListener(this);

        Tab tab = (Tab) this.getView().getControl(TABAP1);
        tab.addTabSelectListener(evt -> {
            if (evt.getTabKey().equals(QUERY_FILTER_TAB)) {
                initFilterValue();
            }
        });

        if (IsvExtUtil.isNeedIsvControl()) {
            BasedataEdit bizObject = (BasedataEdit) getView().getControl(BIZOBJECT);
            bizObject.addBeforeF7SelectListener(new CustomEntitySelectListener());
        }
    }

    /**
     * Fills the comparison combo from OpenCompareTypeEnum, storing the enum name as the value and
     * its description as the caption. Later checks compare the stored value against
     * CompareTypeEnum.ISNULL/ISNOTNULL names, so those names must match the values produced here.
     */
    private void initFilterCompare() {
        ComboEdit combo = (ComboEdit) getView().getControl(FILTER_COMPARE);
        List<ComboItem> items = new ArrayList<>(OpenCompareTypeEnum.values().length);
        for (OpenCompareTypeEnum value : OpenCompareTypeEnum.values()) {
            ComboItem item = new ComboItem();
            item.setValue(value.name());
            item.setCaption(new LocaleString(value.getDesc()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    /**
     * Rebuilds the filter_value combo from the body rows (caption "objprop〔paramname〕", value
     * objprop) and blanks any filter row whose filter_value no longer names a body row. Example:
     * body rows "billno" and "org.number", a filter row pointing at "status" gets its filter_value
     * set to null.
     */
    private void initFilterValue() {
        DynamicObjectCollection objects = getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY);
        ComboEdit combo = (ComboEdit) getView().getControl(FILTER_VALUE);
        List<ComboItem> items = new ArrayList<>(objects.size());
        List<String> values = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            String objpropname = object.getString(OBJPROPNAME);
            items.add(new ComboItem(new LocaleString(objpropname + "〔" + object.getString(PARAMNAME) + "〕"),
                    objpropname));
            values.add(objpropname);
        }
        combo.setComboItems(items);

        DynamicObjectCollection filters = getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTITY);
        if (!CollectionUtils.isEmpty(filters)) {
            for (DynamicObject filter : filters) {
                String filterValue = filter.getString(FILTER_VALUE);
                if (!values.contains(filterValue)) {
                    filter.set(FILTER_VALUE, null);
                }
            }
        }
        // The collection is written back and the grid refreshed so cleared cells appear; lockByIsv
        // is reapplied afterwards because the refresh re-renders the grid.
        getModel().getDataEntity(true).set(FILTER_ENTITY, filters);
        getView().updateView(FILTER_ENTITY);
        IsvControlUtil.lockByIsv(getView(), FILTER_ENTITY);
    }


    /**
     * Attaches IsvControlUtil's package-data listener to the four editable grids so their cell
     * data passes through it each time a grid is packaged for display.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid bodyEntries = (EntryGrid) this.getView().getControl(BODYENTRYENTITY);
        bodyEntries.addPackageDataListener(IsvControlUtil.packageDataListener());

        EntryGrid respEntries = (EntryGrid) this.getView().getControl(RESPENTRYENTITY);
        respEntries.addPackageDataListener(IsvControlUtil.packageDataListener());

        EntryGrid filterEntries = (EntryGrid) this.getView().getControl(FILTER_ENTITY);
        filterEntries.addPackageDataListener(IsvControlUtil.packageDataListener());

        EntryGrid orderEntries = (EntryGrid) this.getView().getControl(ORDERBY_ENTRY);
        orderEntries.addPackageDataListener(IsvControlUtil.packageDataListener());
    }

    /**
     * Opens an existing API read-only when IsvControlUtil.needIsvCheck accepts its primary key,
     * unless D.x accepts the iscopy custom parameter; the caption is set for every open.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 是否复制新建
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        Long pkId = getPkId(showParameter);
        if (!D.x(showParameter.getCustomParam("iscopy")) && IsvControlUtil.needIsvCheck(pkId)) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.setCaption(ResManager.loadKDString("操作API", "OpenApiFormPlugin_102", "bos-open-formplugin"));
    }

    /**
     * Normalises the show parameter's primary key: null stays null, a Long is returned as is, a
     * value that is blank after trim becomes null, and anything else goes through D.l. Example: a
     * pk of " " yields null, so needIsvCheck receives null.
     */
    private static Long getPkId(BaseShowParameter showParameter) {
        Object pkIdObj = showParameter.getPkId();
        if (pkIdObj == null) {
            return null;
        }
        if (pkIdObj instanceof Long) {
            return (Long) pkIdObj;
        }
        String pkIdStr = String.valueOf(pkIdObj).trim();
        if (StringUtil.isEmpty(pkIdStr)) {
            return null;
        }
        return D.l(pkIdObj);
    }

    /**
     * Initialises a new record. upgradeApi runs first so values carried by an upgrade are in the
     * model before defaults are applied; the isNew page-cache flag set near the end is switched to
     * "false" by a successful save in afterDoOperation.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        upgradeApi(formShowParameter, this.getModel());

        //api列表新建初始化
        Object apiServiceType = formShowParameter.getCustomParam("apiservicetype");
        this.getView().setVisible(Boolean.FALSE, "bar_apiauthorize");
        // The current ISV id is stored on the record and also decides the URL's ISV segment below.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        if (StringUtils.isNotBlank(apiServiceType)) {
            this.getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
            String urlformat = "";
            // Only service type "0" gets the generated URL, default operation and app/group
            // preset; other service types get the async flag and the common defaults set after this block.
            if ("0".equals(apiServiceType)) {
                // Cloned because urlformatArr is a shared static array. Example: isasync "true"
                // and ISV "abc" give "/v2/async/abc/{appId}/{formId}/{servicename}" before app and
                // form are known.
                String[] urlArr = urlformatArr.clone();
                String isasync = (String) formShowParameter.getCustomParam("isasync");
                if (StringUtil.isNotEmpty(isasync) && "true".equals(isasync)) {
                    this.getModel().setValue("isasync", AsyncTypeEnum.ASYNC.getValue());
                    urlArr[0] = urlArr[0] + "/async";
                }
                if (!ISV_KINGDEE.equals(isvId)) {
                    urlArr[1] = "/" + isvId;
                }

                urlformat = String.join("", urlArr);
                this.getModel().setValue(KEY_URLFORMAT, urlformat);

                // An upgrade carries its own operation; a plain new API starts as query.
                String isUpgrade = (String) formShowParameter.getCustomParam("isUpgrade");
                if ("true".equalsIgnoreCase(isUpgrade)) {
                    this.getModel().setValue(KEY_OPERATION, formShowParameter.getCustomParam(KEY_OPERATION));
                } else {
                    this.getModel().setValue(KEY_OPERATION, QUERY);
                }
                Map<String, Object> creMap = formShowParameter.getCustomParams();
                Object paramAppid = creMap.get(KEY_APPID);
                // When the caller passes an app it is fixed and locked. updateUrlFormat runs
                // before and after the business object is applied because updateBizObject may
                // replace the app with the one owning the form.
                if (StringUtils.isNotBlank(creMap) && paramAppid != null) {
                    this.getModel().setValue(KEY_APPID, paramAppid);
                    this.getView().setEnable(Boolean.FALSE, KEY_APPID);
                    String apiServiceTypeStr = apiServiceType.toString();
                    updateUrlFormat();
                    Object paramBizid = creMap.get(KEY_BIZID);
                    if (paramBizid != null) {
                        this.getModel().setValue(KEY_BIZOBJECT, paramBizid);
                        updateBizObject(apiServiceTypeStr);
                    }
                    updateUrlFormat();
                }
                // A group id other than the system group is resolved by number against
                // open_customgroup; the default group value is left as is when the id is
                // "customgroup-sys" or empty.
                if (creMap.size() > 0 && creMap.get("groupId") != null) {
                    String groupId = creMap.get("groupId").toString();
                    if (!"customgroup-sys".equals(groupId) && StringUtil.isNotEmpty(groupId)) {
                        DynamicObject group = BusinessDataServiceHelper.loadSingle("open_customgroup", new QFilter[]{new QFilter(NUMBER, "=", groupId)});
                        this.getModel().setValue("group", group);
                    }
                }
            } else {
                ApiPluginUtil.updateAsyncUrlFlag((String) formShowParameter.getCustomParam("isasync"), getModel());
            }
        }
        // maxsaveentrysize starts at 0 and cosmicver at the value from ApiPluginUtil, so save-time
        // version matching has a value to compare.
        ApiPluginUtil.buildHeader(this.getModel());
        this.getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());
        this.getModel().setValue("maxsaveentrysize", 0);
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
        // Both flags are derived from the operation just set, so a new query API starts with
        // org_author_filter on and issaveopneedcheckperm off.
        orgAuthorFilterControl();
        isSaveopNeedCheckPermControl();
    }

    /**
     * 升级API时，带入页面参数中的基础信息
     */
    public void upgradeApi(FormShowParameter baseShowParameter, IDataModel iDataModel) {
        // Copies business object, name, app, HTTP method, description and operation from the show
        // parameters when isUpgrade is "true" in any case. The HTTP method is set before the combo
        // is rebuilt because buildComboItem reads it from the model to decide which operations to
        // offer.
        String isUpgrade = (String) baseShowParameter.getCustomParam("isUpgrade");
        if ("true".equalsIgnoreCase(isUpgrade)) {

            iDataModel.setValue(KEY_BIZOBJECT, baseShowParameter.getCustomParam(KEY_BIZOBJECT));
            iDataModel.setValue("name", baseShowParameter.getCustomParam("name"));
            iDataModel.setValue(KEY_APPID, baseShowParameter.getCustomParam(KEY_APPID));
            iDataModel.setValue(HTTPMETHOD, baseShowParameter.getCustomParam(HTTPMETHOD));
            iDataModel.setValue("discription", baseShowParameter.getCustomParam("discription"));
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
            String entityNumber = bizObject == null ? null : bizObject.getPkValue().toString();
            ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
            iDataModel.setValue(KEY_OPERATION, baseShowParameter.getCustomParam(KEY_OPERATION));
            opCombo.setComboItems(buildComboItem(entityNumber));
        }
    }

    /**
     * Restores runtime-only state after a saved record loads: the operation combo is recomputed
     * from the entity, key identity fields are locked, and the HTTP method stays editable only for
     * query. saveOperationToEntry expands the stored JSON back into the save-parameter grid, and
     * is_extended is shown only for standard APIs.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
        if ("0".equals(apiServiceType)) {
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
            //查询操作类型下拉
            if (bizObject != null) {
                String entityNumber = bizObject.getPkValue().toString();
                ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
                opCombo.setComboItems(buildComboItem(entityNumber));
            }
        }

        this.getView().setEnable(Boolean.FALSE, NUMBER, KEY_BIZOBJECT, KEY_APPID, KEY_OPERATION);
        if (!QUERY.equals(this.getModel().getValue(KEY_OPERATION))) {
            this.getView().setEnable(Boolean.FALSE, HTTPMETHOD);
        }
        saveOperationToEntry();
        ApiPluginUtil.preSetHeader(getModel());
        ApiPluginUtil.beforeLoadGetExtEntry(getModel(), "openapi_apilist");

        this.getView().setVisible(Boolean.FALSE, "forbidden");
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
        this.getView().setVisible(IsvExtUtil.isStandardApi(D.s(getModel().getValue("isvid"))), "is_extended");
        IsvControlUtil.lockByIsv(getView());
    }

    /**
     * Applies visibility after data is bound. The service type comes from the show parameter,
     * falling back to the model for reopened records. For type "0", business object and operation
     * become mandatory, and with no business object yet the combo is built from the HTTP method
     * alone.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();

        if (IsvExtUtil.isNeedIsvControl() && OperationStatus.ADDNEW == showParameter.getStatus()) {
            getView().showTipNotification(RestApiFormUtil.getExtendModeTips());
        }
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);
        if (StringUtils.isEmpty(type)) {
            type = this.getModel().getValue(KEY_APISERVICETYPE).toString();
        }
        if ("0".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, KEY_CUSTOMMETHOD, KEY_CUSTOM_SORT, "addchildentry");
            BasedataEdit sort = (BasedataEdit) this.getControl(BIZOBJECT);
            ComboEdit operation = (ComboEdit) this.getControl(KEY_OPERATION);
            sort.setMustInput(true);
            operation.setMustInput(true);
            if (null == this.getModel().getValue(KEY_BIZOBJECT)) {
                ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
                opCombo.setComboItems(buildComboItem(null));
            }
            if (null != this.getModel().getValue(KEY_OPERATION)) {
                visibleByOperation();
            }
        }

        // Test and mock buttons are hidden when the env.type system property equals "prod".
        String envType = System.getProperty("env.type");
        if ("prod".equals(envType)) {
            this.getView().setVisible(Boolean.FALSE, "testapi");
            this.getView().setVisible(Boolean.FALSE, "mockdata");
        }
        codeOrRespVisible();
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        // Done last in this group so the filter grid or KSQL field visibility reflects the stored
        // isksql flag, after the operation-based visibility above.
        conditionMode(true);
        initFilterCompare();
        initParamType(RESPPARAMTYPE, null);

        ApiPluginUtil.setFullUrlformat(getModel());

        setDefaultValueTipsVisiable();

        FormOpener.splitContainerHide(this, true);

        IsvControlUtil.controlEditByIsv(getView());
    }


    /**
     * Runs checks before operations. Any exception thrown inside the try cancels the operation: a
     * KDException shows its message directly and any other exception goes through
     * FormOpener.showErrorMessage.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            if (args.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) args.getSource();
                String operateKey = operate.getOperateKey();
                this.getModel().getValue(KEY_APISERVICETYPE);
                //保存或另存为
                if (SAVE.equals(operateKey)) {
                    // Save runs its checks in this order and stops at the first one that throws.
                    // The ISV identity check is skipped only while the page cache says every field
                    // changed so far is one isSaveIgnoreIsvId accepts (see propertyChanged).
                    if (!"true".equals(getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        //校验【金蝶】标识
                        ApiPluginUtil.checkIsKingdee(getModel());
                    }
                    //校验保存地址和编码
                    saveApiOperation(args);
                    if (args.isCancel()) {
                        return;
                    }
                    //校验保存参数
                    OpenApiDataPreviewUtil.checkBeforeSaveOrPreview(ResManager.loadKDString("请求参数", "OpenApiFormPlugin_1", "bos-open-formplugin"), BODYENTRYENTITY, this.getModel().getEntryEntity(BODYENTRYENTITY));
                    checkParamDefaultValue(args);
                    this.checkFilterCondition(args);
                    OpenApiDataPreviewUtil.checkBeforeSaveOrPreview(ResManager.loadKDString("返回参数", "OpenApiFormPlugin_2", "bos-open-formplugin"), RESPENTRYENTITY, this.getModel().getEntryEntity(RESPENTRYENTITY));
                    // Service type "0" adds the query-parameter, response, entry clean-up and
                    // candidate-key checks; deleteFilterEntity runs before checkUniqueBeforeSave,
                    // and both require a non-empty body for save-style operations.
                    if (this.getModel().getValue(KEY_APISERVICETYPE).equals("0")) {
                        checkQueryParams();
                        checkOpAndRespentry();
                        //如果非查询，则置空排序条件、查询条件
                        deleteFilterEntity();

                        //保存类操作校验每层是否选择了候选键
                        checkUniqueBeforeSave();

                    }
                    // Hidden values are written just before saving so the stored order-by text and
                    // the save-parameter JSON reflect the grids as they are now.
                    dealHideParam();
                    checkSaveOperationParam(args);
                    saveOperationParamJson();
                    //后置值缓存cosmicver
                    String ver = this.getModel().getValue("cosmicver") == null ? "" : this.getModel().getValue("cosmicver").toString();
                    ApiPluginUtil.matchCosmicVer(ver, this.getView());
                    String appId = getAppId();
                    String operation = (String) this.getModel().getValue(KEY_OPERATION);
                    String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
                    // Plugin checks need the app number, so getAppId throws here when no app is
                    // chosen.
                    ApiPluginUtil.checkPlugin(appId, operation, pluginInfoStr, args, this.getView(), this.getModel());
                    ApiPluginUtil.beforeSaveSetExtEntry(getModel(), "openapi_apilist");
                    ApiPluginUtil.isAllowEdit(getModel(), getView());
                } else if ("close".equals(operateKey)) {
                    // Marks the model clean so closing does not prompt to save.
                    this.getModel().setDataChanged(false);
                } else if (operateKey.equals("deleteentrysaveparam")) {
                    EntryGrid saveEntry = (EntryGrid) this.getControl(KEY_SAVE_PARAM_ENTRY);
                    if (saveEntry.getSelectRows().length > 0) {
                    }
                } else if (DELETEBODYENTRY.equalsIgnoreCase(operateKey)) {
                    //筛选参数和请求参数不能混删
                    EntryGrid bodyEntry = (EntryGrid) this.getControl("bodyentryentity");
                    // A body row referenced by a filter row's filter_value cannot be deleted.
                    // Example: a filter row with filter_value "billno" and a selected body row
                    // whose objpropname is "billno" cancels the delete; only the first such row is
                    // reported.
                    if (bodyEntry.getSelectRows().length > 0) {
                        DynamicObjectCollection filterParams = this.getModel().getEntryEntity(FILTER_ENTITY);
                        if (filterParams == null) {
                            return;
                        }
                        Set<String> filterNameSet = filterParams.stream().map(it -> it.getString(FILTER_VALUE)).collect(Collectors.toSet());
                        for (int index : bodyEntry.getSelectRows()) {
                            String paramName = this.getModel().getValue(OBJPROPNAME, index).toString();
                            if (filterNameSet.contains(paramName)) {
                                args.setCancel(true);
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                                        "%1$s 在查询条件中已存在，请先删除对应的查询条件。", "OpenApiFormPlugin_3",
                                        "bos-open-formplugin"), paramName));
                                break;
                            }
                        }
                    }
                } else if (ADDQUERYFILTER.equalsIgnoreCase(operateKey)) {
                    // Refreshes the filter_value choices before the new filter row is added, so it
                    // offers the current body properties.
                    initFilterValue();
                } else if (GEN_WSDL.equals(operateKey)) {
                    // Validates namespace and the web-service input and output settings before
                    // export; the export itself runs in afterDoOperation.
                    WsdlExportUtil.checkWebserviceInfo((String) this.getModel().getValue("namespace"),
                            (String) getModel().getValue(INPUTPARAM),
                            (String) getModel().getValue(OUTPUTPARAM)
                    );
                } else if ("mockdata".equals(operateKey)) {
                    // Mock data needs at least one request-body row.
                    if (getModel().getEntryRowCount(BODYENTRYENTITY) <= 0) {
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("请求体不能为空。", "OpenApiFormPlugin_5", "bos-open-formplugin"));
                    }
                }
            }
        } catch (KDException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Returns the selected app's number and throws OpenApiException when no app is set.
     */
    private String getAppId() {
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请选择所属应用!", "OpenApiFormPlugin_91", "bos-open-formplugin"));
        }
        return bizApp.getString(NUMBER);
    }

    /**
     * For save, append and delete-entry-row operations, every level of the request tree needs a
     * candidate key. Rows with a parameter name are grouped by pid, collecting their is_unique_key
     * values. The root group is pid "0", reported as level 1. Child groups fail only when their
     * parent row's data model is an entry.
     */
    private void checkUniqueBeforeSave() {
        String op = this.opTypeCheck();
        if (ApiOperationType.SAVE.getOp().equalsIgnoreCase(op) || ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(op)
                || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
            DynamicObjectCollection body = this.getModel().getEntryEntity(BODYENTRYENTITY);
            if (CollectionUtils.isEmpty(body)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求体不能为空。", "OpenApiFormPlugin_5", "bos-open-formplugin"));
            }

            // A supplier is used because a stream can be consumed once and the filtered rows are
            // walked twice.
            final Supplier<Stream<DynamicObject>> supplier = () -> body.stream()
                    .filter(it -> !StringUtils.isEmpty(it.getString(PARAMNAME)));
            final Map<String, Set<Boolean>> pidKeyMap = supplier.get()
                    .collect(Collectors.groupingBy(it -> it.getString(PID),
                            Collectors.mapping(it -> it.getBoolean("is_unique_key"), Collectors.toSet()))
                    );

            // Parent rows keyed by id; Collectors.toMap throws IllegalStateException if two such
            // rows share an id.
            final Map<String, DynamicObject> pidMap = supplier.get()
                    .filter(it -> (pidKeyMap.containsKey(it.getString(ID))))
                    .collect(Collectors.toMap(it -> it.getString(ID), Function.identity()));

            // Example: root rows billno(false) and org(false) give pid "0" → {false} and the save
            // fails for level 1; rows under an entry parent with {false, true} pass.
            for (Map.Entry<String, Set<Boolean>> entry : pidKeyMap.entrySet()) {
                if (!entry.getValue().contains(Boolean.TRUE)) {
                    if ("0".equals(entry.getKey())) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid,
                                String.format(ResManager.loadKDString("层级为 %1$d 的属性未选择候选键。"
                                        , "OpenApiFormPlugin_6"
                                        , "bos-open-formplugin"
                                ), 1)
                        );
                    } else {
                        DynamicObject obj = pidMap.get(entry.getKey());
                        if (DynamicPropertyUtil.isEntry(obj.getString("body_data_model"))) {
                            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                                    String.format(ResManager.loadKDString("层级为 %1$s 的分录属性 %2$s 未选择候选键。"
                                            , "OpenApiFormPlugin_7"
                                            , "bos-open-formplugin"
                                    ), obj.getString(BODY_LEVEL), obj.getString(OBJPROPNAME))
                            );
                        }

                    }
                }
            }
        }
    }

    /**
     * For save and append the body must not be empty, and the filter and order-by entries are
     * removed because those operations do not use query conditions.
     */
    private void deleteFilterEntity() {
        //获取操作类型
        if (null != this.getModel().getValue(KEY_OPERATION)) {
            String op = this.opTypeCheck();
            if (op.equals(SAVE) || op.equals(APPENDENTRYROWS)) {
                DynamicObjectCollection body = this.getModel().getEntryEntity(BODYENTRYENTITY);
                if (CollectionUtils.isEmpty(body)) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求体不能为空。", "OpenApiFormPlugin_5", "bos-open-formplugin"));
                }
                this.getModel().deleteEntryData(FILTER_ENTITY);
                this.getModel().deleteEntryData(ORDERBY_ENTRY);
            }
        }
    }


    /**
     * A query must declare at least one response parameter.
     */
    private void checkOpAndRespentry() {
        String operation = this.getModel().getValue(KEY_OPERATION).toString();
        if (null != operation && operation.equals(QUERY)) {
            DynamicObjectCollection res = this.getModel().getEntryEntity(RESPENTRYENTITY);
            if (CollectionUtils.isEmpty(res)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("操作方式为“查询”时，返回参数不能为空。", "OpenApiFormPlugin_8", "bos-open-formplugin"));
            }
        }
    }

    /**
     * 如果是Query，检测是否传入pageSize、pageNo
     */
    private void checkQueryParams() {
        //操作类型和查询方式校验
        if (this.getModel().getValue(KEY_APISERVICETYPE).equals("0")) {//判断是否为api列表的单据
            // For a query using HTTP method "0", pageSize and pageNo are reserved and may not be
            // declared as body parameters. The "\\r" and "\\n" arguments are literal backslash
            // sequences placed into the message text.
            String operation = this.getModel().getValue(KEY_OPERATION).toString();
            String meth = this.getModel().getValue(HTTPMETHOD).toString();
            if (null != operation && operation.equals(QUERY) && meth.equals("0")) {
                DynamicObjectCollection bodys = this.getModel().getEntryEntity(BODYENTRYENTITY);
                if (!CollectionUtils.isEmpty(bodys)) {
                    String name = null;
                    for (DynamicObject body : bodys) {
                        name = body.getString(PARAMNAME);
                        if ("pageSize".equals(name) || "pageNo".equals(name)) {
                            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                                    String.format(ResManager.loadKDString("请求参数->Query参数%1$s %2$s参数名称:%3$s已由系统预置，请手动移除。"
                                            , "OpenApiFormPlugin_9"
                                            , "bos-open-formplugin"
                                    ), "\\r", "\\n", name)
                            );
                        }
                    }
                }
            }
        }
    }


    /**
     * 根据筛选条件组合sql过滤条件
     */
    private FilterBuilder getFilterBuilder() {
        // Builds the filter from the business object's primary key and the filter rows; requires a
        // business object.
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        if (bizObject == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择业务对象。", "OpenApiFormPlugin_11", "bos-open-formplugin"));
        }
        return FilterBuilderUtil.getFilterBuilder(bizObject.getPkValue().toString(), getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTITY));
    }

    /**
     * 校验筛选条件是否合法
     */
    private void checkFilterCondition(BeforeDoOperationEventArgs args) {
        // With no filter rows, the listed operations fail because they act on records selected by
        // the filter; other operations pass. Each filter row is then checked in order: column
        // present, comparison present, a value or constant when the comparison needs one, constant
        // is valid JSON, and comparison allowed for the column type.
        final DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTITY);
        if (CollectionUtils.isEmpty(entryCollection)) {
            List<String> operations = new ArrayList<>(7);
            operations.add(ApiOperationType.DELETE.getOp());
            operations.add(ApiOperationType.SUBMIT.getOp());
            operations.add(ApiOperationType.UNSUBMIT.getOp());
            operations.add(ApiOperationType.AUDIT.getOp());
            operations.add(ApiOperationType.UNAUDIT.getOp());
            operations.add(ApiOperationType.ENABLE.getOp());
            operations.add(ApiOperationType.DISABLE.getOp());
            if (operations.contains(this.getModel().getValue(KEY_OPERATION).toString())) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("查询条件不能为空", "OpenApiFormPlugin_12", "bos-open-formplugin"));
            }
            return;
        }
        for (DynamicObject object : entryCollection) {
            String filterColumn = object.getString(FILTER_COLUMN);
            if (StringUtils.isEmpty(filterColumn)) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("查询条件序号 %1$s 【条件字段】为空。", "OpenApiFormPlugin_13", "bos-open-formplugin"), object.getString("seq")));
            }

            String filterCompare = object.getString(FILTER_COMPARE);
            if (StringUtils.isEmpty(filterCompare)) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("查询条件序号 %1$s 【比较方式】为空。", "OpenApiFormPlugin_14", "bos-open-formplugin"), object.getString("seq")));
            }

            //is_null/is_not_null不需要填比较值/常量
            if (CompareTypeUtil.isMustInput(filterCompare) && StringUtils.isEmpty(object.getString(FILTER_VALUE)) && StringUtils.isEmpty(object.getString(FILTER_CONSTANT))) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("查询条件序号 %1$s 【比较变量】和【比较常量】同时为空", "OpenApiFormPlugin_15", "bos-open-formplugin"), object.getString("seq")));
            }

            //比较常量不为空，需要检测JSON格式正确
            if (StringUtils.isNotEmpty(object.getString(FILTER_CONSTANT))) {
                try {
                    JsonUtil.parseJson(object.getString(FILTER_CONSTANT));
                } catch (Exception e) {
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("查询条件序号 %1$s 【比较常量】格式不正确", "OpenApiFormPlugin_16", "bos-open-formplugin"), object.getString("seq")));
                }
            }

            String filterType = object.getString(FILTER_TYPE);
            if (!CompareTypeUtil.checkCompare(filterType, filterCompare, filterColumn, getBizEntityNumber())) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("查询条件序号 %1$s 【条件字段】不支持比较方式 %2$s 。", "OpenApiFormPlugin_17", "bos-open-formplugin"), object.getString("seq"), CompareTypeUtil.getDesc(filterCompare)));
            }
        }

        //校验过滤条件能否生成
        getFilterSql();
    }

    /**
     * Primary key of the selected business object as text, or null when none is selected.
     */
    private String getBizEntityNumber() {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        if (bizObject != null) {
            return bizObject.getPkValue().toString();
        }
        return null;
    }

    /**
     * Applies to every operation except save, append and delete-entry-rows. Each body row needs
     * either a default value or must = "1". Example: a row with must "0" and an empty
     * param_default_value cancels the save, reporting that row's seq; the first offending row
     * stops the loop.
     */
    private void checkParamDefaultValue(BeforeDoOperationEventArgs args) {
        final String op = this.opTypeCheck();
        if (op.equalsIgnoreCase(SAVE) || op.equalsIgnoreCase(APPENDENTRYROWS)
                || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
            //这几个操作不判断
            return;
        }
        final DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY);
        dynamicObjectCollection.stream().forEach(it -> {
            if (StringUtil.isEmpty(it.getString("param_default_value")) && !"1".equals(it.getString(MUST))) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        String.format(ResManager.loadKDString("请求体序号 %1$s 当【默认值】为空时，参数必须为必填。", "OpenApiFormPlugin_18", "bos-open-formplugin"),
                                it.getString("seq"))
                );
            }
        });
    }


    /**
     * Runs after operations; exceptions are shown as notifications rather than rethrown. Branches
     * are tested in order, so the Modify check near the end is reached only when no earlier key
     * matched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        try {
            //添加请求参数或返回参数
            if (API_ADDFORMOBJ.equals(opKey) || ADDRESPFROMOBJ.equals(opKey)) {
                // Opens the property picker in batch mode. The display mode depends on the target:
                // for the body, save and append/delete-entry-rows use REAL_ENTRIES and other
                // operations PROPERTY; for the response, REF_ENTRIES with references enabled. The
                // result returns through GET_PROP_FROM_OBJ and is routed by $type.
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
                if (bizObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。", "OpenApiFormPlugin_11", "bos-open-formplugin"));
                    return;
                }
                Map<String, Object> param = new HashMap<>(5);
                param.put(ENTITY_ID, bizObject.getPkValue());
                param.put(IS_BATCH, Boolean.TRUE);
                String showProperty;
                String paramType = null;
                final String operation = DataUtil.s(this.opTypeCheck());
                param.put("$operation", operation);
                if (API_ADDFORMOBJ.equalsIgnoreCase(opKey)) {
                    if (SAVE.equals(operation)) {
                        //查询保存显示真实分录即可
                        showProperty = OpenApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name();
                        param.put("islinkentry", "true");
                    } else if (APPENDENTRYROWS.equals(operation) || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(operation)) {
                        showProperty = OpenApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name();
                    } else {
                        //其余显示property，保留原样
                        showProperty = OpenApiEntityPropertyPlugin.ShowProperty.PROPERTY.name();
                    }
                    paramType = BODYENTRYENTITY;
                } else {
                    showProperty = OpenApiEntityPropertyPlugin.ShowProperty.REF_ENTRIES.name();
                    //出参
                    paramType = RESPENTRYENTITY;
                    param.put("enable_ref", Boolean.TRUE);
                    //如果是查询并且打开的是出参
                    if (QUERY.equals(operation)) {
                        param.put("islinkentry", "true");
                    }
                }
                param.put(PARAM_TYPE, paramType);
                param.put("$ShowProperty", showProperty);
                // Tells the picker whether ISV checks apply, using the same test as the rest of
                // the form.
                param.put("enable_isv_check", IsvControlUtil.needIsvCheck(getView(), true));
                FormOpener.showForm(this, OPENAPI_ENTITY_PROPERTY,
                        ResManager.loadKDString("选择对象属性", "OpenApiFormPlugin_19", "bos-open-formplugin"),
                        param, GET_PROP_FROM_OBJ
                );
            } else if (ADDSAVEPARAM.equals(opKey)) {
                // The $type value routes the picker's result to addSaveParamEntry in
                // closedCallBack.
                Map<String, Object> param = new HashMap<>(2);
                param.put(PARAM_TYPE, KEY_SAVE_PARAM_ENTRY);
                FormOpener.showForm(this, OPENAPI_SYS_SAVEPARAM,
                        ResManager.loadKDString("选择系统保存参数", "OpenApiFormPlugin_20", "bos-open-formplugin"),
                        param, GET_PROP_FROM_OBJ
                );
            } else if (BODYPREVIEW.equals(opKey)) {
                paramPreview(ResManager.loadKDString("请求参数", "OpenApiFormPlugin_1", "bos-open-formplugin"), BODYENTRYENTITY);
            } else if (RESPPREVIEW.equals(opKey)) {
                paramPreview(ResManager.loadKDString("返回参数", "OpenApiFormPlugin_2", "bos-open-formplugin"), RESPENTRYENTITY);

            } else if ("close".equals(opKey)) {
                // A primary key of "0" means the record was never saved, so the parent is told not
                // to refresh.
                String pkId = this.getModel().getDataEntity().getPkValue().toString();
                if ("0".equals(pkId)) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if ("previewfilter".equals(opKey)) {
                // Shows the filter text built from the current filter rows; building errors
                // surface through the catch below.
                Map<String, Object> param = new HashMap<>(1);
                param.put("preData", getFilterSql());
                FormOpener.showForm(this, "openapi_preview", ResManager.loadKDString("查询条件预览", "OpenApiFormPlugin_21", "bos-open-formplugin"),
                        param, null);
            } else if (SAVE.equals(opKey)) {
                // After a successful save, the cached ACL model for the URL is dropped so it is
                // rebuilt, the operation is locked, and isNew becomes "false".
                if (args.getOperationResult().isSuccess()) {
                    String url = (String) this.getModel().getValue("urlformat");
                    ApilAclManager.removeApiAclModel(url);
                    this.getView().setEnable(Boolean.FALSE, KEY_OPERATION);
                    getView().getPageCache().put("isNew", "false");
                    ApiPluginUtil.setFullUrlformat(getModel());
                }
            } else if ("addbodyentry".equals(opKey)) {
                this.getModel().setValue(MUST, 1);
            } else if ("forbidden".equals(opKey)) {
                if (args.getOperationResult().isSuccess()) {
                    // Invoking disable here re-enters the operation cycle with key "disable",
                    // whose system message the later branch suppresses.
                    this.getView().invokeOperation("disable");
                    String url = (String) this.getModel().getValue("urlformat");
                    ApilAclManager.removeApiAclModel(url);
                }
            } else if ("publish".equals(opKey)) {
                if (args.getOperationResult().isSuccess()) {
                    // Invoking enable re-enters the operation cycle with key "enable", whose
                    // message is hidden by the later branch when it succeeds.
                    this.getView().invokeOperation("enable");
                    String url = (String) this.getModel().getValue("urlformat");
                    ApilAclManager.removeApiAclModel(url);
                }
            } else if ("disable".equals(opKey) || ("enable".equals(opKey) && args.getOperationResult().isSuccess())) {
                //禁用操作隐藏系统提示信息
                args.getOperationResult().setShowMessage(false);
            } else if (GEN_WSDL.equals(opKey)) {
                // Path variables are replaced with example values. The WSDL address is the client
                // context path + "kapi" + the URL + "?wsdl"; for example, "/v2/ap/fm/svc" yields
                // "...kapi/v2/ap/fm/svc?wsdl".
                String urlformat = (String) this.getModel().getValue("urlformat");
                urlformat = PathvariablePluginUtil.replaceUrlPathVariableToExample(this.getModel(), urlformat);
                String url = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat + "?wsdl";
                WsdlExportUtil.exportWsdl(this.getView(), url, RequestContext.get().getGlobalSessionId(), (String) this.getModel().getValue(NUMBER));
            } else if ("upbodyentry".equals(opKey) || "downbodyentry".equals(opKey)) {
                // Recomputed because splicePathVariable reads the model, whose body rows are now
                // in a different order.
                updateUrlFormat();
                IsvControlUtil.lockByIsv(getView());
            } else if ("mockdata".equals(opKey)) {
                // Mock data is refused in production; elsewhere the guide opens with the form and
                // app numbers, and its result comes back through the "mockdata" callback.
                if (SysUtil.isProdEnv()) {
                    this.getView().showTipNotification(ResManager.loadKDString("避免误操作生成脏数据，生产环境不支持填充示例数据。", "OpenApiFormPlugin_100", "bos-open-formplugin"));
                } else {
                    Map<String, Object> params = new HashMap<>(2);
                    params.put("formId", ((DynamicObject) getModel().getValue("bizobject")).getString("number"));
                    params.put("appId", ((DynamicObject) getModel().getValue("appid")).getString("number"));
                    FormOpener.showForm(this, "openapi_mock_guide", ResManager.loadKDString("Mock数据", "OpenApiFormPlugin_99", "bos-open-formplugin"),
                            params, "mockdata");
                }
            } else if (args.getSource() instanceof Modify) {
                // Any other operation whose source is Modify marks the record as extended.
                getModel().setValue("is_extended", true);
            } else if ("uprespentry".equals(opKey) || "downrespentry".equals(opKey)) {
                IsvControlUtil.lockByIsv(getView());
            }
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Opens the structure preview. OpenApiDataPreviewUtil.getDataPair turns the entry rows into
     * sample data plus an is-GET flag. The data is serialised without sorting, and previewType
     * tells the preview which entry it shows.
     */
    private void paramPreview(String title, String entryKey) {
        final String operation = DataUtil.s(this.opTypeCheck());
        final int httpMethod = DataUtil.i(this.getModel().getValue(HTTPMETHOD));
        final String inputParam = (String) this.getModel().getValue(INPUTPARAM);
        final String outputParam = (String) this.getModel().getValue(OUTPUTPARAM);
        final String nameSpace = (String) this.getModel().getValue("namespace");
        Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair(
                title, entryKey,
                getModel().getEntryEntity(entryKey), operation, httpMethod);
        Map<String, Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.toJsonString(result.getKey(), new SerializerFeature[0]));
        param.put("isGetMethod", result.getValue());
        param.put("preUrl", this.getModel().getValue("urlformat"));
        param.put("previewType", entryKey);
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put("namespace", nameSpace);
        FormOpener.showForm(this, "openapi_struct_preview", ResManager.loadKDString("数据预览", "OpenApiFormPlugin_28", "bos-open-formplugin"),
                param, null);
    }

    /**
     * Builds the same data as paramPreview but serialises it with sorted fields and map keys, and
     * opens the API test form instead of the preview.
     */
    private void testApi(String title, String entryKey) {
        final String operation = DataUtil.s(this.opTypeCheck());
        final int httpMethod = DataUtil.i(this.getModel().getValue(HTTPMETHOD));
        final String inputParam = (String) this.getModel().getValue(INPUTPARAM);
        final String outputParam = (String) this.getModel().getValue(OUTPUTPARAM);
        final String nameSpace = (String) this.getModel().getValue("namespace");
        Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair(
                title, entryKey,
                getModel().getEntryEntity(entryKey), operation, httpMethod);
        Map<String, Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.toJsonString(result.getKey(), SerializerFeature.SortField, SerializerFeature.MapSortField));
        param.put("isGetMethod", result.getValue());
        param.put("preUrl", this.getModel().getValue("urlformat"));
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put("namespace", nameSpace);
        FormOpener.showApiTestForm(this,
                ResManager.loadKDString("API测试", "OpenApiFormPlugin_29", "bos-open-formplugin"),
                param, null);
    }

    /**
     * Returns obj unchanged when not null; otherwise returns the JSON text of DataType's default
     * value for the given type name.
     */
    private Object setDefaultValue(String dateType, Object obj) {
        if (obj != null) {
            return obj;
        }
        return JsonUtil.toJsonString(DataType.getDefaultValue(dateType), new SerializerFeature[0]);
    }

    /**
     * Test-panel closure is handled before the null check because that dialog may return nothing.
     * Other results arrive as a map holding $data and $type, and the action id selects the branch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals("openapi_testapi_l")) {
            getView().setVisible(false, "flex_test");
            FormOpener.splitContainerHide(this, true);
        }
        Object object = event.getReturnData();
        if (null == object) {
            return;
        }

        String actionId = event.getActionId();
        try {
            Map<String, Object> returnData = (Map<String, Object>) object;
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData.get(PARAM_DATA);
            String entryKey = DataUtil.s(returnData.get(PARAM_TYPE));
            if (GET_PROP_FROM_OBJ.equals(actionId)) {
                // New body rows also refresh the filter_value combo so filter rows can point at
                // them.
                if (BODYENTRYENTITY.equals(entryKey)) {
                    addTreeEntryProps(entryKey, dataList);
                    initFilterValue();
                } else if (RESPENTRYENTITY.equals(entryKey)) {
                    addTreeEntryProps(entryKey, dataList);
                } else if (KEY_SAVE_PARAM_ENTRY.equals(entryKey)) {
                    addSaveParamEntry(entryKey, dataList);
                }
            } else if (FILTER_COLUMN.equals(actionId)) {
                // Only the first selected property is used, and a row index is required. Entry seq
                // fields and properties typed REF or Entries are rejected. The comparison is
                // cleared when the column changes, because the old comparison may not suit the new
                // type.
                Object row = returnData.get(S_ROW);
                if (row == null) {
                    return;
                }
                if (isSeq(dataList.get(0), ResManager.loadKDString("条件字段", "OpenApiFormPlugin_30", "bos-open-formplugin"))) {
                    return;
                }
                String dataType = DataUtil.s(dataList.get(0).get(DATA_TYPE));
                if (REF.equals(dataType) || "Entries".equals(dataType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只能选择引用或分录的属性字段。", "OpenApiFormPlugin_31", "bos-open-formplugin"));
                    return;
                }
                int index = DataUtil.i(row);

                DynamicObject entry = getModel().getEntryRowEntity(entryKey, index);
                Object fullNumber = dataList.get(0).get(FULL_NUMBER);
                if (!fullNumber.equals(entry.get(FILTER_COLUMN))) {
                    //比较方式默认为空
                    entry.set(FILTER_COMPARE, null);
                }
                entry.set(FILTER_COLUMN, fullNumber);
                String paramType = this.getParamType(dataType);
                entry.set(FILTER_TYPE, paramType);
                entry.set(FILTER_LABEL, dataList.get(0).get(NAME));
                this.getView().updateView(entryKey);
                IsvControlUtil.lockByIsv(getView(), entryKey);
            } else if (ORDER_FIELD.equals(actionId)) {
                // The first selected field is written into the clicked row unless another order
                // row already uses the same full number.
                Object row = returnData.get(S_ROW);
                if (row == null) {
                    return;
                }
                if (isSeq(dataList.get(0), ResManager.loadKDString("排序字段。", "OpenApiFormPlugin_32", "bos-open-formplugin"))) {
                    return;
                }
                DynamicObjectCollection entryList = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
                Set<String> propSet = entryList.stream().map(it -> it.getString(ORDER_FIELD)).collect(Collectors.toSet());
                String fullNumber = DataUtil.s(dataList.get(0).get(FULL_NUMBER));
                if (!propSet.contains(fullNumber)) {
                    int index = DataUtil.i(row);
                    DynamicObject entry = getModel().getEntryRowEntity(entryKey, index);
                    entry.set(ORDER_FIELD, fullNumber);
                    entry.set(ORDER_DESC, dataList.get(0).get(NAME));
                    this.getView().updateView(entryKey);
                    IsvControlUtil.lockByIsv(getView(), entryKey);
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("排序字段%1$s 已存在。", "OpenApiFormPlugin_33", "bos-open-formplugin"), fullNumber));
                }
            } else if ("pluginRegister".equals(actionId)) {
                // The plugin editor returns the chosen list under "value", which is stored as JSON
                // text in the plugin field.
                if (!returnData.isEmpty()) {
                    List<Map<String, Object>> pluginList = (List<Map<String, Object>>) returnData.get("value");
                    this.getModel().setValue("plugin", SerializationUtils.toJsonString(pluginList));
                }
            } else if ("filterValue".equals(actionId)) {
                // Writing the constant triggers propertyChanged, which clears filter_value so a
                // row holds either a variable or a constant.
                String codeText = (String) returnData.get("codeText");
                this.getModel().setValue("filter_constant", codeText);
            } else if ("indigesttemplate".equals(actionId) || "outdigesttemplate".equals(actionId)) {
                // The action id equals the field key, so the returned script text goes into the
                // field that opened the editor.
                String script_text = (String) returnData.get("script_text");
                this.getModel().setValue(actionId, script_text);
            } else if ("mockdata".equals(actionId)) {
                buildMockData(returnData);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private boolean isSeq(Map<String, Object> data, String tittle) {
        final String parentType = DataUtil.s(data.get(PARENT_DATA_TYPE));
        final String num = DataUtil.s(data.get(NUMBER));
        if ("seq".equals(num) && parentType.endsWith("@Entries")) {
            //seq暂时不生成
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s不支持分录行号 seq。", "OpenApiFormPlugin_34", "bos-open-formplugin"), tittle));
            return true;
        }
        return false;
    }

    /**
     * Adds picked properties to the body or response tree. Field names are chosen by the target
     * entry, and properties whose full number already exists are skipped. Rows are created one at
     * a time in list order, and getPid looks up parents among rows already present, so a parent
     * must come before its children in dataList.
     */
    private void addTreeEntryProps(String entryKey, List<Map<String, Object>> dataList) {
        final String paramName = BODYENTRYENTITY.equals(entryKey) ? PARAMNAME : RESPPARAMNAME;
        final String objPropName = BODYENTRYENTITY.equals(entryKey) ? OBJPROPNAME : RESPOBJPROPNAME;
        final String paramType = BODYENTRYENTITY.equals(entryKey) ? PARAMTYPE : RESPPARAMTYPE;
        final String isMust = BODYENTRYENTITY.equals(entryKey) ? MUST : RESPPARAMMUST;
        final String example = BODYENTRYENTITY.equals(entryKey) ? EXAMPLE : RESPEXAMPLE;
        final String desc = BODYENTRYENTITY.equals(entryKey) ? BODYPARAMDES : RESPDES;
        final String levelName = BODYENTRYENTITY.equals(entryKey) ? BODY_LEVEL : RESP_LEVEL;
        final String dataModel = BODYENTRYENTITY.equals(entryKey) ? "body_data_model" : "resp_data_model";
        final String isExtProp = BODYENTRYENTITY.equals(entryKey) ? "body_isv" : "resp_isv";

        DynamicObjectCollection entryList = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        Set<String> propSet = entryList.stream().map(it -> it.getString(objPropName)).collect(Collectors.toSet());
        DynamicObjectType objectType = getModel().getEntryEntity(entryKey).getDynamicObjectType();

        // Caches parent number → (pid, level) for this batch so siblings resolve their parent
        // without rescanning the entry.
        Map<String, Pair<Long, Integer>> parentPid = new HashMap<>();

        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            String fullNumber = DataUtil.s(data.get(FULL_NUMBER));
            if (!propSet.contains(fullNumber)) {
                Pair<Long, Integer> pair = getPid(entryKey, data, objPropName, paramType, levelName, parentPid);
                DynamicObject entry = new DynamicObject(objectType);
                // getParamName derives the parameter name from the full number and the level
                // getPid computed.
                entry.set(paramName, getParamName(fullNumber, pair.getValue(), data));
                entry.set(objPropName, fullNumber);

                String dataType = DataUtil.s(data.get(DATA_TYPE));
                String type = getParamType(dataType);
                entry.set(paramType, type);

                final String op = this.opTypeCheck();
                // In save and append, required follows the property's required flag;
                // delete-entry-rows does the same only for response rows. Every other case is
                // required. Example: a delete-entry-rows body row gets must "1".
                if (op.equalsIgnoreCase(SAVE) || op.equalsIgnoreCase(APPENDENTRYROWS) || (ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op) && !BODYENTRYENTITY.equals(entryKey))) {
                    //保存类操作按属性是否必录设置
                    entry.set(isMust, DataUtil.x(data.get(REQUIRED)) ? "1" : "0");
                } else {
                    //其余操作默认必填
                    entry.set(isMust, "1");
                }

                Object value;
                // FLEX samples start as "{}"; a BooleanProp body property is given "\"0\"" as its
                // sample, overriding the default.
                if (DataType.FLEX.type().equals(type)) {
                    value = "{}";
                } else {
                    value = setDefaultValue(type, data.get("value"));
                }
                String dataSchema = DataUtil.s(data.get("data_schema"));
                if (BODYENTRYENTITY.equals(entryKey) && BooleanProp.class.getSimpleName().equals(dataSchema)) {
                    value = "\"0\"";
                }


                entry.set(example, value);
                entry.set(desc, DataUtil.s(data.get(NAME)));
                entry.set(PID, pair.getKey());
                entry.set(levelName, pair.getValue());
                entry.set(dataModel, data.get("data_schema"));
                entry.set(isExtProp, IsvExtUtil.getIsvId());

                getModel().createNewEntryRow(entryKey, entry);

                // The row count after insertion is one past the new row's zero-based index, hence
                // index - 1 when the sample is set.
                int index = getModel().getEntryRowCount(entryKey);
                ApiPluginUtil.handleMulLang(getModel(), desc, (ILocaleString) data.get(NAME), index);
                LocaleString localeStringBySingle = MulLangUtil.getLocaleStringBySingle((String) value);
                getModel().setValue(example, localeStringBySingle, index - 1);

                // Body properties for operations other than save, append and delete-entry-rows
                // also get a filter row, except entry seq and REF/Entries types. Failures are only
                // logged, so the parameter row stays even if the filter row is not created.
                try {
                    //将选择的字段填入过滤条件
                    if (BODYENTRYENTITY.equals(entryKey)
                            && !(ApiOperationType.SAVE.getOp().equalsIgnoreCase(op)
                            || ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(op)
                            || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op))
                            && !isSeq(data, ResManager.loadKDString("条件字段", "OpenApiFormPlugin_30", "bos-open-formplugin"))
                            && !(REF.equals(dataType) || "Entries".equals(dataType))) {
                        DynamicObjectCollection filterEntry = getModel().getEntryEntity(FILTER_ENTITY);
                        // Skips the filter row when one with the same column already exists.
                        if (filterEntry.stream().noneMatch(it -> it.getString(FILTER_COLUMN).equals(fullNumber))) {
                            DynamicObject filter = filterEntry.addNew();
                            filter.set(FILTER_COLUMN, fullNumber);
                            filter.set(FILTER_COMPARE, null);
                            filter.set(FILTER_TYPE, type);
                            filter.set(FILTER_LABEL, data.get(NAME));
                            filter.set("filter_isv", entry.get(isExtProp));
                            getView().updateView(FILTER_ENTITY);
                        }
                    }
                } catch (Exception e) {
                    LOG.warn(e);
                }
            }
        }
    }


    /**
     * Splits "A@B" into (A, B), the parent's own parent type and the parent type; the text must
     * contain at least one '@'. Example: "Entries@REF" → ("Entries", "REF").
     */
    public static Pair<String, String> getParentDataType(String parentDataType) {
        String[] dataType = parentDataType.split("@");
        return new Pair<>(dataType[0], dataType[1]);
    }

    /**
     * Returns (pid, level) for a new row. First-level properties get (0, 1). Otherwise the parent
     * is found among existing rows by its object property name. A row's own entry parent gives
     * (its id, its level + 1), and an ancestor found by walking up getDotCount segments gives
     * either the same (when it is an Entries row) or its position as a sibling. Lookups are cached
     * in parentPid, and a missing parent throws.
     */
    private Pair<Long, Integer> getPid(String entryKey, Map<String, Object> map, String objPropName, String paramTypeName, String levelName, Map<String, Pair<Long, Integer>> parentPid) {

        final String fullNumber = DataUtil.s(map.get(FULL_NUMBER));
        final Pair<String, String> dataType = getParentDataType(DataUtil.s(map.get(PARENT_DATA_TYPE)));
        String ppDataType = dataType.getKey();
        String parentDataType = dataType.getValue();
        String[] nums = fullNumber.split("\\.");
        String parentAllType = DataUtil.s(map.get("parent_all_type"));
        //如果第一层就直接返回
        if (isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) {
            return new Pair<>(0L, 1);
        }
        // Drops the last path segment: "entry.material.number" → "entry.material".
        String parentNum = fullNumber.substring(0, fullNumber.lastIndexOf('.'));
        Pair<Long, Integer> pair = parentPid.get(parentNum);
        if (pair != null) {
            return pair;
        }
        Supplier<Stream<DynamicObject>> supplier = () -> getModel().getDataEntity(true).getDynamicObjectCollection(entryKey).stream();
        // Directly under an entry, the parent row is the entry itself, so the new row becomes its
        // child one level deeper.
        if ("Entries".equals(parentDataType)) {
            Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(objPropName).equals(parentNum)).findFirst();
            if (optional.isPresent()) {
                pair = new Pair<>(optional.get().getLong(ID), optional.get().getInt(levelName) + 1);
                parentPid.put(parentNum, pair);
                return pair;
            } else {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请先添加上级属性 %1$s。", "OpenApiFormPlugin_35", "bos-open-formplugin"), parentNum));
            }
        }
        // Otherwise the parent segment is not a row of its own (e.g. a reference or multi-language
        // part), so the path is trimmed by getDotCount segments. Example:
        // "entry.material.unit.name" with parent "REF@ml_string" trims 3 and gives "entry".
        int dotCount = getDotCount(ppDataType, parentDataType, parentAllType);
        String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
        pair = parentPid.get(upNum);
        if (pair != null) {
            return pair;
        }

        Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(objPropName).equals(upNum)).findFirst();
        if (optional.isPresent()) {
            DynamicObject up = optional.get();
            // When the ancestor is an Entries row the new row hangs beneath it; otherwise it
            // becomes the ancestor's sibling, sharing its pid and level.
            pair = "Entries".equals(up.getString(paramTypeName)) ?
                    new Pair<>(up.getLong(ID), up.getInt(levelName) + 1)
                    : new Pair<>(up.getLong(PID), up.getInt(levelName));

            parentPid.put(upNum, pair);
            return pair;
        } else {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请先添加上级分录 %1$s。", "OpenApiFormPlugin_36", "bos-open-formplugin"), upNum));
        }
    }

    /**
     * 获取构建的父级数量数字 （分录属性、引用属性等）
     */
    public static int getDotCount(String ppDataType, String parentDataType, String parentAllType) {
        // Number of trailing segments to remove to reach the ancestor row. Multi-language parent
        // gives 3 under a reference and 2 otherwise; a reference under a reference counts '@' in
        // parent_all_type, minus one when it starts with "@Entries@Entries"; a reference gives 2;
        // anything else 1. Example: "@REF@REF" → 2.
        int dotCount;
        if (ML_STRING.equals(parentDataType)) {
            if (REF.equals(ppDataType)) {
                dotCount = 3;
            } else {
                dotCount = 2;
            }
        } else if (REF.equals(ppDataType) && REF.equals(parentDataType)) {
            dotCount = StringUtil.countMatches(parentAllType, '@');
            if (parentAllType.startsWith("@Entries@Entries")) {
                dotCount--;
            }
        } else if (REF.equals(parentDataType)) {
            dotCount = 2;
        } else {
            dotCount = 1;
        }
        return dotCount;
    }

    /**
     * 是否是第一层级的层级  (分录属性、引用属性等)
     */
    public static boolean isFirstLevel(String ppDataType, String parentDataType, String[] nums, String parentAllType) {
        // A single-segment number is top level. So is a path whose ancestors are all references,
        // e.g. parent_all_type "@REF@REF" reduces to ["REF"]. With a reference or multi-language
        // parent, two segments or three under another reference/multi-language also count as top
        // level.
        if (nums.length == 1) {
            return true;
        }
        List<String> list = Arrays.stream(parentAllType.split("@")).filter(StringUtil::isNotEmpty).distinct().collect(Collectors.toList());
        if (list.size() == 1 && REF.equals(list.get(0))) {
            return true;
        }
        if (REF.equals(parentDataType) || ML_STRING.equals(parentDataType)) {//查询的属性是第一层
            if (nums.length == 2) {
                //第一层-> 分录-基础资料 /分录-MULTI_LANG
                return true;
            } else if (nums.length == 3 && (REF.equals(ppDataType) || ML_STRING.equals(ppDataType))) {
                //第一层-> 分录 -> 基础资料 -> 基础资料 下划线情况
                //第一层-> 引用 -> 基础资料 -> MULTI_LANG下划线情况
                return true;
            }
        }
        return false;
    }


    /**
     * Levels 0 and 1 join every segment with '_', so "creator.name" → "creator_name". Deeper rows
     * keep only the tail segments, chosen by parent type. Example: "entry.material.number" with
     * "Entries@REF" keeps from index 1 → "material_number"; an Entries parent keeps just the last
     * segment.
     */
    public String getParamName(String name, int level, Map<String, Object> data) {
        if (name == null) {
            return null;
        }
        String[] nums = name.split("\\.");
        if (level < 2) {
            return name.replace('.', '_');
        }
        String[] dataType = DataUtil.s(data.get(PARENT_DATA_TYPE)).split("@");
        String ppDataType = dataType[0];
        String parentDataType = dataType[1];
        int from;
        if ("Entries".equals(ppDataType) && (REF.equals(parentDataType) || ML_STRING.equals(parentDataType))) {
            //key放基础资料 或者 是多语言类型
            from = nums.length - 2;
        } else if (ML_STRING.equals(parentDataType)) {
            //基础资料多语言类型
            from = nums.length - 3;
        } else if ("Entries".equals(parentDataType)) {
            from = nums.length - 1;
        } else {
            from = level - 1;
        }
        return String.join("_", Arrays.copyOfRange(nums, from, nums.length));
    }

    /**
     * Maps property data types to parameter types: multi-language → String, reference → Long,
     * others pass through unchanged.
     */
    public String getParamType(String type) {
        switch (type) {
            case ML_STRING:
                return "String";
            case REF:
                return "Long";
            default:
                return type;
        }
    }

    /**
     * testapi runs the test directly; beforeItemClick has already checked that the API is saved
     * and enabled.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("testapi")) {
            testApi(ResManager.loadKDString("测试用例", "OpenApiFormPlugin_37", "bos-open-formplugin"), BODYENTRYENTITY);
        } else if (evt.getItemKey().equals("callbackurl")) {
            ApiPluginUtil.callbackUrl(this);
        }

    }

    /**
     * Deleting body rows can remove path variables, so the URL is recomputed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if (BODYENTRYENTITY.equals(name)) {
            this.updateUrlFormat();
        }
    }


    /**
     * The plugin field opens the IDE plugin dialog scoped to the app, with engineType "1".
     * Existing plugins are passed only when stored in the list format, and the result returns
     * through "pluginRegister". Digest template fields open their script editor through
     * ApiPluginUtil.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (KEY_PLUGIN.equals(control.getKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            String plugins = (String) this.getModel().getValue("plugin");
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            if (StringUtils.isNotBlank(app)) {
                String bizAppId = app.getString("id");
                if (StringUtils.isNotBlank(bizAppId)) {
                    formShowParameter.setCustomParam("bizappid", bizAppId);
                    formShowParameter.setCustomParam("scriptfiltertype", "openApiPlugin");
                }
            }

            if (isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)) {
                formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
            }
            formShowParameter.setCustomParam("engineType", "1");
            this.getView().showForm(formShowParameter);
        } else if ("indigesttemplate".equals(control.getKey()) || "outdigesttemplate".equals(control.getKey())) {
            ApiPluginUtil.digestLogFormShow(control.getKey(), getModel(), getView(), getPluginName());
        }
    }

    /**
     * 判断是否使用新版本插件机制
     * 无插件 true
     * 新版本插件 true
     * 老版本插件 false
     */
    private boolean isUseNewVersionPlugin() {
        // True when the plugin field is blank or holds a bracketed list.
        String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
        return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches(PLUGIN_MATCH);
    }

    /**
     * 数据改变前事件
     *
     * @param e
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    /**
     * Reacts to field edits. The first block keeps the isSaveIgnoreIsvId page-cache flag. Once any
     * field that isSaveIgnoreIsvId rejects changes, the flag is "false" and stays so, because
     * later accepted fields cannot set it back to "true". The branches then cascade each change
     * into dependent fields, grids and visibility.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object apiServiceType = this.getModel().getValue(KEY_APISERVICETYPE);

        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)) {
            if (!"false".equals(getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        } else {
            getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }
        if (BIZOBJECT.equals(propName)) {
            //联动业务对象
            ChangeData changeData = e.getChangeSet()[0];
            // A business object that IsvExtUtil.cannotUseStandard rejects is reverted to the old
            // value with a tip, and the rest of the cascade is skipped.
            if (null != changeData.getNewValue()) {
                DynamicObject bizObject = (DynamicObject) changeData.getNewValue();
                if (IsvExtUtil.cannotUseStandard(bizObject.getString("number"))) {
                    this.getModel().setValue(propName, changeData.getOldValue());
                    getView().showTipNotification(RestApiFormUtil.getExtendModeTips());
                    return;
                }
            }
            // A new business object resets app, operation list and URL, and clears the body,
            // response and filter rows, which were built from the previous entity.
            updateBizObject((String) apiServiceType);
            updateUrlFormat();
            initJsonBody();
        } else if (KEY_APPID.equals(propName)) {
            //联动业务应用，重新计算URL
            updateUrlFormat();
        } else if (NUMBER.equals(propName)) {
            // The URL is recomputed only when the number passes ApiPluginUtil's validation.
            boolean validate = ApiPluginUtil.validateNumberAndUrlFormat(null, this);
            if (validate) {
                updateUrlFormat();
            }
        } else if (KEY_OPERATION.equals(propName)) {
            // Changing the operation resets visibility, clears the four entries, returns to the
            // body tab, and recomputes both the org filter and the save-permission flags.
            if (null != this.getModel().getValue(KEY_OPERATION)) {
                visibleByOperation();
                codeOrRespVisible();
                deleteEntry();
                Tab tabap = (Tab) this.getView().getControl(TABAP);
                tabap.activeTab(BODYTAB);
                orgAuthorFilterControl();
                setDefaultValueTipsVisiable();
                isSaveopNeedCheckPermControl();
            }
        } else if (HTTPMETHOD.equals(propName)) {
            if (null != this.getModel().getValue(BIZOBJECT)) {
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
                String entityNumber = bizObject.getPkValue().toString();
                ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
                opCombo.setComboItems(buildComboItem(entityNumber));
            }
            // The operation list is rebuilt first; method "0" then forces query, hides the
            // web-service panel and clears the body, and other methods show the add button and
            // panel and also clear the body.
            if (null != this.getModel().getValue(HTTPMETHOD)) {
                String httpmethod = this.getModel().getValue(HTTPMETHOD).toString();
                if (httpmethod.equals("0")) {
                    this.getModel().setValue(KEY_OPERATION, QUERY);
                    this.getView().setVisible(Boolean.FALSE, WEBSERVICE_LAB);
                    this.getModel().deleteEntryData(BODYENTRYENTITY);
                } else {
                    this.getView().setVisible(Boolean.TRUE, API_ADDFORMOBJ, WEBSERVICE_LAB);
                    this.getModel().deleteEntryData(BODYENTRYENTITY);
                }
            }
            ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
            updateUrlFormat();
        } else if (ISKSQL.equals(propName)) {
            //切换高级模式无需处理
        } else if (PARAMNAME.equals(propName)) {
            // Custom rows rewrite their object property path from the new name; the filter_value
            // combo then follows the renamed path.
            setCustomObjPropName(e, IS_BODY_CUSTOM, OBJPROPNAME);
            initFilterValue();
        } else if (RESPPARAMNAME.equals(propName)) {
            setCustomObjPropName(e, IS_RESP_CUSTOM, RESPOBJPROPNAME);
        } else if (PARAMTYPE.equals(propName) || RESPPARAMTYPE.equals(propName)) {
            // A changed type resets that row's sample to the type's default JSON.
            ChangeData changeData = e.getChangeSet()[0];
            String type = DataUtil.s(changeData.getNewValue());
            if (StringUtils.isNotEmpty(type)) {
                //类型变化时按类型重置示例值
                this.getModel().setValue(PARAMTYPE.equals(propName) ? EXAMPLE : RESPEXAMPLE, setDefaultValue(type, null), changeData.getRowIndex());
            }
        } else if (EXAMPLE.equals(propName) || RESPEXAMPLE.equals(propName)) {
            // Samples are checked against the row's type, taking the supportsmultipletimezone
            // setting into account. An invalid sample is cleared, and the tip shows the type's
            // default value as the expected format.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            final String dataTypeName = EXAMPLE.equals(propName) ? PARAMTYPE : RESPPARAMTYPE;
            String dataType = changeData.getDataEntity().getString(dataTypeName);
            if (StringUtils.isNotEmpty(dataType)) {
                DataType type = DataType.getByType(dataType);
                try {
                    String supportsmultipletimezone = (String) this.getModel().getValue(SUPPORTS_MULTIPLE_TIMEZONE);
                    ApiPluginUtil.validatorMutiLang(changeData, propName, type, supportsmultipletimezone);
                } catch (Exception exception) {
                    String defaultValueStr = JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    this.getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("示例数据格式错误, 正确格式为: %1$s", "OpenApiFormPlugin_39", "bos-open-formplugin"), defaultValueStr)
                    );
                }
            }
        } else if (FILTER_COMPARE.equals(propName)) {
            // A comparison needs a column first. id columns (exactly "id" or ending ".id") refuse
            // ISNULL/ISNOTNULL, and CompareTypeUtil must accept the pair; any refusal clears the
            // comparison. Null-style comparisons clear the value and constant because they compare
            // nothing.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (StringUtil.isEmpty(newValue)) {
                return;
            }
            String filterColumn = (String) changeData.getDataEntity().getString(FILTER_COLUMN);
            String filterCompare = (String) changeData.getDataEntity().getString(FILTER_COMPARE);
            String filterType = (String) changeData.getDataEntity().getString("filter_type");
            if (StringUtil.isNotEmpty(filterCompare)) {
                if (StringUtil.isEmpty(filterColumn)) {
                    this.getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().updateView(FILTER_ENTITY);
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择条件字段。", "OpenApiFormPlugin_40", "bos-open-formplugin"));
                    return;
                } else if (("id".equals(filterColumn) || filterColumn.endsWith(".id")) && (CompareTypeEnum.ISNULL.name().equals(filterCompare) || CompareTypeEnum.ISNOTNULL.name().equals(filterCompare))) {
                    //id 字段禁用 is_null
                    this.getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().updateView(FILTER_ENTITY);
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("条件字段 %1$s 不支持比较方式 “%2$s“", "OpenApiFormPlugin_41", "bos-open-formplugin"), filterColumn, CompareTypeUtil.getDesc(filterCompare))
                    );
                    return;
                }
                if (!CompareTypeUtil.checkCompare(filterType, filterCompare, filterColumn, getBizEntityNumber())) {
                    this.getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().updateView(FILTER_ENTITY);
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("条件字段 %1$s 不支持比较方式 “%2$s“", "OpenApiFormPlugin_41", "bos-open-formplugin"), filterColumn, CompareTypeUtil.getDesc(filterCompare))
                    );
                    return;
                }
                if (CompareTypeEnum.ISNULL.name().equals(filterCompare) || CompareTypeEnum.ISNOTNULL.name().equals(filterCompare)) {
                    this.getModel().setValue(FILTER_VALUE, null, changeData.getRowIndex());
                    this.getModel().setValue(FILTER_CONSTANT, null, changeData.getRowIndex());
                }
            }

        } else if (KEY_ISDYOBJRESULT.equals(propName)) {
            //动态查询，隐藏返回参数
            setVisibleByisdyobjresult();
            // Turning dynamic result off also turns isserializedefaultvalue off.
            if (!(boolean) this.getModel().getValue(KEY_ISDYOBJRESULT)) {
                this.getModel().setValue("isserializedefaultvalue", false);
            }
        } else if (SAVEPARAMVALUE.equals(propName)) {
            // Only the first selected row is checked. A system parameter (type "1") must use one
            // of its preset values, otherwise it is cleared; multiOps is further limited by
            // checkMutiOp.
            EntryGrid saveEntry = (EntryGrid) this.getControl(KEY_SAVE_PARAM_ENTRY);
            if (saveEntry.getSelectRows().length > 0) {
                //行ID
                int focusIndex = saveEntry.getSelectRows()[0];
                if ("1".equals(this.getModel().getValue(SAVEPARAMTYPE, focusIndex)) && !"".equals(this.getModel().getValue(SAVEPARAMVALUE, focusIndex))) {
                    String saveparamkey = this.getModel().getValue(SAVEPARAMKEY, focusIndex).toString();
                    String value = this.getModel().getValue(SAVEPARAMVALUE, focusIndex).toString();
                    ApiSystemSaveParam byName = ApiSystemSaveParam.getByName(saveparamkey);
                    if (byName != null && !byName.getValue().contains(value)) {
                        this.getView().showTipNotification(ResManager.loadKDString("值填写有误，请参照说明。", "OpenApiFormPlugin_42", "bos-open-formplugin"));
                        this.getModel().setValue(SAVEPARAMVALUE, "", focusIndex);
                    }
                    this.checkMutiOp(focusIndex);
                }
            }
        } else if ("is_unique_key".equals(propName)) {
            // Entry, multi-base and flex rows cannot be candidate keys, and neither can rows whose
            // parent is not an entry; both are reset to false. An entry seq field only gets a
            // warning and keeps the value.
            ChangeData changeData = e.getChangeSet()[0];
            boolean newValue = DataUtil.x(changeData.getNewValue());
            //校验是否为上级为分录的属性
            if (newValue) {
                DynamicObject dataEntity = changeData.getDataEntity();
                final String bodyDataModel = dataEntity.getString("body_data_model");
                if (DynamicPropertyUtil.isEntry(bodyDataModel) || DynamicPropertyUtil.isMb(bodyDataModel) || DynamicPropertyUtil.isFlex(bodyDataModel)) {
                    this.getModel().setValue("is_unique_key", false, changeData.getRowIndex());
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("属性 %1$s 不能作为候选键。", "OpenApiFormPlugin_43", "bos-open-formplugin"), dataEntity.getString(OBJPROPNAME))
                    );
                }
                if (isSeqProp(dataEntity)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("分录seq字段为系统自动生成，并非业务唯一标识，请不要作为分录候选键。", "OpenApiFormPlugin_109", "bos-open-formplugin")
                    );
                }
                if (!isRootOrEntryProp(dataEntity)) {
                    this.getModel().setValue("is_unique_key", false, changeData.getRowIndex());
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("非准分录属性 %1$s 不能作为候选键。", "OpenApiFormPlugin_44", "bos-open-formplugin"), dataEntity.getString(OBJPROPNAME))
                    );
                }
            }
        } else if (FILTER_CONSTANT.equals(propName)) {
            // A constant and a variable are exclusive, so the row-less setValue clears
            // filter_value on the model's current row. Text that is not valid JSON is cleared with
            // a tip.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (StringUtil.isNotEmpty(newValue)) {
                this.getModel().setValue(FILTER_VALUE, null);
                try {
                    //校验
                    JsonUtil.parseJson(newValue);
                } catch (Exception ex) {
                    this.getView().showTipNotification(ResManager.loadKDString("比较常量格式错误, 请参照说明。", "OpenApiFormPlugin_45", "bos-open-formplugin"));
                    this.getModel().setValue(FILTER_CONSTANT, null);
                }
            }

        } else if (FILTER_VALUE.equals(propName)) {
            // The variable must name an existing body row's object property; otherwise it is
            // cleared. A valid variable clears the constant.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (StringUtil.isNotEmpty(newValue)) {
                DynamicObjectCollection body = getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY);
                if (!body.stream().anyMatch(it -> newValue.equals(it.getString(OBJPROPNAME)))) {
                    this.getModel().setValue(FILTER_VALUE, null);
                    this.getView().showTipNotification(ResManager.loadKDString("比较变量 {0} 不存在。", "OpenApiFormPlugin_84", "bos-open-formplugin", newValue));
                    return;
                }
                this.getModel().setValue(FILTER_CONSTANT, null);
            }
        } else if ("param_default_value".equals(propName)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            // The wildcard "\"*\"" is allowed without type validation; the tips built in
            // setDefaultValueTipsVisiable describe what it does.
            if ("\"*\"".equals(newValue)) {
                //通配符不校验
                return;
            }
            String dataType = (String) changeData.getDataEntity().getString(PARAMTYPE);
            if (StringUtils.isNotEmpty(dataType)) {
                DataType type = DataType.getByType(dataType);
                try {
                    type.validator(com.alibaba.fastjson.JSON.parse(newValue));
                } catch (Exception exception) {
                    String defaultValueStr = com.alibaba.fastjson.JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    this.getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("默认值格式错误, 正确格式为: %1$s", "OpenApiFormPlugin_46", "bos-open-formplugin"), defaultValueStr)
                    );
                }
            }
        } else if (MUST.equals(propName)) {
            ChangeData changeData = e.getChangeSet()[0];
            final String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            // A required parameter cannot have a default, so setting must to "1" clears it through
            // the row-less setValue.
            if ("1".equals(newValue)) {
                //参数必填，清空默认值
                this.getModel().setValue("param_default_value", null);
            }
        } else if (HEADERNAME.equals(propName)) {
            //设置请求头的默认值
            String headerName = DataUtil.s(e.getChangeSet()[0].getNewValue());
            // ApiPluginUtil fills the header's default value for the chosen header name.
            ApiPluginUtil.dealHeaderWhenChanged(getModel(), getView(), headerName);
        } else if ("cosmicver".equals(propName)) {
            try {
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), this.getView());
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if ("ispathvariable".equals(propName)) {
            // Path-variable problems are only shown as a tip; the URL is recomputed either way.
            if ((boolean) this.getModel().getValue("ispathvariable")) {
                try {
                    PathvariablePluginUtil.checkPvButInvalid(this.getModel());
                } catch (Exception exception) {
                    this.getView().showTipNotification(exception.getMessage());
                }
            }
            updateUrlFormat();
        } else if ("headerdefaultvalue".equals(propName)) {
            //校验请求头默认值
            ApiPluginUtil.validatorHeaders(getModel(), getView());
        }
    }

    /**
     * True when the row's path ends with ".seq", it has a parent (pid > 0), and that parent body
     * row is an entry.
     */
    private boolean isSeqProp(DynamicObject dataEntity) {
        final long pid = dataEntity.getLong(PID);
        final String curObjpropname = dataEntity.getString(OBJPROPNAME);
        if (StringUtil.isNotEmpty(curObjpropname) && curObjpropname.endsWith(".seq") && pid > 0) {
            final DynamicObjectCollection objects = this.getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY);
            for (DynamicObject it : objects) {
                if (pid == it.getLong(ID)) {
                    //判断上级是不是分录
                    final String bodyDataModel = it.getString("body_data_model");
                    if (DynamicPropertyUtil.isEntry(bodyDataModel)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Root rows (pid ≤ 0) qualify. A child qualifies only when its parent body row exists and
     * DynamicPropertyUtil.isEntry2 accepts the parent's data model; a missing parent gives false.
     */
    private boolean isRootOrEntryProp(DynamicObject dataEntity) {
        final long pid = dataEntity.getLong(PID);
        if (pid > 0) {
            final DynamicObjectCollection objects = this.getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY);
            Optional<DynamicObject> parent = objects.stream().filter(it -> pid == it.getLong(ID)).findFirst();
            if (parent.isPresent()) {
                //判断上级是不是分录
                return DynamicPropertyUtil.isEntry2(parent.get().getString("body_data_model"));
            }
            return false;
        } else {
            //是否为根节点
            return true;
        }
    }

    /**
     * 根据操作类型，控制页签可见
     */
    private void visibleByOperation() {
        // Save-style operations (save, append, delete-entry-rows, or a custom op resolved to save)
        // show the save-parameter tab and key/limit fields and hide filters and order-by. Other
        // operations hide those fields, exclude ENTRIES and FLEX types and show filters. Query
        // additionally shows the dynamic-result and org filter switches. Because it uses
        // opTypeCheck, a custom operation typed save follows the save path.
        String op = this.opTypeCheck();
        if (op.equalsIgnoreCase(SAVE) || op.equalsIgnoreCase(APPENDENTRYROWS)
                || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
            initParamType(PARAMTYPE, null);
            this.getView().setVisible(Boolean.FALSE, QUERY_FILTER_TAB, "addbodyentry", ORDER_BY_TAB);
            this.getView().setVisible(Boolean.TRUE, SAVE_PARAM_TAB, "isfailcontinue", "is_unique_key", "maxsaveentrysize", "issaveopneedcheckperm");
            Tab tabap = (Tab) this.getView().getControl(TABAP1);
            tabap.activeTab(SAVE_PARAM_TAB);
        } else {
            initParamType(PARAMTYPE, EnumSet.of(DataType.ENTRIES, DataType.FLEX));
            this.getView().setVisible(Boolean.TRUE, QUERY_FILTER_TAB, "addbodyentry", ORDER_BY_TAB, "param_default_value");
            this.getView().setVisible(Boolean.FALSE, "isfailcontinue", "is_unique_key", "maxsaveentrysize", "issaveopneedcheckperm");
            Tab tabap = (Tab) this.getView().getControl(TABAP1);
            tabap.activeTab(QUERY_FILTER_TAB);
        }
        if (op.equals(QUERY)) {
            setVisibleByisdyobjresult();
            this.getView().setVisible(Boolean.FALSE, "addrespentry", "addrespchildentry", SAVE_PARAM_TAB);
            this.getView().setVisible(Boolean.TRUE, ORDER_BY_TAB, KEY_ISDYOBJRESULT, "org_author_filter");
        } else {
            this.getView().setVisible(Boolean.TRUE, "addrespentry", "addrespchildentry", SAVE_PARAM_TAB);
            this.getView().setVisible(Boolean.FALSE, ORDER_BY_TAB, KEY_ISDYOBJRESULT, "org_author_filter");
        }

        if (!op.equals(SAVE)) {
            this.getView().setVisible(Boolean.FALSE, ADDSYSSAVEPARAM);
        } else {
            this.getView().setVisible(Boolean.TRUE, ADDSYSSAVEPARAM);
        }
        if (!op.equals(SAVE) && !op.equals(QUERY)) {
            this.getView().setVisible(Boolean.FALSE, "isdesensitize");
        } else {
            this.getView().setVisible(Boolean.TRUE, "isdesensitize");
        }
        if (!op.equals(SAVE)) {
            this.getView().setVisible(Boolean.FALSE, ADDSYSSAVEPARAM, "mockdata");
        } else {
            this.getView().setVisible(Boolean.TRUE, ADDSYSSAVEPARAM, "mockdata");
        }
    }

    /**
     * @param controlName 下拉控件
     * @param excludes    排除指定类型
     */
    private void initParamType(String controlName, EnumSet<DataType> excludes) {
        // Fills a type combo with DataType's service types, value and caption both the type name,
        // skipping any types in excludes; null excludes nothing.
        ComboEdit combo = (ComboEdit) this.getView().getControl(controlName);
        EnumSet<DataType> dataTypes = DataType.getServiceDataType();
        List<ComboItem> items = new ArrayList<>(dataTypes.size());
        for (DataType dataType : dataTypes) {
            if (excludes != null && excludes.contains(dataType)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(dataType.type());
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }


    /**
     * 自定义参数名称变化时，联动对象属性名
     *
     * @param evt          参数名称改变事件
     * @param isCustomName 是否自定义字段
     * @param objPopName   对象属性名字段
     */
    public void setCustomObjPropName(PropertyChangedArgs evt, String isCustomName, String objPopName) {
        // Rows not flagged custom are left alone, since their path came from the entity. A root
        // row's path is the new name; a child's path is parent path + "." + name. Example: parent
        // "entry", name "qty" → "entry.qty". An empty parent path clears the name and asks for the
        // parent first.
        final ChangeData changeData = evt.getChangeSet()[0];
        DynamicObject entry = changeData.getDataEntity();
        //自定义才重置
        if (!entry.getBoolean(isCustomName)) {
            return;
        }
        //判断当前入参
        long pid = entry.getLong(PID);
        String objStr;
        if (pid == 0) {
            objStr = DataUtil.s(changeData.getNewValue());
        } else {
            DynamicObject parent = getParentEntry(entry.getDataEntityType().getName(), pid);
            final String parentObj = parent.getString(objPopName);
            if (StringUtils.isEmpty(parentObj)) {
                this.getModel().setValue(evt.getProperty().getName(), null, changeData.getRowIndex());
                this.getView().showTipNotification(ResManager.loadKDString("请先填写父级参数名称。", "OpenApiFormPlugin_47", "bos-open-formplugin"));
                return;
            } else {
                objStr = parentObj + "." + DataUtil.s(changeData.getNewValue());
            }
        }
        this.getModel().setValue(objPopName, objStr, changeData.getRowIndex());
    }

    /**
     * Clears request, response and filter rows; order-by rows are kept.
     */
    private void initJsonBody() {
        //清空所有入参参数
        this.getModel().deleteEntryData(BODYENTRYENTITY);
        this.getModel().deleteEntryData(RESPENTRYENTITY);
        this.getModel().deleteEntryData(FILTER_ENTITY);
    }


    /**
     * Save asks for confirmation through ApiPluginUtil. Testing is cancelled with a tip for an
     * unsaved API (pk ≤ 0) or a disabled one, and otherwise goes through createTest3rdApp.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            ApiPluginUtil.confirmBeforeSave(this.getView(), evt);
        } else if ("testapi".equals(key)) {
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            if (pk <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存API。", "OpenApiFormPlugin_48", "bos-open-formplugin"));
                evt.setCancel(true);
                return;
            }
            String enable = this.getModel().getDataEntity().getString(STATUS);
            if (ApiStatus.DISABLE.getCode().equals(enable)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用状态无法测试。", "OpenApiFormPlugin_49", "bos-open-formplugin"));
                evt.setCancel(true);
                return;
            }
            ApiPluginUtil.createTest3rdApp(evt, this);
        }
    }


    /**
     * Answers to the apitest prompt create the unit-test app before running the test; answers to
     * update_api trigger save.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                testApi(ResManager.loadKDString("测试用例", "OpenApiFormPlugin_37", "bos-open-formplugin"), BODYENTRYENTITY);
            }
        }
        if ("update_api".equals(evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation(SAVE, OperateOption.create());
            }
        }
    }

    /**
     * 是否是高级模式
     *
     * @param isView
     */
    private void conditionMode(boolean isView) {
        //是否是高级模式
        Boolean isKsql = DataUtil.x(this.getModel().getValue(ISKSQL));
        // Advanced mode shows the KSQL filter field in place of the filter grid.
        this.getView().setVisible(!isKsql, FILTER_ENTITY);
        this.getView().setVisible(isKsql, KSQL_FILTER);

    }

    /**
     * Returns the built filter's text, or an empty string when the builder produced no QFilter.
     */
    private String getFilterSql() {
        FilterBuilder fb = this.getFilterBuilder();
        if (fb.getQFilter() != null) {
            return fb.getQFilter().toString();
        }
        return "";
    }

    /**
     * 业务对象发生变化
     */
    private void updateBizObject(String apiServiceType) {
        // Sets the app from the form number's owning app, falling back to the business object's
        // bizappid; for service type "0" the operation list is also rebuilt for the new entity.
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        if (bizObject == null) {
            return;
        }
        String formNumber = bizObject.getString(NUMBER);
        String appId = BizAppServiceHelp.getAppIdByFormNum(formNumber);
        if (appId != null) {
            this.getModel().setValue(KEY_APPID, appId);
        } else {
            DynamicObject app = (DynamicObject) bizObject.get("bizappid");
            this.getModel().setValue(KEY_APPID, app);
        }
        if ("0".equals(apiServiceType)) {
            String entityNumber = bizObject.getPkValue().toString();
            ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
            opCombo.setComboItems(buildComboItem(entityNumber));
        }
    }

    /**
     * 构建操作类型CombItem
     */
    private List<ComboItem> buildComboItem(String formId) {
        // Builds operation choices. With no HTTP method, and for method "0", only query is
        // offered; so is it for method "1" without a business object, and for balance or log bill
        // models. Otherwise query plus the built-in types the entity declares come first, in enum
        // order, with append and delete-entry-rows skipped. Then every other entity-level
        // operation of formId is appended with "(beta)" in its caption.
        List<ComboItem> items = new ArrayList<>(10);
        if (null != this.getModel().getValue(HTTPMETHOD)) {
            //请求方式
            String httpmethod = this.getModel().getValue(HTTPMETHOD).toString();
            if (httpmethod.equals("0")) {
                items.add(new ComboItem(new LocaleString(ApiOperationType.QUERY.getName()), ApiOperationType.QUERY.getOp()));
                return items;
            } else {
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
                if (null == bizObject) {
                    if (httpmethod.equals("1")) {
                        items.add(new ComboItem(new LocaleString(ApiOperationType.QUERY.getName()), ApiOperationType.QUERY.getOp()));
                        return items;
                    }
                    return null;
                }
                // Balance and log bill models are read-only, so only query is offered.
                boolean isBalOrLogType = bizObject.get("modeltype").equals("BalanceModel") || bizObject.get("modeltype").equals("LogBillFormModel");
                //余额表或日志单据只支持查询
                if (isBalOrLogType) {
                    items.add(new ComboItem(new LocaleString(ApiOperationType.QUERY.getName()), ApiOperationType.QUERY.getOp()));
                    return items;
                }
                //1.获取实体支持的内置操作类型操作
                Set<String> set = new HashSet<>();
                if (getModel().getValue(BIZOBJECT) != null) {
                    List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizObject.getString(NUMBER));
                    if (dataEntityOperate != null) {
                        dataEntityOperate.stream().forEach(it -> set.add(it.get("key").toString()));
                    }
                }
                //2.筛选适合操作
                for (ApiOperationType type : ApiOperationType.values()) {
                    // Append and delete-entry-rows are not offered in this list.
                    if (type.getOp().equalsIgnoreCase(APPENDENTRYROWS) || type.getOp().equalsIgnoreCase("deleteentryrows")) {
                        continue;
                    }
                    if (type.getOp().equalsIgnoreCase(QUERY)) {
                        items.add(new ComboItem(new LocaleString(type.getName()), type.getOp()));
                    } else if (set.contains(type.getOp())) {
                        items.add(new ComboItem(new LocaleString(type.getName()), type.getOp()));
                    }
                }

                //3.追加实体上的其他操作
                Map<Lang, List<ComboItem>> EMBED_OPEATION = new HashMap<>();
                // The map is created fresh on each call, so it holds only this call's items under
                // the current language.
                Lang lang = RequestContext.get().getLang();
                if (EMBED_OPEATION.get(lang) == null) {
                    EMBED_OPEATION.put(lang, items);
                }
                // Keeps entity operations whose key is not already in the list, so built-in ones
                // are not duplicated. Example: keys save, submit and myop give query, save,
                // submit, then "myop…(beta)".
                Predicate<Map<String, Object>> predicate = operationMeta -> {
                    String operationKey = (String) operationMeta.get("key");
                    String operationType = (String) operationMeta.get("type");
                    boolean isEntityOperation = OperationTypeCache.isEntityOperation(operationType);
                    return isEntityOperation && !EMBED_OPEATION.get(lang).stream().anyMatch(opItem -> Objects.equals(operationKey, opItem.getValue()));
                };
                Function<Map<String, Object>, ComboItem> mapper = operationMeta -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString((LocaleString.fromMap((Map) operationMeta.get("name"))).getLocaleValue() + "(beta)"));
                    comboItem.setValue((String) operationMeta.get("key"));
                    return comboItem;
                };
                List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(formId);
                List<ComboItem> tempList = new ArrayList<>(10);
                List<ComboItem> opList = dataEntityOperate.stream().filter(predicate).map(mapper).collect(Collectors.toList());
                tempList.addAll(EMBED_OPEATION.get(lang));
                tempList.addAll(opList);
                return tempList;
            }
        } else {
            return items;
        }
    }

    /**
     * Validates number and URL. A missing business object or operation shows an error and cancels;
     * beforeDoOperation then stops before the later save checks.
     */
    private void saveApiOperation(final BeforeDoOperationEventArgs evt) {
        ApiPluginUtil.validateNumberAndUrlFormat(evt, this);

        //1.保存检查业务对象
        DynamicObject object = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        //2.保存检查操作类型
        String operation = (String) this.getModel().getValue(KEY_OPERATION);
        if (object == null || operation == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("业务对象或操作类型未填写。", "OpenApiFormPlugin_55", "bos-open-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * 将隐藏字段对数据库进行保存
     *
     * @throws KDException
     */

    private void dealHideParam() throws KDException {

        // Writes the order-by text for query operations into the hidden field.
        String operation = (String) this.getView().getModel().getValue(KEY_OPERATION);
        if (conditionOp.contains(operation)) {
            if (QUERY.equals(operation)) {
                getModel().setValue(ORDER_BY_HIDE, getOrderBy());
            }
        }
    }

    /**
     * Joins order rows as "field mode" separated by ", ". Example: rows (f1, m1) and (f2, m2) →
     * "f1 m1, f2 m2"; no rows → "".
     */
    private String getOrderBy() {
        StringBuilder orderBy = new StringBuilder();
        DynamicObjectCollection orderEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(ORDERBY_ENTRY);
        for (DynamicObject object : orderEntry) {
            orderBy.append(orderBy.length() == 0 ? "" : ", ");
            orderBy.append(object.getString(ORDER_FIELD)).append(' ').append(object.getString(ORDER_MODE));
        }
        return orderBy.toString();
    }

    /**
     * 业务对象需要过滤用户可访问的业务对象
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Once an app is chosen, the business object picker switches to openapi_bizobjlist_tmpf7
        // and is given the app id and its cloud id.
        BasedataEdit edit = (BasedataEdit) event.getSource();
        if (edit.getFieldKey().equals(BIZOBJECT) && (null != this.getModel().getValue(KEY_APPID))) {
            ListShowParameter show = (ListShowParameter) event.getFormShowParameter();
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            String cloudId = app.getDynamicObject("bizcloud").getString("Id");
            String appId = app.getString("Id");
            show.setFormId("openapi_bizobjlist_tmpf7");
            show.setCustomParam("AppId", appId);
            show.setCustomParam("CloudId", cloudId);
        }
    }

    /**
     * When opened from openapi_apilist_tmp, the parent is told to refresh only if the record was
     * saved. The generated save-response grid is cleared, and the close skips the unsaved-data
     * prompt.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        String parentFormId = "";
        if (null != this.getView().getParentView()) {
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        if (parentFormId.equals("openapi_apilist_tmp")) {
            String pkId = this.getModel().getDataEntity().getPkValue().toString();
            if ("0".equals(pkId)) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        //关闭清空表体
        this.getModel().deleteEntryData("save_respentity");
        //关闭页面不提示保存
        e.setCheckDataChange(false);
    }

    /**
     * 点击条件字段或排序字段时选择对象属性
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        // Single click on a filter or order-by field opens the property picker.
        cellClickHandle(evt);
    }

    /**
     * Double click also opens the constant editor; its result returns through "filterValue" and is
     * written to the constant field.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        cellClickHandle(evt);
        String fieldKey = evt.getFieldKey();
        if (FILTER_CONSTANT.equals(fieldKey)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(OPENAPI_FILTER_VALUE);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "filterValue"));
            param.setCaption(ResManager.loadKDString("输入比较常量", "OpenApiFormPlugin_88", "bos-open-formplugin"));
            String entryValue = (String) getModel().getValue(FILTER_CONSTANT);
            param.setCustomParam("entryValue", entryValue);
            this.getView().showForm(param);
        }
    }

    /**
     * Opens the picker for one property. Filter columns use REAL_ENTRIES and order fields
     * NOT_MB_PROPERTY. The clicked row and the field key (as action id) go with it, so
     * closedCallBack picks the FILTER_COLUMN or ORDER_FIELD branch and the right row.
     */
    private void cellClickHandle(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        if (FILTER_COLUMN.equals(fieldKey) || ORDER_FIELD.equals(fieldKey)) {
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
            if (bizObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "OpenApiFormPlugin_57", "bos-open-formplugin"));
                return;
            }
            Map<String, Object> param = new HashMap<>(5);
            param.put(ENTITY_ID, bizObject.getPkValue());
            param.put(IS_BATCH, Boolean.FALSE);
            String paramType = null;
            if (FILTER_COLUMN.equals(fieldKey)) {
                paramType = FILTER_ENTITY;
                //查询条件需要支持引用属性
                param.put("$ShowProperty", OpenApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name());
            } else {
                //排序字段
                paramType = ORDERBY_ENTRY;
                param.put("$ShowProperty", OpenApiEntityPropertyPlugin.ShowProperty.NOT_MB_PROPERTY.name());
            }
            param.put(PARAM_TYPE, paramType);
            param.put(S_ROW, evt.getRow());
            final String operation = DataUtil.s(this.opTypeCheck());
            param.put("$operation", operation);
            param.put("enable_isv_check", IsvControlUtil.needIsvCheck(getView(), true));
            FormOpener.showForm(this, OPENAPI_ENTITY_PROPERTY,
                    ResManager.loadKDString("选择对象属性", "OpenApiFormPlugin_58", "bos-open-formplugin"),
                    param, fieldKey
            );
        }
    }

    /**
     * 新增行时设置默认值
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Stamps new rows with the ISV id and defaults, then refreshes and, except for the filter
        // grid, re-locks the grid.
        String entryKey = e.getEntryProp().getName();
        switch (entryKey) {
            case BODYENTRYENTITY:
                setNewRowDefaultValue(e, OBJPROPNAME, IS_BODY_CUSTOM, BODY_LEVEL, "body_isv");
                getView().updateView(entryKey);
                IsvControlUtil.lockByIsv(getView(), entryKey);
                break;
            case RESPENTRYENTITY:
                setNewRowDefaultValue(e, RESPOBJPROPNAME, IS_RESP_CUSTOM, RESP_LEVEL, "resp_isv");
                getView().updateView(entryKey);
                IsvControlUtil.lockByIsv(getView(), entryKey);
                break;
            case FILTER_ENTITY:
                final RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
                this.getModel().setValue("filter_isv", IsvExtUtil.getIsvId(), rowDataEntity.getRowIndex());
                this.getView().updateView(entryKey);
                break;
            case ORDERBY_ENTRY:
                final RowDataEntity orderRowDataEntity = e.getRowDataEntities()[0];
                getModel().setValue("order_isv", IsvExtUtil.getIsvId(), orderRowDataEntity.getRowIndex());
                getView().updateView(entryKey);
                IsvControlUtil.lockByIsv(getView(), entryKey);
                break;
            default:
                break;
        }
    }

    /**
     * Rows that arrive with an object property path (as from addTreeEntryProps) are left as they
     * are. Blank rows are marked custom and get level 1 at the root or the parent's level + 1; a
     * parent with level 0 or null throws.
     */
    private void setNewRowDefaultValue(AfterAddRowEventArgs e, String objPropName, String isCustomName, String levelName, String extPropName) {
        final RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        DynamicObject entry = rowDataEntity.getDataEntity();
        boolean isCustom = StringUtils.isEmpty(entry.getString(objPropName));
        if (!isCustom) {
            return;
        }
        this.getModel().setValue(isCustomName, Boolean.TRUE, rowDataEntity.getRowIndex());
        //判断当前入参
        long pid = entry.getLong(PID);
        int level;
        if (pid == 0) {
            level = 1;
        } else {
            final DynamicObject parent = this.getParentEntry(e.getEntryProp().getName(), pid);
            Integer pLevel = parent.getInt(levelName);
            if (pLevel == null || pLevel == 0) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("获取上级层级失败。", "OpenApiFormPlugin_59", "bos-open-formplugin"));
            }
            level = pLevel.intValue() + 1;
        }
        this.getModel().setValue(levelName, level, rowDataEntity.getRowIndex());
        this.getModel().setValue(extPropName, IsvExtUtil.getIsvId(), rowDataEntity.getRowIndex());
    }

    /**
     * Finds the row whose id equals pid in the given entry, or throws OpenApiException.
     */
    public DynamicObject getParentEntry(String entryKey, long pid) {
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        return entrys.stream().filter(it -> it.getLong(ID) == pid).findFirst().orElseThrow(() -> new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("获取上级失败。", "OpenApiFormPlugin_60", "bos-open-formplugin")));
    }

    /**
     * 如果查询时，只有显示返回参数
     */
    private void codeOrRespVisible() {
        // Non-query operations hide the editable response grid and show a generated response
        // table; query shows the editable response grid.
        String operation = (null != this.getModel().getValue(KEY_OPERATION)) ? this.getModel().getValue(KEY_OPERATION).toString() : "";
        if (!operation.equalsIgnoreCase(ApiOperationType.QUERY.getOp())) {
            this.getView().setVisible(Boolean.FALSE, RESPENTRYENTITY, ADDRESPFROMOBJ, "addrespentry", "addrespchildentry", "delrespentry", "uprespentry", "downrespentry");
            this.getView().setVisible(Boolean.TRUE, "save_respentity");
            buildSaveEntryData(operation);
        } else {
            this.getView().setVisible(Boolean.TRUE, RESPENTRYENTITY, ADDRESPFROMOBJ, "addrespentry", "addrespchildentry", "delrespentry", "uprespentry", "downrespentry");
            this.getView().setVisible(Boolean.FALSE, "save_respentity");
        }
    }

    /**
     * Non-query operations store save parameters as JSON {"option": [system rows], "userOptions":
     * [user rows with desc]}; rows of type "1" are system. Query clears the field.
     */
    private void saveOperationParamJson() {
        String op = this.opTypeCheck();
        if (!op.equals(QUERY)) {
            DynamicObjectCollection saveParams = this.getModel().getEntryEntity(KEY_SAVE_PARAM_ENTRY);
            List<Map<String, String>> sysList = new ArrayList<>();
            List<Map<String, String>> userList = new ArrayList<>();
            for (DynamicObject saveParam : saveParams) {
                Map<String, String> map = new HashMap<>();
                map.put("key", saveParam.getString(SAVEPARAMKEY));
                map.put("values", saveParam.getString(SAVEPARAMVALUE));
                map.put("type", saveParam.getString(SAVEPARAMTYPE));
                if (saveParam.getString(SAVEPARAMTYPE).equals("1")) {
                    sysList.add(map);
                } else {
                    map.put("desc", saveParam.getString(SAVEPARAMREMARK));
                    userList.add(map);
                }
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("option", sysList);
            paramMap.put("userOptions", userList);
            this.getModel().setValue("saveoperation", JSON.toJSONString(paramMap));
        } else {
            this.getModel().setValue("saveoperation", "");
        }
    }

    /**
     * 保存参数json转换成分录
     */
    private void saveOperationToEntry() {
        // Expands the stored JSON back into grid rows: system rows first, then user rows. User
        // rows take their stored description; system rows take the current enum description, or ""
        // when the key is unknown.
        if (null != this.getModel().getValue("saveoperation") && !this.getModel().getValue("saveoperation").equals("")) {
            String saveoperation = this.getModel().getValue("saveoperation").toString();
            Map<String, Object> saveoperationMap = (Map<String, Object>) JSON.parse(saveoperation);
            //校验不为空
            if (null != saveoperationMap.get("option") || null != saveoperationMap.get("userOptions")) {
                List<Map<String, Object>> sysList = (List<Map<String, Object>>) saveoperationMap.get("option");
                List<Map<String, Object>> userList = (List<Map<String, Object>>) saveoperationMap.get("userOptions");
                sysList.addAll(userList);
                if (CollectionUtil.isNotEmpty(sysList)) {
                    this.getModel().batchCreateNewEntryRow(KEY_SAVE_PARAM_ENTRY, sysList.size());
                    for (int i = 0; i < sysList.size(); i++) {
                        if (sysList.get(i) != null) {
                            this.getModel().setValue(SAVEPARAMVALUE, sysList.get(i).get("values"), i);
                            this.getModel().setValue(SAVEPARAMKEY, sysList.get(i).get("key"), i);
                            this.getModel().setValue(SAVEPARAMTYPE, sysList.get(i).get("type"), i);
                            if (sysList.get(i).get("type").toString().equals("0")) {
                                this.getModel().setValue(SAVEPARAMREMARK, sysList.get(i).get("desc"), i);
                            } else {
                                ApiSystemSaveParam apiSystemSaveParam = ApiSystemSaveParam.getByName(sysList.get(i).get("key").toString());
                                this.getModel().setValue(SAVEPARAMREMARK, apiSystemSaveParam != null ? apiSystemSaveParam.getDesc() : "", i);
                            }

                        }
                    }
                }
            }
            this.getView().updateView(KEY_SAVE_PARAM_ENTRY);
        }

    }

    /**
     * 是否动态返回
     */
    private void setVisibleByisdyobjresult() {
        // Dynamic results hide the response parameter name column and its preview button.
        boolean isdy = (boolean) this.getModel().getValue(KEY_ISDYOBJRESULT);
        if (isdy) {
            this.getView().setVisible(Boolean.FALSE, RESPPARAMNAME, RESPPREVIEW);
        } else {
            this.getView().setVisible(Boolean.TRUE, RESPPARAMNAME, RESPPREVIEW);
        }
    }


    /**
     * 当操作类型变化时，删除旧的请求和查询值
     */
    private void deleteEntry() {
        // Clears all four entries tied to the previous operation.
        this.getModel().deleteEntryData(BODYENTRYENTITY);
        this.getModel().deleteEntryData(FILTER_ENTITY);
        this.getModel().deleteEntryData(RESPENTRYENTITY);
        this.getModel().deleteEntryData(ORDERBY_ENTRY);
    }


    /**
     * 选择系统保存参数后，生成分录数据
     *
     * @param entryKey
     * @param dataList
     */
    private void addSaveParamEntry(String entryKey, List<Map<String, Object>> dataList) {

        // Adds picked system save parameters, skipping keys already present; createNewEntryRow
        // returns the new row's index.
        DynamicObjectCollection entryList = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        Set<String> propSet = entryList.stream().map(it -> it.getString(SAVEPARAMKEY)).collect(Collectors.toSet());

        int row;
        for (int i = 0; i < dataList.size(); i++) {
            //dataList 是选中的信息构造的分录数据
            Map<String, Object> data = (Map) dataList.get(i);
            String saveparamkey = DataUtil.s(data.get("saveparamkey"));
            if (!propSet.contains(saveparamkey)) {
                row = this.getModel().createNewEntryRow(KEY_SAVE_PARAM_ENTRY);
                this.getModel().setValue(SAVEPARAMKEY, data.get("saveparamkey"), row);
                this.getModel().setValue(SAVEPARAMVALUE, data.get("saveparamvalue"), row);
                this.getModel().setValue(SAVEPARAMREMARK, data.get("saveparamremark"), row);
                this.getModel().setValue(SAVEPARAMTYPE, data.get("saveparamtype"), row);
            }
        }
    }

    /**
     * System rows (type "1") must name a known parameter with one of its preset values, and
     * multiOps cannot sit alongside forcedSubmit or forcedAudit. For save, user rows (type "0")
     * may not reuse a system parameter name.
     */
    private void checkSaveOperationParam(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection saveParams = this.getModel().getEntryEntity(KEY_SAVE_PARAM_ENTRY);
        for (DynamicObject saveParam : saveParams) {
            String saveparamtype = saveParam.getString(SAVEPARAMTYPE);
            if ("1".equals(saveparamtype)) {
                if (null == ApiSystemSaveParam.getByName(saveParam.getString(SAVEPARAMKEY))) {
                    //系统参数不存在
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("参数项%1$s 不是系统保存参数。", "OpenApiFormPlugin_61", "bos-open-formplugin"), saveParam.getString(SAVEPARAMKEY)));
                }
                if (!ApiSystemSaveParam.getByName(saveParam.getString(SAVEPARAMKEY)).getValue().contains(saveParam.getString(SAVEPARAMVALUE))) {
                    //预设值不存在
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("参数值%1$s 不是系统预设值。", "OpenApiFormPlugin_62", "bos-open-formplugin"), saveParam.getString(SAVEPARAMVALUE)));
                }
                //组合操作参数不能与强制提交、强制审核参数同时选择
                if ("multiOps".equals(saveParam.getString(SAVEPARAMKEY))) {
                    DynamicObjectCollection entryList = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_SAVE_PARAM_ENTRY);
                    Set<String> propSet = entryList.stream().map(it -> it.getString(SAVEPARAMKEY)).collect(Collectors.toSet());
                    if (propSet.contains("forcedSubmit")) {
                        //同时选择了组合操作参数和强制提交参数
                        args.setCancel(true);
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("无法同时选择组合操作参数（multiOps）和强制提交参数（forcedSubmit），请修改选择。", "OpenApiFormPlugin_105", "bos-open-formplugin"), saveParam.getString(SAVEPARAMVALUE)));
                    }
                    if (propSet.contains("forcedAudit")) {
                        //同时选择了组合操作参数和强制审核参数
                        args.setCancel(true);
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("无法同时选择组合操作参数（multiOps）和强制审核参数（forcedAudit），请修改选择。", "OpenApiFormPlugin_106", "bos-open-formplugin"), saveParam.getString(SAVEPARAMVALUE)));
                    }
                }
            }
            if (SAVE.equalsIgnoreCase(this.opTypeCheck()) && "0".equals(saveparamtype)) {
                List<String> names = ApiSystemSaveParam.getNames();
                String saveparamkey = saveParam.getString(SAVEPARAMKEY);
                if (names.contains(saveparamkey)) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("参数控制中自定义参数项“%1$s”和默认参数名称相同，请修改。", "OpenApiFormPlugin_98", "bos-open-formplugin"), saveparamkey));
                }
            }
        }
    }

    /**
     * 更新URL地址
     */
    private void updateUrlFormat() {
        // Rebuilds the URL from a clone of urlformatArr. The ISV segment comes from the record's
        // isvid when set, otherwise from the current ISV; an id equal to ISV_KINGDEE (ignoring
        // case) leaves it empty. Empty app, form or number values keep their placeholders, and
        // path variables are spliced in last.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        String[] urlFormatClone = urlformatArr.clone();
        final DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        final DynamicObject bizObject = (DynamicObject) getModel().getValue(BIZOBJECT);
        String appId = null;
        String bizId = null;
        if (bizApp != null) {
            appId = bizApp.getString("number");
        }
        if (bizObject != null) {
            bizId = bizObject.getString("number");
        }
        String isasync = (String) getModel().getValue("isasync");
        if (AsyncTypeEnum.ASYNC.getValue().equals(isasync)) {
            urlFormatClone[0] = urlFormatClone[0] + "/async";
        }

        String serviceName = (String) getModel().getValue("number");
        String modelIsvid = getModel().getValue("isvid").toString();
        //创建态可以改ISVid 要能联动url
        if ((StringUtil.isEmpty(isvId) && StringUtil.isEmpty(modelIsvid))
                ||
                (StringUtil.isNotEmpty(isvId) && StringUtil.isEmpty(modelIsvid))) {
            if (!ISV_KINGDEE.equalsIgnoreCase(isvId)) {
                urlFormatClone[1] = "/" + isvId;
            }
        } else if ((StringUtil.isEmpty(isvId) && StringUtil.isNotEmpty(modelIsvid)) ||
                (StringUtil.isNotEmpty(isvId) && StringUtil.isNotEmpty(modelIsvid))) {
            if (!ISV_KINGDEE.equalsIgnoreCase(modelIsvid)) {
                urlFormatClone[1] = "/" + modelIsvid;
            }

        }
        if (StringUtil.isNotEmpty(appId)) {
            urlFormatClone[2] = "/" + appId;
        }
        if (StringUtil.isNotEmpty(bizId)) {
            urlFormatClone[3] = "/" + bizId;
        }
        if (StringUtil.isNotEmpty(serviceName)) {
            urlFormatClone[4] = "/" + serviceName;
        }
        String urlFormat = PathvariablePluginUtil.splicePathVariable(String.join("", urlFormatClone), getModel());
        this.getModel().setValue(KEY_URLFORMAT, urlFormat);
    }


    /**
     * A copy gets the current ISV id, a recomputed URL, its save-parameter rows and operation list
     * back; it is treated as new, and the async flag follows the show parameter.
     */
    @Override
    public void afterCopyData(EventObject e) {
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        updateUrlFormat();
        saveOperationToEntry();


        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        //查询操作类型下拉
        if (bizObject != null) {
            String entityNumber = bizObject.getPkValue().toString();
            ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
            opCombo.setComboItems(buildComboItem(entityNumber));
        }
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");

        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String isasync = (String) showParameter.getCustomParam("isasync");
        ApiPluginUtil.updateAsyncUrlFlag(isasync, getModel());
    }

    /**
     * 获取支持的可选操作类型。
     * 如果是标准操作，则直接返回标准type。
     * 其他操作，需通过调用元数据接口获取type，元数据type为保存时按保存处理并缓存。
     */
    private String opTypeCheck() {
        // Returns "" for no operation and standard operations unchanged. A custom operation is
        // looked up in the page cache, else in entity metadata. If its type is save, "save" is
        // cached under the operation key and returned, and the save-only fields become visible.
        // Any other custom operation is returned unchanged and looked up again on the next call.
        if (ObjectUtils.isEmpty(getModel().getValue(KEY_OPERATION))) {
            return "";
        }
        String op = getModel().getValue(KEY_OPERATION).toString();
        //标准操作，直接返回标准操作type
        if (ApiOperationType.getTypeByOp(op) != null && ApiOperationType.getTypeByOp(op) != ApiOperationType.$_COMMON_OP) {
            return op;
        } else {
            if (null != getPageCache().get(op)) {
                //是否有缓存自定义操作类型
                getView().setVisible(true, new String[]{"maxsaveentrysize", "is_unique_key", "issaveopneedcheckperm"});
                return getPageCache().get(op);
            } else {
                //通过元数据去获取操作type，并缓存起来
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
                Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(bizObject.getString(NUMBER), op);
                if (opMap.get("type").toString().equalsIgnoreCase("save")) {
                    getPageCache().put(op, "save");
                    op = "save";
                    getView().setVisible(true, new String[]{"maxsaveentrysize", "is_unique_key", "issaveopneedcheckperm"});
                }
            }
        }
        return op;
    }

    /**
     * 机构及人员过滤参数控制 只有查询操作的时候 开启
     */
    private void orgAuthorFilterControl() {
        // Uses the raw operation, not opTypeCheck, so only the standard query turns
        // org_author_filter on.
        if (ObjectUtils.isEmpty(getModel().getValue(KEY_OPERATION))) {
            return;
        }
        String op = getModel().getValue(KEY_OPERATION).toString();
        if (ApiOperationType.getTypeByOp(op) != null && ApiOperationType.getTypeByOp(op) == ApiOperationType.QUERY) {
            getModel().setValue("org_author_filter", Boolean.TRUE);
        } else {
            getModel().setValue("org_author_filter", Boolean.FALSE);
        }
    }

    /**
     * 保存操作是否需要权限校验参数控制 只有保存操作的时候 开启
     */
    private void isSaveopNeedCheckPermControl() {
        // Uses opTypeCheck, so a custom operation resolved as save also turns the permission check
        // on.
        if (ApiOperationType.SAVE.getOp().equals(opTypeCheck())) {
            getModel().setValue("issaveopneedcheckperm", Boolean.TRUE);
        } else {
            getModel().setValue("issaveopneedcheckperm", Boolean.FALSE);
        }
    }

    /**
     * 构建保存操作返回数据
     *
     * @param op
     */
    private void buildSaveEntryData(String op) {
        // Regenerates the read-only response description. The operation argument is replaced by
        // opTypeCheck's result, and the table is rebuilt from the keys of a success result built
        // from ApiService's result type. The data row sits at level 1 with its fields as level-2
        // children.
        op = this.opTypeCheck();

        if (StringUtil.isEmpty(op)) {
            return;
        }
        this.getModel().deleteEntryData("save_respentity");

        //部分自定义操作，可能报错，写个兼容
        if (11 == ApiOperationType.getTypeByOp(op).ordinal()) {
            op = ApiOperationType.AUDIT.getOp();
        }
        final Object data = ApiService.valueOf(op.toUpperCase()).getResultType();
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.toJSON(OpenApiResult.builder().success(data));

        DynamicObjectCollection saveRes = this.getModel().getEntryEntity("save_respentity");
        DynamicObject row;
        for (Map.Entry<String, Object> entryMap : resultMap.entrySet()) {
            row = new DynamicObject(saveRes.getDynamicObjectType());
            if (entryMap.getKey().equals("data")) {
                //data数据
                row.set("respparamname_s", entryMap.getKey());
                row.set("respparamtype_s", "Object");
                row.set("respdes_s", ResManager.loadKDString("结果数据", "OpenApiFormPlugin_63", "bos-open-formplugin"));
                row.set("resp_level_s", "1");
                row.set("respexample_s", "{}");
                this.getModel().createNewEntryRow("save_respentity", row);
                //data子内容
                Map<String, Object> dataChild = (Map<String, Object>) entryMap.getValue();
                for (Map.Entry<String, Object> childEntry : dataChild.entrySet()) {
                    DynamicObject child = new DynamicObject(saveRes.getDynamicObjectType());
                    child.set("Pid", row.get("Id"));
                    child.set("respparamname_s", childEntry.getKey());
                    if (childEntry.getKey().equals("result")) {
                        child.set("respparamtype_s", "Array<Map>");
                        child.set("respdes_s", ResManager.loadKDString("返回结果详细信息", "OpenApiFormPlugin_64", "bos-open-formplugin"));
                        child.set("respexample_s", "\"" + childEntry.getValue() + "\"");//json字符串
                    } else if (childEntry.getKey().equals("failCount")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("操作失败数量", "OpenApiFormPlugin_65", "bos-open-formplugin"));
                        child.set("respexample_s", "\"2\"");
                    } else if (childEntry.getKey().equals("filter")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("过滤条件", "OpenApiFormPlugin_66", "bos-open-formplugin"));
                        child.set("respexample_s", ResManager.loadKDString("操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')", "OpenApiFormPlugin_67", "bos-open-formplugin"));
                    } else if (childEntry.getKey().equals("successCount")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("操作成功数量", "OpenApiFormPlugin_68", "bos-open-formplugin"));
                        child.set("respexample_s", "\"1\"");
                    } else if (childEntry.getKey().equals("totalCount")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("总数", "OpenApiFormPlugin_69", "bos-open-formplugin"));
                        child.set("respexample_s", "\"3\"");
                    } else if (childEntry.getKey().equals("message")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("接口调用错误信息", "OpenApiFormPlugin_72", "bos-open-formplugin"));
                        child.set("resp_level_s", "1");
                        child.set("respexample_s", ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”", "OpenApiFormPlugin_73", "bos-open-formplugin"));
                    }
                    child.set("resp_level_s", "2");
                    this.getModel().createNewEntryRow("save_respentity", child);
                }
            } else {
                row.set("respparamname_s", entryMap.getKey());
                if (entryMap.getKey().equals("errorCode")) {
                    row.set("respparamtype_s", "String");
                    row.set("respdes_s", ResManager.loadKDString("错误码", "OpenApiFormPlugin_70", "bos-open-formplugin"));
                    row.set("resp_level_s", "1");
                    row.set("respexample_s", ResManager.loadKDString("成功时为0，失败时会返回错误码如400", "OpenApiFormPlugin_71", "bos-open-formplugin"));
                } else if (entryMap.getKey().equals("message")) {
                    row.set("respparamtype_s", "String");
                    row.set("respdes_s", ResManager.loadKDString("接口调用错误信息", "OpenApiFormPlugin_72", "bos-open-formplugin"));
                    row.set("resp_level_s", "1");
                    row.set("respexample_s", ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”", "OpenApiFormPlugin_73", "bos-open-formplugin"));
                } else if (entryMap.getKey().equals("status")) {
                    row.set("respparamtype_s", "Boolean");
                    row.set("respdes_s", ResManager.loadKDString("接口访问是否成功", "OpenApiFormPlugin_74", "bos-open-formplugin"));
                    row.set("resp_level_s", "1");
                    row.set("respexample_s", "true/false");
                }

                this.getModel().createNewEntryRow("save_respentity", row);
            }
        }
    }

    /**
     * 当不填默认值时，请求参数必填
     */
    private void setDefaultValueTipsVisiable() {
        // Save operations show no tip on the default-value column; others explain defaults and the
        // "*" wildcard. The "\\r\\n" arguments are inserted as literal backslash text.
        final String op = this.opTypeCheck();
        EntryGrid entryGrid = (EntryGrid) this.getControl(BODYENTRYENTITY);
        if (StringUtil.isNotEmpty(op) && SAVE.equals(op)) {
            //保存操作
            entryGrid.setColumnProperty("param_default_value", "tips", null);
        } else {
            Map<String, Object> helperMap = new HashMap<>();
            helperMap.put("type", "text");
            Map<String, Object> contentMap = new HashMap<>();
            contentMap.put("zh_CN", String.format(ResManager.loadKDString("当参数值未传或者值为空时，取该默认值。%1$s 示例：%2$s 字符串：\"a\"%3$s 数组：[\"a\", \"b\"]%4$s 将默认值设置为 \"*\"，代表当调用方不传该参数时，会忽略这个参数以及对应的查询条件。"
                    , "OpenApiFormPlugin_101"
                    , "bos-open-formplugin"
            ), "\\r\\n", "\\r\\n", "\\r\\n", "\\r\\n"));

            helperMap.put("content", contentMap);
            entryGrid.setColumnProperty("param_default_value", "tips", helperMap);
        }
    }

    /**
     * Refreshes and re-locks the body grid when the mock dialog returns.
     */
    private void buildMockData(Map<String, Object> data) {

        this.getView().updateView(BODYENTRYENTITY);
        IsvControlUtil.lockByIsv(getView(), BODYENTRYENTITY);
    }

    /**
     * Allowed multiOps values are empty, "save,submit" and "save,submit,audit"; anything else is
     * cleared with a tip.
     */
    private void checkMutiOp(int focusIndex) {
        String saveparamkey = this.getModel().getValue(SAVEPARAMKEY, focusIndex).toString();
        if ("multiOps".equals(saveparamkey)) {
            String value = this.getModel().getValue(SAVEPARAMVALUE, focusIndex).toString();
            //无效值，清空
            if (!value.isEmpty() && !value.equals("save,submit") && !value.equals("save,submit,audit")) {
                this.getView().showTipNotification(ResManager.loadKDString("值填写有误，请参照说明。", "OpenApiFormPlugin_42", "bos-open-formplugin"));
                this.getModel().setValue(SAVEPARAMVALUE, "", focusIndex);
            }
        }
    }
}

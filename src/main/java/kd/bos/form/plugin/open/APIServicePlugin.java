/*
 * Drives the edit form for an open-API service record, whose behaviour depends on the
 * apiservicetype value. Type "0" binds a business object and one of its operations and builds URLs
 * such as /sys/{formId}/{operationId}. Type "1" uses the fixed URL /ai/do with a grid of AI
 * commands. Type "2" builds /app/{appId}/{servicename} from the owning app and the record number.
 * Lifecycle callbacks set the URL template, required fields, header rows and the operation combo;
 * propertyChanged keeps URL segments and headers in step with edits; a modal field picker returns
 * through closedCallBack to fill the query, body, response or filter grids. beforeDoOperation
 * validates saves and writes hidden query parameters, afterDoOperation clears caches, and the
 * static per-language operation list is shared by every instance.
 */
package kd.bos.form.plugin.open;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.open.entity.FilterEntity;
import kd.bos.form.plugin.open.utils.RedisCacheUtils;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.LocalCacheUtils;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * Also listens to cell clicks so that a double-click on the filter grid's filter_column cell opens
 * the field picker.
 */
public class APIServicePlugin extends AbstractBillPlugIn implements CellClickListener {
	/**
	 * Comparison codes accepted by doSwitchCompare. A filter_compare value found neither here nor
	 * in INCOMPARE makes that row add nothing, not even its logical link.
	 */
	private static String[] SIMPLECOMPARE = new String[] { "=", "STARTS_WITH", "CONTAINS", "ENDS_WITH", ">", ">=", "<", "<=",
			"<>", "NOT_STARTS_WITH", "NOT_CONTAINS", "NOT_ENDS_WITH", "IS_NULL", "IS_NOT_NULL" };
	/**
	 * Operators whose value placeholder doSwitchCompare wraps in parentheses, for example "col in
	 * ([v])"; they are matched in lower case only.
	 */
	private static String[] INCOMPARE = new String[] { "in", "not in" };

	private static final String RESPPREVIEW = "resppreview";
	private static final String ADDRESPFROMOBJ = "addrespfromobj";
	private static final String QUERYPARAM = "queryparam";
	private static final String BODYTAB = "bodytab";
	private static final String QUERY_FILTER_TAB = "queryfiltertab";
	/** 日志对象 */
	private static final Log log = LogFactory.getLog(APIServicePlugin.class);
	private static final String KEY_URLFORMAT = "urlformat";
	private static final String KEY_PLUGIN = "plugin";
	private static final String FORM_ID_OPEN_APISERIVCE_GUIDE = "open_apiserivce_guide_new";
	private static final String FORM_ID_API_CHOOSE_FIELD_PAGE = "api_choosefieldpage";
	private static final String KEY_NAME = "name";
	private static final String KEY_OPERATION = "operation";
	private static final String KEY_BIZOBJECT = "bizobject";
	private static final String KEY_ALLOWGUEST = "allowguest";
	private static final String KEY_CUSTOMMETHOD = "custommethod";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_APISERVICETYPE = "apiservicetype";
	private static final String KEY_APPID = "appid";
	private static final String FORMID_API_SERVICE = "open_apiservice";

	/**
	 * Keys of the four editable grids: request headers, body parameters, URL/query parameters and
	 * response parameters, plus the query filter grid.
	 */
	private static final String KEY_HEADER_CONTENT_TYPE = "contenttype";
	private static final String KEY_HEADER_ENTRY = "headerentryentity";
	private static final String KEY_BODY_ENTRY = "bodyentryentity";
	private static final String KEY_URL_ENTRY = "urlparamentryentity";
	private static final String KEY_FILTER_ENTRY = "filter_entity";
	private static final String KEY_RESPONSE_ENTRY = "respentryentity";
	private static final String NUMBER = "number";
	private static final String API_NUMBER = "api_number";
	private static final String API_USERS = "api_users";
	private static final String OPEN_APIAUTHORIZE = "open_apiauthorize";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

	private static final String QUERY = "query";
	private static final String FILTER = "filter";
	private static final String HEADERNAME = "headername";
	private static final String RESPPARAMNAME = "respparamname";
	private static final String URLPARAMNAME = "urlparamname";
	private static final String PARAMNAME = "paramname";
	/**
	 * Compared against the enable field in checkRepeatItem, so only records whose enable value is
	 * "1" count as duplicates.
	 */
	private static final String IS_ENABLE = "1";

	/**
	 * Hidden fields that dealHideParam fills on save for query operations: comma-joined response
	 * names, the filter expression and the comma-joined URL parameter names.
	 */
	private static final String HIDE_INPUT_SELECT_PARAM = "selectparam";
	private static final String HIDE_INPUT_FILTER_PARAM = "filterparam";
	private static final String HIDE_INPUT_MUST_PARAM = "mustparam";
	private static final String KSQL_FILTER = "ksqlfilter";
	/**
	 * Second key passed to RedisCacheUtils.remove together with the record pk after the query
	 * definition is rebuilt.
	 */
	private static final String QUEYR_KSQL = "query_ksql";
	private static final String HTTPMETHOD = "httpmethod";

	private static final String DELETE_OPERATION = "delete";
	private static final String LOAD_OPERATION = "load";
	private static final String SAVE = "save";
	private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

	/**
	 * Per-language list of the common operation items, filled lazily by getEntityOpComboItem on
	 * the first request for a language and never cleared here. Every plugin instance reads the
	 * same list.
	 */
	private static Map<Lang, List<ComboItem>> EMBED_OPEATION = Collections.synchronizedMap(new HashMap<>());

	/**
	 * 常用实体操作，在操作下拉框中置顶显示
	 */
	private List<ComboItem> getCommonOpItem() {
		// The keys load, query, delete, save, batchsave, appendentryrows and deleteentryrows also
		// act as the exclusion list in getEntityOpComboItem, so entity operations with these keys
		// are not listed twice.
		List<ComboItem> items = new ArrayList<>();
		items.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("加载", "APIServicePlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0])),
				LOAD_OPERATION));
		items.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("查询", "APIServicePlugin_4", BOS_OPEN_FORMPLUGIN, new Object[0])), QUERY));
		items.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("删除", "APIServicePlugin_5", BOS_OPEN_FORMPLUGIN, new Object[0])),
				DELETE_OPERATION));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("保存", "APIServicePlugin_6", BOS_OPEN_FORMPLUGIN, new Object[0])),
				SAVE));
		items.add(new ComboItem(
				new LocaleString(
						ResManager.loadKDString("批量保存", "APIServicePlugin_7", BOS_OPEN_FORMPLUGIN, new Object[0])),
				"batchsave"));
		items.add(
				new ComboItem(new LocaleString(
						ResManager.loadKDString("追加分录", "APIServicePlugin_8", BOS_OPEN_FORMPLUGIN, new Object[0])),
						"appendentryrows"));
		items.add(
				new ComboItem(new LocaleString(
						ResManager.loadKDString("删除分录", "APIServicePlugin_9", BOS_OPEN_FORMPLUGIN, new Object[0])),
						"deleteentryrows"));
		return items;
	}

	@Override
	public void initialize() {
		super.initialize();

		// 是否显示允许访客键
		String login_api_support_anonymous = SystemPropertyUtils.getProptyByTenant("login_api_support_anonymous",
				RequestContext.get().getTenantId());
		if (login_api_support_anonymous != null && "true".equals(login_api_support_anonymous)) {
			getView().setVisible(Boolean.TRUE, new String[] { "allowguest" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "allowguest" });
		}
		// The same JVM property also decides in beforeDoOperation whether dealHideParam runs on
		// save, so the filter tab and the hidden query parameters are switched on and off
		// together.
		String api_AllowKVQuery = System.getProperty("api.AllowKVQuery");
		if ("true".equals(api_AllowKVQuery)) {
			getView().setVisible(Boolean.TRUE, new String[] { "queryfiltertab" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "queryfiltertab" });
		}

		// 查询过滤条件加载前获取比较变量
		Tab tab = this.getControl("tabap");
		// Item clicks on the tab bar reach itemClick, where the add-from-object buttons are
		// recognised by the tab's item key plus the operation key.
		tab.addItemClickListener(this);
		tab.addTabSelectListener(new TabSelectListener() {
			public void tabSelected(final TabSelectEvent event) {
				// The combo is rebuilt every time the query-filter tab is selected, so its choices
				// always match the URL parameter rows as they stand at that moment.
				if (QUERY_FILTER_TAB.equals(event.getTabKey())) {
					setFilterValueCombo();
				}
			}
		});

	}

	/**
	 * Rebuilds the filter_value combo from the names in the URL parameter grid, then clears
	 * filter_value on every filter row whose value is no longer one of those names.
	 */
	private void setFilterValueCombo() {
		DynamicObjectCollection inputList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("urlparamentryentity");
		ComboEdit comboFilterValue = (ComboEdit) getView().getControl("filter_value");
		List<String> inputFieldList = new ArrayList<>(inputList.size());
		// With no URL parameters the combo keeps its previous items, but the name list stays
		// empty, so the loop below clears filter_value on every filter row.
		if (!CollectionUtils.isEmpty(inputList)) {
			List<ComboItem> items = new ArrayList<>(16);
			for (Iterator inputListIterator = inputList.iterator(); inputListIterator.hasNext();) {
				DynamicObject filter = (DynamicObject) inputListIterator.next();
				String inputField = filter.getString(URLPARAMNAME);
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(inputField));
				item.setValue(inputField);
				items.add(item);
				inputFieldList.add(inputField);
			}
			comboFilterValue.setComboItems(items);
		}

		// 过滤已经删除的请求参数名称 设置为置为空
		int rows = this.getModel().getEntryRowCount(KEY_FILTER_ENTRY);
		for (int i = 0; i < rows; i++) {
			String filter_value = (String) this.getModel().getValue("filter_value", i);
			// A filter row left empty is also cleared, since a null value is never in the list;
			// example: parameters [id, name] and a row holding "code" gets null.
			if (!inputFieldList.contains(filter_value)) {
				this.getModel().setValue("filter_value", null, i);
			}
		}
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// The click listeners are registered before the null check, so they are in place even when
		// the form has no filter grid.
		EntryGrid filterEntries = (EntryGrid) this.getView().getControl("filter_entity");
		this.addClickListeners(new String[] { "plugin", "filter_column" });
		this.addItemClickListeners(new String[] { "tbmain" });
		if (filterEntries == null) {
			return;
		}

		filterEntries.addCellClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Saving from the toolbar also rewrites the separate open_apiauthorize record. The service
		// type comes from the show parameter first, because a new form may not yet have it in the
		// model.
		if ("bar_save".equals(evt.getItemKey())) {
			Object apiType = this.getView().getFormShowParameter().getCustomParam(KEY_APISERVICETYPE);
			if (apiType == null) {
				apiType = this.getModel().getValue(KEY_APISERVICETYPE);
			}
			// api数据权限,授权
			if ("0".equals(apiType) || "2".equals(apiType)) {
				DynamicObjectCollection apiUser = (DynamicObjectCollection) this.getModel().getValue(API_USERS);
				DynamicObject[] objects = new DynamicObject[1];
				Object[] pks = new Object[1];
				// The existing authorize record is found by api_number; it is deleted by pk and a
				// fresh record holding the current api_users is saved, so the stored user list is
				// replaced, not merged.
				MainEntityType type = EntityMetadataCache.getDataEntityType(OPEN_APIAUTHORIZE);
				String apiNumber = (String) this.getModel().getValue(NUMBER);
				QFilter[] filters = new QFilter[] { new QFilter(API_NUMBER, "=", apiNumber) };
				DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(OPEN_APIAUTHORIZE, filters);
				if (object != null) {
					pks[0] = object.getPkValue();
				}
				object = new DynamicObject(type);
				object.set(API_NUMBER, apiNumber);
				object.set(API_USERS, apiUser);
				objects[0] = object;
				BusinessDataWriter.delete(type, pks);
				BusinessDataWriter.save(type, objects);
			}
		}
		String operationKey = evt.getOperationKey();
		// The tab item key tells which tab raised the click and the operation key which button;
		// both cases open the same picker, and closedCallBack later picks the target grid from the
		// current tab.
		boolean isAddBodyFromBizObj = BODYTAB.equals(itemKey) && "api_addformobj".equals(operationKey);
		boolean isAddParamFromBizObj = QUERYPARAM.equals(itemKey) && "addqueryfromobj".equals(operationKey);
		if (isAddParamFromBizObj || isAddBodyFromBizObj) {
			showChooseFieldForm(null);
		}
	}

	/**
	 * Joins every URL parameter name with commas, for example rows "id" and "name" give "id,name".
	 * An empty grid gives ""; a row without a name adds the text "null" through String.join.
	 */
	private String getMustHideParam() {
		DynamicObjectCollection urlparamentryentity = this.getModel().getEntryEntity(KEY_URL_ENTRY);
		if (!urlparamentryentity.isEmpty()) {
			List<String> mustParam = new ArrayList<>();
			for (DynamicObject object : urlparamentryentity) {
				mustParam.add((String) object.get(URLPARAMNAME));
			}

			if (!mustParam.isEmpty()) {
				return String.join(",", mustParam.toArray(new String[mustParam.size()]));
			}
		}
		return "";
	}

	/**
	 * 获取过滤参数的隐藏字段
	 */
	private String getFilterHideParam() {

		// Builds the filter expression from the filter grid, with request parameter names as
		// bracketed placeholders. A row needs a link (AND/OR) unless it is last, and a variable
		// unless its compare is IS_NULL or IS_NOT_NULL; otherwise a KDException stops the save.
		DynamicObjectCollection filterEntity = this.getModel().getEntryEntity(KEY_FILTER_ENTRY);
		if (filterEntity.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filterEntity.size(); i++) {
			// "Last" is counted over all rows, including rows skipped below for lacking a column,
			// so a trailing blank row still requires a link on the row above it.
			boolean lastFlag = (i == filterEntity.size() - 1);
			DynamicObject dynamicObject = (DynamicObject) filterEntity.get(i);
			String filterColumn = (String) dynamicObject.get("filter_column");
			if (StringUtils.isEmpty(filterColumn)) {
				continue;
			}
			String compare = (String) dynamicObject.get("filter_compare");
			String filter_link = (String) dynamicObject.get("filter_link");
			if (!lastFlag && StringUtils.isEmpty(filter_link)) {
				throw new KDException(
						ResManager.loadKDString("必须包含逻辑连接符 AND或者OR。", "APIServicePlugin_10", BOS_OPEN_FORMPLUGIN, new Object[0]));
			}
			String filterValueName = dynamicObject.getString("filter_value");
			// filter_compare must be set here; a null value raises NullPointerException, which
			// beforeDoOperation catches in its generic handler, logs, and then cancels the
			// operation.
			if (!compare.equals("IS_NULL") && !compare.equals("IS_NOT_NULL")) {
				if (StringUtils.isEmpty(filterValueName)) {
					throw new KDException(
							ResManager.loadKDString("请选择比较变量。", "APIServicePlugin_11", BOS_OPEN_FORMPLUGIN, new Object[0]));
				}
			}
			// 日期类型的等于比较转换为区间比较
			if (compare.equals("=")) {
				// An equality test on a parameter typed Date becomes a range: column c with
				// variable d gives "(c>=[d] AND c<[d]) " followed by the link unless the row is
				// last. The type map is rebuilt from the URL grid for each such row.
				DynamicObjectCollection urlEntity = this.getModel().getEntryEntity("urlparamentryentity");
				Map paramTypeMap = this.dealUrlEntity(urlEntity);
				if ("Date".equals(paramTypeMap.get(filterValueName))) {
					sb.append('(').append(filterColumn).append(">=").append('[').append(filterValueName).append(']')
							.append(" AND ").append(filterColumn).append("<").append('[').append(filterValueName)
							.append(']').append(')').append(' ');
					if (!lastFlag) {
						sb.append(filter_link).append(' ');
					}
					continue;
				}
			}
			sb = doSwitchCompare(dynamicObject, filterValueName, compare, filterColumn, lastFlag, sb);
		}

		return sb.toString();
	}

	/**
	 * Maps URL parameter name to its urlparamtype. When two rows share a name, the later row's
	 * type wins, because put replaces the earlier entry.
	 */
	private Map dealUrlEntity(DynamicObjectCollection getEntity) {
		Map typeMap = new HashMap<>();
		if (!getEntity.isEmpty()) {
			for (int i = 0; i < getEntity.size(); i++) {
				DynamicObject object = (DynamicObject) getEntity.get(i);
				String paramType = (String) object.get("urlparamtype");
				String paramName = (String) object.get("urlparamname");
				typeMap.put(paramName, paramType);
			}
		}
		return typeMap;
	}

	/**
	 * Appends one filter row to sb in this order: left bracket, column, operator, value
	 * placeholder, right bracket, link; it returns the same builder. Example: CONTAINS on column
	 * name with variable kw and link AND, not last, appends "name  like  [%kw%] AND ".
	 */
	private static StringBuilder doSwitchCompare(DynamicObject entity, String value, String compare,
			String filter_column, boolean lastFlag, StringBuilder sb) {

		String filter_left_bracket = (String) entity.get("filter_left_bracket");
		String filter_right_bracket = (String) entity.get("filter_right_bracket");
		String filter_link = (String) entity.get("filter_link");
		if (!Arrays.asList(SIMPLECOMPARE).contains(compare) && !Arrays.asList(INCOMPARE).contains(compare)) {
			return sb;
		}
		boolean isaddEnd = false;
		boolean isaddStart = false;
		boolean isaddStartAndEnd = false;
		boolean isAppendValue = true;
		// The *_WITH and CONTAINS codes become like or not like. The flags set here decide where %
		// wildcards go around the placeholder: STARTS_WITH gives [v%], ENDS_WITH gives [%v],
		// CONTAINS gives [%v%].
		if ("STARTS_WITH".equals(compare)) {
			compare = " like ";
			isaddEnd = true;
		} else if ("CONTAINS".equals(compare)) {
			compare = " like ";
			isaddStartAndEnd = true;
		} else if ("ENDS_WITH".equals(compare)) {
			compare = " like ";
			isaddStart = true;
		} else if ("NOT_STARTS_WITH".equals(compare)) {
			compare = " not like ";
			isaddEnd = true;
		} else if ("NOT_CONTAINS".equals(compare)) {
			compare = " not like ";
			isaddStartAndEnd = true;
		} else if ("NOT_ENDS_WITH".equals(compare)) {
			compare = " not like ";
			isaddStart = true;
		} else if ("IS_NULL".equals(compare)) {
			// Null tests append no value placeholder even when a variable is chosen.
			isAppendValue = false;
			compare = " is null ";
		} else if ("IS_NOT_NULL".equals(compare)) {
			isAppendValue = false;
			compare = " is not null ";
		}
		if (!StringUtils.isEmpty(filter_left_bracket)) {
			sb.append(filter_left_bracket);
		}

		if (!StringUtils.isEmpty(filter_column)) {
			sb.append(filter_column);
		}

		// Plain operators such as "=" or ">=" pass through unchanged and are padded with one space
		// on each side.
		if (!StringUtils.isEmpty(compare)) {
			sb.append(' ');
			sb.append(compare);
			sb.append(' ');
		}

		if (" is not null ".equals(compare)) {
			sb.append(" AND ").append(filter_column).append(" !=''");
		}

		if ("in".equals(compare) || "not in".equals(compare)) {
			sb.append('(');
		}
		// With an empty variable no placeholder is written, so the row ends right after the
		// operator.
		if (!StringUtils.isEmpty(value) && isAppendValue) {
			sb.append('[');
			if (isaddStart || isaddStartAndEnd) {
				sb.append('%');
			}
			sb.append(value);
			if (isaddEnd || isaddStartAndEnd) {
				sb.append('%');
			}
			sb.append(']');
		}
		if ("in".equals(compare) || "not in".equals(compare)) {
			sb.append(')');
		}

		if (!StringUtils.isEmpty(filter_right_bracket)) {
			sb.append(filter_right_bracket);
		}

		// 最后一行不拼接逻辑连接符
		if (lastFlag && !StringUtils.isEmpty(filter_link)) {
			filter_link = "";
		}
		sb.append(' ').append(StringUtils.isEmpty(filter_link) ? "" : filter_link).append(' ');
		return sb;
	}

	/**
	 * Comma-joined response parameter names in grid order, for example "id,number,name"; an empty
	 * grid gives "", which dealHideParam rejects for query operations.
	 */
	private String getSelectHideParam() {
		DynamicObjectCollection responseEntity = this.getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
		if (responseEntity.isEmpty()) {
			return "";
		}
		List<String> paramSet = new ArrayList<>(responseEntity.size());
		for (int i = 0; i < responseEntity.size(); i++) {
			DynamicObject object = responseEntity.get(i);
			paramSet.add((String) object.get(RESPPARAMNAME));
		}

		if (!paramSet.isEmpty()) {
			return String.join(",", paramSet.toArray(new String[paramSet.size()]));
		}
		return "";
	}

	/**
	 * Opens the field picker as a modal list. billPosition is "responseBill" for the add-response
	 * button and null otherwise. Type "0" passes the business object's pk as entityId, type "2"
	 * switches to the bos_treelistf7 form and passes the app pk, and any other type opens nothing.
	 */
	private void showChooseFieldForm(String billLocation) {
		Object app = this.getModel().getValue(KEY_APPID);
		Object apiType = this.getView().getFormShowParameter().getCustomParam(KEY_APISERVICETYPE);
		if (apiType == null) {
			apiType = this.getModel().getValue(KEY_APISERVICETYPE);
		}
		ListShowParameter fsp = getListShowParameter(billLocation);
		if ("0".equals(apiType)) {
			Object bizObj = this.getModel().getValue(KEY_BIZOBJECT);
			// Both the business object and the app must be filled; otherwise only a tip is shown
			// and no form is opened.
			if (Objects.isNull(bizObj) || Objects.isNull(app)) {
				this.getView().showTipNotification(ResManager.loadKDString("“业务对象”字段信息或者“所属应用”为空，请先录入。",
						"APIServicePlugin_12", BOS_OPEN_FORMPLUGIN, new Object[0]));
				return;
			}
			fsp.setCustomParam("apiType", "0");
			fsp.setCustomParam("entityId", ((DynamicObject) bizObj).getPkValue());
			this.getView().showForm(fsp);
		} else if ("2".equals(apiType)) {
			if (Objects.isNull(app)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入“所属应用”字段信息。", "APIServicePlugin_13", BOS_OPEN_FORMPLUGIN, new Object[0]));
				return;
			}
			fsp.setFormId("bos_treelistf7");
			fsp.setCustomParam("apiType", "2");
			fsp.setCustomParam("appId", ((DynamicObject) app).getPkValue());
			this.getView().showForm(fsp);
		}
	}

	private ListShowParameter getListShowParameter(String billPosition) {
		ListShowParameter fsp = ShowFormHelper.createShowListForm(FORM_ID_API_CHOOSE_FIELD_PAGE, true, 0, true);
		// The callback's action id equals the picker form id; closedCallBack uses that id to send
		// the returned rows to fillParamFromEntity.
		fsp.setCloseCallBack(new CloseCallBack(this, FORM_ID_API_CHOOSE_FIELD_PAGE));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("billPosition", billPosition);
		fsp.setHasRight(true);
		return fsp;
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// A new record takes its app and service type from the caller's show parameters, when
		// given, before any other defaults are set.
		String appId = (String) formShowParameter.getCustomParam(KEY_APPID);
		if (StringUtils.isNotBlank(appId)) {
			this.getModel().setValue(KEY_APPID, appId);
		}

		Object apiServiceType = formShowParameter.getCustomParam(KEY_APISERVICETYPE);
		// The authorize button is always hidden on a newly created record.
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_apiauthorize" });
		if (StringUtils.isNotBlank(apiServiceType)) {
			this.getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
			String urlformat = "";
			// Each type gets its initial URL template here; showUrl and urlFormChange later
			// replace the brace placeholders with real segments.
			if ("1".equals(apiServiceType)) {
				this.getModel().setValue("httpmethod", Integer.valueOf(1));
				urlformat = "/ai/do";
			} else if ("0".equals(apiServiceType)) {
				urlformat = "/sys/{formId}/{operationId}";
			} else if ("2".equals(apiServiceType)) {
				urlformat = "/app/{appId}/{servicename}";
			}
			this.getModel().setValue(KEY_URLFORMAT, urlformat);
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		// Type "0" makes the business object and operation required; every other type, including
		// an empty one, makes the app required.
		String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
		if ("0".equals(apiServiceType)) {
			FieldEdit fieldEdit = this.getControl("bizobject");
			fieldEdit.setMustInput(true);
			fieldEdit = this.getControl(KEY_OPERATION);
			fieldEdit.setMustInput(true);
		} else {
			FieldEdit fieldEdit = this.getControl(KEY_APPID);
			fieldEdit.setMustInput(true);
		}
		// Runs before the header handling below and needs a non-null service type, because showUrl
		// switches on it.
		showUrl();

		String apiSupportAnonymous = SystemPropertyUtils.getProptyByTenant("login_api_support_anonymous",
				RequestContext.get().getTenantId());
		// Boolean.valueOf ignores case and treats null as false, so here "TRUE" also shows the
		// field, unlike the exact match in initialize.
		this.getView().setVisible(Boolean.valueOf(apiSupportAnonymous), new String[] { "allowguest" });
		TreeEntryGrid bodyGrid = this.getView().getControl(KEY_BODY_ENTRY);
		if (null != bodyGrid) {
			bodyGrid.setCollapse(false);
		}
		TreeEntryGrid respGrid = this.getView().getControl(KEY_RESPONSE_ENTRY);
		if (null != respGrid) {
			respGrid.setCollapse(false);
		}

		// Only types "0" and "2" carry authorized users; they are loaded from the authorize record
		// on every bind.
		if ("0".equals(apiServiceType) || "2".equals(apiServiceType)) {
			setApiUsers();
		}
		// 取消分录表格的高度限制
		HashMap map = new HashMap();
		map.put("heightLimit", Boolean.FALSE);
		getView().updateControlMetadata(KEY_HEADER_ENTRY, (HashMap<String, Object>) map);
		getView().updateControlMetadata(KEY_URL_ENTRY, (HashMap<String, Object>) map);
		getView().updateControlMetadata(KEY_BODY_ENTRY, (HashMap<String, Object>) map);
		getView().updateControlMetadata(KEY_RESPONSE_ENTRY, (HashMap<String, Object>) map);
		// 内容格式
		updateContentTypeToHeaderEntry(null, apiServiceType);

		// 初始化请求头
		if (!"1".equals(apiServiceType)) {
			initJsonBody();
		}

	}

	/**
	 * 获取接口编号的授权用户
	 */
	private void setApiUsers() {
		// Loads the authorize record for the current number from cache. When at least one of its
		// user rows has fbasedataid set with a nonzero fbasedataid_id, those valid user rows are
		// written into api_users. A blank number or a missing record changes nothing.
		String apiNumber = (String) this.getModel().getValue(NUMBER);
		if (StringUtils.isBlank(apiNumber)) {
			return;
		}
		QFilter[] filters = new QFilter[] { new QFilter(API_NUMBER, "=", apiNumber) };
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(OPEN_APIAUTHORIZE, filters);
		if (object != null) {
			DynamicObjectCollection users = object.getDynamicObjectCollection(API_USERS);
			DynamicObjectCollection value = new DynamicObjectCollection();
			if (users != null) {
				for (DynamicObject user : users) {
					if (user.get("fbasedataid") != null && user.getLong("fbasedataid_id") != 0) {
						value.add(user);
					}
				}
			}
			if (value != null && value.size() > 0) {
				this.getModel().setValue(API_USERS, value);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Marks the model unchanged just before closing, so edits not yet saved are not reported
		// as changes.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterLoadData(final EventObject e) {
		String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
		// For entity-operation APIs the operation combo is rebuilt from the bound business
		// object's metadata, keyed by its pk value.
		if ("0".equals(apiServiceType)) {
			DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
			if (bizObject != null) {
				String entityNumber = bizObject.getPkValue().toString();
				final ComboEdit opCombo = this.getControl(KEY_OPERATION);
				opCombo.setComboItems(getEntityOpComboItem(entityNumber));
			}
		}
		// The number cannot be edited once a record is loaded; for type "2" it is also the last
		// URL segment.
		this.getView().setEnable(Boolean.FALSE, new String[] { NUMBER });

		ApiPluginUtil.visitButtonControl(this.getModel(), this.getView());
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
		String urlFormat = (String) this.getModel().getValue(KEY_URLFORMAT);
		// Runs for every property change and before the branches below, so the URL segment for the
		// business object, operation, app or number is already updated when they run.
		urlFormChange(apiServiceType, propName, urlFormat);
		if (KEY_BIZOBJECT.equals(propName)) {
			// Updating the business object also resets the app and the operation combo; the header
			// rows are then rebuilt.
			updateBizObject(apiServiceType);
			// json初始化
			initJsonBody();
		} else if (KEY_IS_ONLY_THIRDAPP_AUTH.equalsIgnoreCase(propName)) {
			// Both guest-related switches clear the cached guest-API data for the current account,
			// so the change applies without waiting for the cache timeout.
			clearGustApiCache();
			ApiPluginUtil.visitButtonControl(this.getModel(), this.getView());
		} else if (KEY_ALLOWGUEST.equals(propName)) {
			clearGustApiCache();
			ApiPluginUtil.allowguestControl(this.getModel(), this.getView());
		} else if (KEY_HEADER_CONTENT_TYPE.equals(propName)) {
			// The header row gets the display caption of the chosen combo item, not its stored
			// value; when no item matches, the existing header value is kept.
			String contentTypeValue = getContentTypeValue(e);
			updateContentTypeToHeaderEntry(contentTypeValue, apiServiceType);
		} else if (KEY_OPERATION.equals(propName)) {
			// Only the first change set entry is read. The header grid is cleared and refilled
			// with the Content-Type and accesstoken rows.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// 全部删除所有头部组成数据 重新填写
			this.getModel().deleteEntryData(KEY_HEADER_ENTRY);
			IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
			setHeader(model);
			String httpmethod_value = (String) getView().getModel().getValue(HTTPMETHOD);
			DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
			if (DELETE_OPERATION.equals(newValue) || LOAD_OPERATION.equals(newValue)
					|| QUERY.equals(newValue) || SAVE.equals(newValue)) {
			}
		} else if (HTTPMETHOD.equals(propName)) {
			initJsonBody();
		} else if ("isksql".equals(propName)) {
			// KSQL mode hides the add, insert and delete buttons of the filter grid; dealHideParam
			// then takes the filter from the ksqlfilter editor instead of the grid.
			Boolean isksql = (Boolean) this.getModel().getValue("isksql");
			FieldEdit fieldEdit = getView().getControl("isksql");
			if (isksql) {
				fieldEdit.setCaption(new LocaleString(
						ResManager.loadKDString("KSQL模式", "APIServicePlugin_0", BOS_OPEN_FORMPLUGIN, new Object[0])));
				getView().setVisible(Boolean.FALSE,
						new String[] { "addqueryfilter", "deletequeryfilter", "insertqueryfilter" });
			} else {
				fieldEdit.setCaption(new LocaleString(
						ResManager.loadKDString("普通模式", "APIServicePlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0])));
				getView().setVisible(Boolean.TRUE,
						new String[] { "addqueryfilter", "deletequeryfilter", "insertqueryfilter" });
			}

		}

	}

	/*
	 * 清除webapi中 是否允许访问客的缓存
	 */
	private void clearGustApiCache() {
		// The config sets 5000 items and a 600-second timeout and is passed to the get-or-create
		// call for the cache named "OpenAPI" plus the account id under "AllowGuestApi". That cache
		// is cleared after the account's LocalCacheUtils entry is removed.
		CacheConfigInfo localConfig = new CacheConfigInfo();
		localConfig.setMaxItemSize(5000);// 默认数据为5000
		localConfig.setTimeout(600);// 默认数据为600秒10分钟
		LocalCacheUtils.remove(RequestContext.get().getAccountId());
		LocalMemoryCache localMemoryCache1OpenAPI = CacheFactory.getCommonCacheFactory()
				.$getOrCreateLocalMemoryCache("OpenAPI".concat(RequestContext.get().getAccountId()), "AllowGuestApi",
						localConfig);
		localMemoryCache1OpenAPI.clear();

	}

	/**
	 * Appends two header rows, Content-Type and accesstoken, to the given model and returns that
	 * model. Callers clear the header grid first, otherwise the rows would be added twice.
	 */
	private IDataModel setHeader(IDataModel model) {

		// content-type：application/json、text/json
		int contentTypeRow = model.createNewEntryRow(KEY_HEADER_ENTRY);
		model.setValue(HEADERNAME, "Content-Type", contentTypeRow);
		String key_header_content_type = (String) getView().getModel().getValue(KEY_HEADER_CONTENT_TYPE);

		// An empty content type is set to "0" and treated as application/json; any non-empty value
		// other than "0" maps to text/json.
		if (StringUtils.isEmpty(key_header_content_type)) {
			// 设置一行默认值
			getView().getModel().setValue(KEY_HEADER_CONTENT_TYPE, "0");
			model.setValue("headervalue", "application/json", contentTypeRow);
		} else {
			model.setValue("headervalue", "0".equals(key_header_content_type) ? "application/json" : "text/json",
					contentTypeRow);
		}
		model.setValue("headerdes", ResManager.loadKDString("内容格式", "APIServicePlugin_14", BOS_OPEN_FORMPLUGIN, new Object[0]),
				contentTypeRow);

		// accesstoken
		int accesstokenRow = model.createNewEntryRow(KEY_HEADER_ENTRY);
		model.setValue(HEADERNAME, "accesstoken", accesstokenRow);
		model.setValue("headervalue",
				ResManager.loadKDString("获取的accesstoken值", "APIServicePlugin_15", BOS_OPEN_FORMPLUGIN, new Object[0]),
				accesstokenRow);
		model.setValue("headerdes",
				ResManager.loadKDString("请求令牌", "APIServicePlugin_16", BOS_OPEN_FORMPLUGIN, new Object[0]),
				accesstokenRow);

		return model;
	}

	/**
	 * 重新生成请求头
	 */
	private void initJsonBody() {
		// For every type except "1", clears the header grid and recreates it through setHeader
		// with the default rows.
		String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE); // 0 实体类型
		if ("1".equals(apiServiceType)) {
			return;
		}
		// 业务对象
		DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
		// 实体操作
		String key_operation_value = (String) getView().getModel().getValue(KEY_OPERATION);
		// 全部删除所有头部组成数据 重新填写
		this.getModel().deleteEntryData(KEY_HEADER_ENTRY);
		IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
		setHeader(model);
		// 请求方式
		String httpmethod_value = (String) getView().getModel().getValue(HTTPMETHOD);
		if (bizObject != null && StringUtils.isNotBlank(key_operation_value)
				&& DELETE_OPERATION.equals(key_operation_value)
				|| bizObject != null && StringUtils.isNotBlank(key_operation_value)
						&& LOAD_OPERATION.equals(key_operation_value)
				|| bizObject != null && StringUtils.isNotBlank(key_operation_value)
						&& QUERY.equals(key_operation_value)
				|| bizObject == null || !StringUtils.isNotBlank(key_operation_value)
				|| SAVE.equals(key_operation_value)) {
		}

	}

	private void updateBizObject(final String apiServiceType) {
		// Returns at once when the business object was cleared, leaving app and operation combo as
		// they are.
		DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
		if (bizObject == null) {
			return;
		}
		final String formNumber = bizObject.getString("number");
		// The app is looked up in perm_bizobjapp by the business object's number, and the first
		// row's bizapp.id is used. With no row or a null id, the object's own bizappid is used
		// instead.
		QFilter[] filters = { new QFilter("bizobj.number", "=", formNumber) };
		DynamicObjectCollection apps = QueryServiceHelper.query("perm_bizobjapp", "bizapp.id", filters);
		if (apps == null || apps.size() <= 0 || apps.get(0).get("bizapp.id") == null) {
			DynamicObject app = (DynamicObject) bizObject.get("bizappid");
			this.getModel().setValue(KEY_APPID, app);
		} else {
			this.getModel().setValue(KEY_APPID, apps.get(0).get("bizapp.id"));
		}
		// Only entity-operation APIs list operations; the combo is rebuilt from the business
		// object's pk value.
		if ("0".equals(apiServiceType)) {
			String entityNumber = bizObject.getPkValue().toString();
			final ComboEdit opCombo = this.getControl(KEY_OPERATION);
			opCombo.setComboItems(getEntityOpComboItem(entityNumber));
		}
	}

	/**
	 * 请求头分录中设置内容格式，缺少时新增一行，默认为application/json
	 */
	private void updateContentTypeToHeaderEntry(String contentTypeValue, String apiServiceType) {
		// Finds the first header row named Content-Type, in any case, and sets its value; a null
		// contentTypeValue rewrites the row's current value unchanged. If no such row exists, one
		// is appended with application/json as the default.
		if ("1".equals(apiServiceType)) {
			return;
		}
		boolean isInsertHeader = true;
		// rowIndex counts positions in the entry collection, so it matches the model row index
		// given to setValue.
		int rowIndex = 0;
		final DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_HEADER_ENTRY);
		for (DynamicObject entry : entries) {
			String name = entry.getString(HEADERNAME);
			String value = entry.getString("headervalue");
			if ("Content-Type".equalsIgnoreCase(name)) {
				this.getModel().setValue("headervalue", contentTypeValue == null ? value : contentTypeValue, rowIndex);
				isInsertHeader = false;
				break;
			}
			rowIndex++;
		}
		if (isInsertHeader) {
			IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
			int row = model.createNewEntryRow(KEY_HEADER_ENTRY);
			model.setValue(HEADERNAME, "Content-Type", row);
			model.setValue("headervalue", contentTypeValue == null ? "application/json" : contentTypeValue, row);
		}
	}

	/**
	 * 获取内容格式属性的显示名称
	 */
	private String getContentTypeValue(PropertyChangedArgs e) {
		// Maps the newly chosen content-type value to the localized name of the matching combo
		// item of the contenttype property; no match returns null.
		Object newValue = e.getChangeSet()[0].getNewValue();
		final List<ValueMapItem> comboItems = ((ComboProp) this.getModel().getProperty(KEY_HEADER_CONTENT_TYPE))
				.getComboItems();
		for (ValueMapItem comboItem : comboItems) {
			String itemValue = (String) comboItem.getValue();
			if (itemValue.equals(newValue)) {
				return comboItem.getName().getLocaleValue();
			}
		}
		return null;
	}

	/**
	 * 点击插件字段打开插件注册界面，点击过滤字段打开字段选择界面
	 */
	@Override
	public void click(final EventObject evt) {
		Control control = (Control) evt.getSource();
		// The plugin field opens the plugin registration form as a modal, and its result comes
		// back under action id pluginRegister.
		if ("plugin".equals(control.getKey())) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("ide_plugins");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
			String plugins = (String) this.getModel().getValue(KEY_PLUGIN);

			// 过滤插件，过滤掉不相关的插件项目
			DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
			// When an app is set, its id and the "webapi" filter type are passed so that the
			// registration form can narrow the plugins it shows.
			if (StringUtils.isNotBlank(app)) {
				String bizAppId = app.getString("id");
				if (StringUtils.isNotBlank(bizAppId)) {
					formShowParameter.setCustomParam("bizappid", bizAppId);
					formShowParameter.setCustomParam("scriptfiltertype", "webapi");
				}
			}

			// The existing value is passed on only when it is blank or looks like a JSON array, as
			// isUseNewVersionPlugin checks; otherwise the registration form opens without it.
			if (isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)) {
				formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
			}

			this.getView().showForm(formShowParameter);
		} else if ("filter_column".equals(control.getKey())) {
			showChooseFieldForm((String) null);
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// The registration form returns a map whose "value" list is stored back as a JSON string;
		// a null or empty map leaves the plugin field unchanged.
		if ("pluginRegister".equals(actionId)) {
			Map<String, Object> pluginInfos = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (pluginInfos != null && !pluginInfos.isEmpty()) {
				List<Map<String, Object>> pluginList = (List<Map<String, Object>>) pluginInfos.get("value");
				this.getModel().setValue(KEY_PLUGIN, SerializationUtils.toJsonString(pluginList));
			}
		} else if (FORM_ID_API_CHOOSE_FIELD_PAGE.equals(actionId)) {
			fillParamFromEntity(closedCallBackEvent);
		}
	}

	private void fillParamFromEntity(final ClosedCallBackEvent e) {
		// A HashMap result carries the picked rows under "selectRow" and always fills the response
		// grid. A bare row collection goes to the query, body or filter grid according to the
		// currently selected tab.
		Object retData = e.getReturnData();
		if (retData instanceof HashMap) {
			HashMap param = (HashMap) retData;
			ListSelectedRowCollection selectRows = (ListSelectedRowCollection) param.get("selectRow");
			final DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
			Set<String> existParams = new HashSet<>(entries.size());
			// Duplicates are checked only among rows sharing the current row's pid, so the same
			// name may still exist at another tree level.
			Long pid = this.analysisExistParams(entries, existParams, KEY_RESPONSE_ENTRY, RESPPARAMNAME);
			for (ListSelectedRow row : selectRows) {
				String number = row.getNumber();
				if (existParams.contains(number)) {
					continue;
				}
				DynamicObject entry = getEntryDynamicObject(KEY_RESPONSE_ENTRY, row, number, "response", pid, null);
				this.getModel().createNewEntryRow(KEY_RESPONSE_ENTRY, entry);
			}
		} else if (retData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
			Tab tab = this.getControl("tabap");
			String currentTab = tab.getCurrentTab();
			if (QUERYPARAM.equals(currentTab)) {
				fillQueryFormEntity(returnData);
			} else if (BODYTAB.equals(currentTab)) {
				fillBodyFormEntity(returnData);
			} else if (QUERY_FILTER_TAB.equals(currentTab)) {
				fillFilterFormEntity(returnData);
			}
		}
	}

	/**
	 * Keeps the filter rows that have a column, inserts one new row per picked field at the
	 * current row index, then deletes every filter row and recreates them in the new order.
	 */
	private void fillFilterFormEntity(ListSelectedRowCollection returnData) {
		final DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_FILTER_ENTRY);
		int row = this.getModel().getEntryCurrentRowIndex(KEY_FILTER_ENTRY);
		int blankAbove = 0;
		int index = 0;
		List<FilterEntity> filterEntityList = new LinkedList<>();
		for (DynamicObject entry : entries) {
			if (StringUtils.isEmpty(entry.getString("filter_column"))) {
				if (index++ < row) {
					blankAbove++;
				}
				continue;
			}
			index++;
			filterEntityList.add(new FilterEntity(entry.getString("filter_left_bracket"),
					entry.getString("filter_column"), entry.getString("filter_label"), entry.getString("filter_compare"),
					entry.getString("filter_value"), entry.getString("filter_right_bracket"),
					entry.getString("filter_link")));
		}
		// The grid's current index, less the blank rows above it, is applied to the list without
		// blank rows. Example: rows [a, b, c] with current index 1 and picks x, y give [a, x, y, b,
		// c].
		int rowcount = row - blankAbove;
		for (ListSelectedRow selectedRow : returnData) {
			String number = selectedRow.getNumber();
			filterEntityList.add(rowcount, new FilterEntity("", number, "", "", "", "", ""));
			rowcount++;
		}
		IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
		model.deleteEntryData(KEY_FILTER_ENTRY);
		for (int i = 0; i < filterEntityList.size(); i++) {
			createEntry(KEY_FILTER_ENTRY, filterEntityList.get(i), i);
		}
	}

	/**
	 * Appends one filter row and sets only its non-empty fields at rowIndex. This depends on
	 * rowIndex being the new row's position, which holds because fillFilterFormEntity clears the
	 * grid and recreates rows in order from 0.
	 */
	private void createEntry(String entryKey, FilterEntity entity, int rowIndex) {
		IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
		if (model != null) {
			model.createNewEntryRow(entryKey);
			if (StringUtils.isNotEmpty(entity.getFilterLeftBracket())) {
				model.setValue("filter_left_bracket", entity.getFilterLeftBracket(), rowIndex);
			}
			if (StringUtils.isNotEmpty(entity.getFilterColumn())) {
				model.setValue("filter_column", entity.getFilterColumn(), rowIndex);
			}
			if (StringUtils.isNotEmpty(entity.getFilterLabel())) {
				model.setValue("filter_label", entity.getFilterLabel(), rowIndex);
			}
			if (StringUtils.isNotEmpty(entity.getFilterCompare())) {
				model.setValue("filter_compare", entity.getFilterCompare(), rowIndex);
			}
			if (StringUtils.isNotEmpty(entity.getFilterValue())) {
				model.setValue("filter_value", entity.getFilterValue(), rowIndex);
			}
			if (StringUtils.isNotEmpty(entity.getFilterRightBracket())) {
				model.setValue("filter_right_bracket", entity.getFilterRightBracket(), rowIndex);
			}
			if (StringUtils.isNotEmpty(entity.getFilterLink())) {
				model.setValue("filter_link", entity.getFilterLink(), rowIndex);
			}

		}
	}

	/**
	 * Uses the current row's pid, or 0 when no row is selected, and collects the names of all rows
	 * with that same pid into existParams. It returns that pid so new rows can be added as
	 * siblings.
	 */
	private Long analysisExistParams(DynamicObjectCollection entries, Set<String> existParams, String entryName,
			String paramName) {
		Long pid = 0L;
		DynamicObject currentRow = ((BaseModel) this.getModel()).getEntryCurrentRow(entryName);
		if (null != currentRow) {
			pid = currentRow.getLong("pid");
		}
		for (DynamicObject entry : entries) {
			Long parentId = entry.getLong("pid");
			if (pid.equals(parentId)) {
				existParams.add(entry.getString(paramName));
			}
		}
		return pid;
	}

	/**
	 * URL parameters form a flat list, so names are compared across the whole grid; any picked
	 * field whose name already exists is skipped.
	 */
	private void fillQueryFormEntity(final ListSelectedRowCollection returnData) {
		final DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_URL_ENTRY);
		Set<String> existParams = new HashSet<>(entries.size());
		for (DynamicObject entry : entries) {
			existParams.add(entry.getString(URLPARAMNAME));
		}

		for (ListSelectedRow selectedRow : returnData) {
			String number = selectedRow.getNumber();
			if (existParams.contains(number)) {
				continue;
			}
			// For the "query" kind, getEntryDynamicObject creates and fills the model row itself,
			// so the returned object is not needed here.
			this.getEntryDynamicObject(KEY_URL_ENTRY, selectedRow, number, "query", null, null);
		}
	}

	/**
	 * Builds a parameter row from a picked field. The pk value is split on "/" and its third
	 * segment is taken as the type, for example "p/q/Date" gives "Date"; fewer than three segments
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private DynamicObject getEntryDynamicObject(String entryKey, ListSelectedRow selectedRow, String number,
			String entryBill, Long pid, Integer rowIndex) {
		IDataModel model = null;
		int row = 0;
		String name = selectedRow.getName();
		String fieldInfo = selectedRow.getPrimaryKeyValue().toString();
		DynamicObject entry = new DynamicObject(this.getModel().getEntryEntity(entryKey).getDynamicObjectType());
		String type = fieldInfo.split("/")[2];
		// The kinds differ: "query" and "filter" write straight into the model, while "body" and
		// "response" only fill a detached object that the caller inserts with createNewEntryRow.
		if ("query".equals(entryBill)) {
			model = (IDataModel) this.getView().getService(IDataModel.class);
			row = model.createNewEntryRow(entryKey);
			if (model != null) {
				model.setValue(URLPARAMNAME, number, row);
				model.setValue("urlparamtype", type, row);
				model.setValue("urlparamdes", name, row);
				model.setValue("urlparammust", Integer.valueOf(1), row);
			}
		} else if ("body".equals(entryBill)) {
			entry.set(PARAMNAME, number);
			entry.set("paramtype", type);
			entry.set("bodyparamdes", name);
			entry.set("pid", pid);
			entry.set("must", 1);
		} else if ("response".equals(entryBill)) {
			entry.set("respdes", name);
			entry.set(RESPPARAMNAME, number);
			entry.set("respparamtype", type);
			entry.set("pid", pid);
			entry.set("respparammust", 1);
		} else if (FILTER.equals(entryBill)) {
			model = (IDataModel) this.getView().getService(IDataModel.class);
			if (model != null) {
				model.createNewEntryRow(entryKey);
				// The filter kind needs a non-null rowIndex, because the Integer is unboxed here.
				model.setValue("filter_column", number, rowIndex.intValue());
			}
		}
		return entry;
	}

	private void fillBodyFormEntity(final ListSelectedRowCollection returnData) {
		final DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_BODY_ENTRY);
		Set<String> existParams = new HashSet<>(entries.size());
		// New body rows get the current row's pid, so they are added at the same tree level as the
		// selected row, and are required by default with must set to 1.
		Long pid = this.analysisExistParams(entries, existParams, KEY_BODY_ENTRY, PARAMNAME);
		for (ListSelectedRow selectedRow : returnData) {
			String number = selectedRow.getNumber();
			if (existParams.contains(number)) {
				continue;
			}
			DynamicObject entry = getEntryDynamicObject(KEY_BODY_ENTRY, selectedRow, number, "body", pid, null);

			this.getModel().createNewEntryRow(KEY_BODY_ENTRY, entry);
		}
	}

	/**
	 * 获取实体操作下拉框数据
	 */
	private List<ComboItem> getEntityOpComboItem(String formId) {
		// Returns the cached common items first, then the entity's own operations whose type
		// counts as an entity operation and whose key is not already among the common items.
		// Example: operations save, submit and audit give the seven common items followed by
		// submit and audit.
		Lang lang = RequestContext.get().getLang();
		if (EMBED_OPEATION.get(lang) == null) {
			EMBED_OPEATION.put(lang, getCommonOpItem());
		}
		Predicate<Map<String, Object>> predicate = operationMeta -> {
			String operationKey = (String) operationMeta.get("key");
			String operationType = (String) operationMeta.get("type");
			boolean isEntityOperation = OperationTypeCache.isEntityOperation(operationType);
			// 去除常用实体操作
			return isEntityOperation && !EMBED_OPEATION.get(lang).stream()
					.anyMatch((opItem) -> Objects.equals(operationKey, opItem.getValue()));
		};

		Function<Map<String, Object>, ComboItem> mapper = operationMeta -> {
			ComboItem comboItem = new ComboItem();
			// The caption is taken from the operation metadata's name map, so it follows the
			// operation's own localized names.
			comboItem.setCaption(LocaleString.fromMap((Map<String, Object>) operationMeta.get(KEY_NAME)));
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

	/**
	 * Only for the "query" operation. It writes the select list, which must not be empty, the
	 * filter expression and the comma-joined URL parameter names into hidden fields, then removes
	 * the cached entry for this API.
	 */
	private void dealHideParam() throws KDException {
		String operation = (String) getView().getModel().getValue(KEY_OPERATION);
		if (StringUtils.isNotEmpty(operation) && QUERY.equals(operation)) {
			String selectHideParam = getSelectHideParam();
			if (StringUtils.isEmpty(selectHideParam)) {
				throw new KDException(
						ResManager.loadKDString("返回参数不能为空。", "APIServicePlugin_17", BOS_OPEN_FORMPLUGIN, new Object[0]));
			}
			getModel().setValue(HIDE_INPUT_SELECT_PARAM, selectHideParam);
			Boolean isksql = (Boolean) this.getModel().getValue("isksql");
			if (isksql == null) {
				isksql = false;
			}
			CodeEdit codeEdit = (CodeEdit) getView().getControl(KSQL_FILTER);
			String content = codeEdit.getText();
			// Runs in both modes, so the filter grid is validated and may throw even when KSQL
			// mode later ignores its result.
			String filterHideParam = getFilterHideParam();
			if (!isksql) {
				if (!StringUtils.isEmpty(filterHideParam)) {
					getModel().setValue(HIDE_INPUT_FILTER_PARAM, filterHideParam);
					// In normal mode the built expression is also copied into the KSQL editor, so
					// switching to KSQL mode starts from the grid's filter.
					codeEdit.setText(filterHideParam);
				} else {
					getModel().setValue(HIDE_INPUT_FILTER_PARAM, "");
					codeEdit.setText("");
				}

			} else {
				// In KSQL mode the editor text is stored as entered, with no check against the
				// grid.
				getModel().setValue(HIDE_INPUT_FILTER_PARAM, StringUtils.isEmpty(content) ? "" : content);

			}
			String mustHideParam = getMustHideParam();

			if (!StringUtils.isEmpty(mustHideParam)) {
				getModel().setValue(HIDE_INPUT_MUST_PARAM, mustHideParam);
			} else {
				getModel().setValue(HIDE_INPUT_MUST_PARAM, "");
			}

			// 删除缓存
			String apiId = ((BillModel) this.getModel()).getPKValue().toString();
			RedisCacheUtils.remove(apiId, QUEYR_KSQL);

		}

	}

	/**
	 * 操作前处理：保存校验、新建向导、参数预览等
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs evt) {
		Object apiservicetype = this.getModel().getValue(KEY_APISERVICETYPE);
		final AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		// A KDException from any validation becomes an error message and cancels the operation;
		// any other exception is logged at info level and cancels it, shown as a generic error
		// unless a check has already cancelled it with its own message.
		try {
			if (SAVE.equals(operateKey)) {
				// Save runs checks in order: duplicate API, hidden query parameters if the
				// KV-query property is on, then saveApiOperation, which marks the event cancelled
				// instead of throwing.
				checkRepeatItem();
				String api_AllowKVQuery = System.getProperty("api.AllowKVQuery");
				if ("true".equals(api_AllowKVQuery)) {
					dealHideParam();
				}
				saveApiOperation(evt, apiservicetype);

			} else if ("new".equals(operateKey)) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId(FORM_ID_OPEN_APISERIVCE_GUIDE);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
				// The standard new operation is cancelled and the creation guide form opens in its
				// place.
				evt.setCancel(true);
			} else if ("close".equals(operateKey)) {
				this.getModel().setDataChanged(false);
			} else if (ADDRESPFROMOBJ.equals(operateKey)) {
				showChooseFieldForm("responseBill");
			} else if ("bodypreview".equals(operateKey)) {
				DynamicObjectCollection bodyCollection = this.getModel().getEntryEntity(KEY_BODY_ENTRY);
				if (CollectionUtils.isEmpty(bodyCollection)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请求体暂无数据，请录入。",
									"APIServicePlugin_18", BOS_OPEN_FORMPLUGIN, new Object[0]));
					return;
				}
				// The body grid is turned into sample JSON from its type, name and example columns
				// and shown in a modal preview.
				String jsonData = OpenApiDataToJsonFormatUtils.getJsonFormatData(bodyCollection, "paramtype", PARAMNAME,
						"example");
				this.showDataPreview(jsonData);
			} else if (RESPPREVIEW.equals(operateKey)) {
				DynamicObjectCollection responses = this.getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
				if (!CollectionUtils.isEmpty(responses)) {
					String jsonData = OpenApiDataToJsonFormatUtils.getJsonFormatData(responses, "respparamtype",
							RESPPARAMNAME, "respexample");
					this.showDataPreview(jsonData);
					return;
				}
				this.getView()
						.showTipNotification(ResManager.loadKDString("返回内容无数据，请录入。",
								"APIServicePlugin_19", BOS_OPEN_FORMPLUGIN, new Object[0]));
			}

		} catch (KDException kde) {
			this.getView().showErrorNotification(kde.getMessage());
			evt.setCancel(true);
		} catch (Exception e) {
			log.info("页面操作异常", e);
			if (!evt.isCancel()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("页面操作异常。", "APIServicePlugin_30", BOS_OPEN_FORMPLUGIN, new Object[0]));
			}
			evt.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		// Nothing happens after a failed or missing operation result.
		if (afterDoOperationEventArgs == null || afterDoOperationEventArgs.getOperationResult() == null
				|| !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		// 清除接口权限缓存
		try {
			Object url = this.getModel().getValue(KEY_URLFORMAT);
			// The ACL model cache is cleared by reflection using the URL format, or "openapi" when
			// the URL is null. Any failure, including a missing class or method, is only logged.
			String urlformat = (url == null) ? "openapi" : url.toString();
			TypesContainer.getOrRegister("kd.bos.openapi.base.acl.ApilAclManager")
					.getMethod("removeApiAclModel", String.class).invoke(null, urlformat);
		} catch (Exception e) {
			log.info("webapi_log_new kd.bos.openapi.base.acl.ApilAclManager removeApiAclModel");
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// After a successful save the local caches for OpenApiData and "apiserviceId" are cleared,
		// so the new definition is read again.
		if (operateKey.equals(SAVE)) {
			LocalCacheUtil.clear(OpenApiData.class);
			LocalCacheUtil.clear("apiserviceId");
		}
	}

	/**
	 * 检测重复项
	 */
	private void checkRepeatItem() {
		// Only when both an operation and a business object are set: another enabled record in
		// open_apiservice_new with a different id, the same object number and operation, and a
		// version other than "2" blocks the save with a KDException.
		String operation = (String) getView().getModel().getValue(KEY_OPERATION);
		if (StringUtils.isNotEmpty(operation)) {
			DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
			if (bizObject == null) {
				return;
			}
			final String formNumber = bizObject.getString("number");
			QFilter[] filters = { new QFilter("bizobject", "=", formNumber), new QFilter("operation", "=", operation),
					new QFilter("enable", "=", IS_ENABLE), new QFilter("id", "!=", this.getModel().getValue("id")),
					new QFilter("version", "!=", "2") };
			boolean exists = QueryServiceHelper.exists(FORMID_API_SERVICE + "_new", filters);
			if (exists) {
				throw new KDException(ResManager.loadKDString("API接口已存在，请禁用后再添加。", "APIServicePlugin_20",
						BOS_OPEN_FORMPLUGIN, new Object[0]));
			}
		}
	}

	/**
	 * Shows the JSON in a modal preview form, passed through the previewData custom parameter.
	 */
	private void showDataPreview(String previewData) {
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("api_param_priview");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("previewData", previewData);
		this.getView().showForm(parameter);
	}

	/**
	 * Collects save errors by cancelling the event and showing a message instead of throwing, so
	 * later checks still run and several errors can appear together.
	 */
	private void saveApiOperation(BeforeDoOperationEventArgs evt, Object apiservicetype) {
		if ("0".equals(apiservicetype) || "2".equals(apiservicetype)) {
			// 请求头
			DynamicObjectCollection headerentryentity = this.getModel().getEntryEntity(KEY_HEADER_ENTRY);
			// For types "0" and "2", duplicate header and URL parameter names are removed, keeping
			// the first, before any other check. The rows stay removed even if a later check
			// cancels the save.
			deleteSameEntryRow(headerentryentity, KEY_HEADER_ENTRY, "headername");
			// 请求参数
			DynamicObjectCollection urlparamentryentity = this.getModel().getEntryEntity(KEY_URL_ENTRY);
			deleteSameEntryRow(urlparamentryentity, KEY_URL_ENTRY, URLPARAMNAME);
			// 请求体参数
			DynamicObjectCollection bodyentity = this.getModel().getEntryEntity(KEY_BODY_ENTRY);
			// Body and response rows of type Array must each have at least one child row;
			// otherwise the save is cancelled with the parameter's name.
			checkArrayEntryRow(evt, bodyentity, "paramtype", PARAMNAME);
			// 响应参数
			DynamicObjectCollection responseentity = this.getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
			checkArrayEntryRow(evt, responseentity, "respparamtype", RESPPARAMNAME);

		}

		boolean isAiOrCustomApi = "1".equals(apiservicetype) || "2".equals(apiservicetype);
		// Types "1" and "2" need the plugin field to be blank or a JSON array string.
		if (isAiOrCustomApi && !isUseNewVersionPlugin()) {
			evt.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("插件格式有误，请重新选择插件。",
					"APIServicePlugin_21", BOS_OPEN_FORMPLUGIN, new Object[0]));
		}
		String number = (String) this.getModel().getValue(KEY_NUMBER);
		String urlFormat = (String) this.getModel().getValue(KEY_URLFORMAT);
		// These checks form an else-if chain, so only the first problem found among number and URL
		// is reported.
		if (number != null && number.contains("/")) {
			evt.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("编码不能包含非法字符/，请重新输入。",
					"APIServicePlugin_22", BOS_OPEN_FORMPLUGIN, new Object[0]));
		} else if (isChinese(number)) {
			evt.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("API编号不能包含中文，请重新输入。",
					"APIServicePlugin_23", BOS_OPEN_FORMPLUGIN, new Object[0]));
		} else if (isChinese(urlFormat)) {
			evt.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("请求地址不能包含中文，请重新输入。",
					"APIServicePlugin_24", BOS_OPEN_FORMPLUGIN, new Object[0]));

		}

		if ("1".equals(apiservicetype)) {
			// Each AI command is checked against other saved records, and then the whole set
			// against duplicates within this form. Example: commands a, b, a give a set of size 2
			// against 3 rows, so the save is cancelled.
			int aiCmds = this.getModel().getEntryRowCount("aicommand");
			Set<String> cmds = new HashSet<>(16);
			for (int i = 0; i < aiCmds; i++) {
				String aiCmd = (String) this.getModel().getValue("ainumber", i);
				cmds.add(aiCmd);
				if (checkAICmdExisted(aiCmd)) {
					evt.setCancel(true);
					this.getView().showErrorNotification(
							ResManager.loadKDString("AI命令重复。", "APIServicePlugin_25", BOS_OPEN_FORMPLUGIN, new Object[0]));
				}
			}

			if (cmds.size() != aiCmds) {
				evt.setCancel(true);
				this.getView().showErrorNotification(
						ResManager.loadKDString("AI命令重复。", "APIServicePlugin_26", BOS_OPEN_FORMPLUGIN, new Object[0]));
			}

			if (this.getModel().getValue(KEY_APPID) == null) {
				evt.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("所属应用未填写。", "APIServicePlugin_27",
						BOS_OPEN_FORMPLUGIN, new Object[0]));
			}

		} else if ("0".equals(apiservicetype)) {
			DynamicObject object = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
			String operation = (String) this.getModel().getValue(KEY_OPERATION);
			if (object == null || operation == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("业务对象或操作类型未填写。",
						"APIServicePlugin_28", BOS_OPEN_FORMPLUGIN, new Object[0]));
				evt.setCancel(true);
			}
		} else {
			// Every type other than "0" and "1" may register at most one plugin; the JSON array is
			// parsed with fastjson.
			String pluginInfos = (String) this.getModel().getValue(KEY_PLUGIN);
			if (StringUtils.isNotBlank(pluginInfos)) {
				List<Plugin> plugins = JSON.parseArray(pluginInfos, Plugin.class);
				if (plugins.size() > 1) {
					evt.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("自定义服务最多只能有一个插件。",
							"APIServicePlugin_29", BOS_OPEN_FORMPLUGIN, new Object[0]));
				}
			}
		}
	}

	/**
	 * 删除参数名重复的行
	 */
	private void deleteSameEntryRow(DynamicObjectCollection entryentityCollection, String entryKey, String paramName) {
		// Keeps the first row for each name and deletes later duplicates in one call, so the
		// collected indexes stay valid. Example: names A, B, A, C, B delete rows 2 and 4; two rows
		// without a name also count as duplicates.
		List<String> paramsList = new ArrayList<>();
		List<Integer> deleteRowIndexList = new ArrayList();
		int rowIndex = 0;
		for (DynamicObject dynamicObject : entryentityCollection) {
			String headername = dynamicObject.getString(paramName);
			if (paramsList.contains(headername)) {
				deleteRowIndexList.add(Integer.valueOf(rowIndex));
			} else {
				paramsList.add(headername);
			}
			rowIndex++;
		}
		if (deleteRowIndexList.size() > 0) {
			int[] deletes = new int[deleteRowIndexList.size()];
			for (int i = 0; i < deletes.length; i++) {
				deletes[i] = ((Integer) deleteRowIndexList.get(i)).intValue();
			}
			this.getModel().deleteEntryRows(entryKey, deletes);
		}
	}

	/**
	 * 检查Array类型的参数是否添加了子行，否则取消保存
	 */
	private void checkArrayEntryRow(final BeforeDoOperationEventArgs evt,
			final DynamicObjectCollection entryentityCollection, final String paramType, final String paramName) {
		// Every row of type Array must have its id appear as the pid of some row. Example: an
		// Array row with id 10 named items and no row with pid 10 cancels the save with a message
		// naming items.
		Map<String, String> idNameMap = new HashMap<>();
		List<String> pidList = new ArrayList<>();
		for (DynamicObject dynamicObject : entryentityCollection) {
			String headername = dynamicObject.getString(paramType);
			String paramname = dynamicObject.getString(paramName);
			// Ids and pids are compared as strings from getString, so they must have the same text
			// form.
			String pid = dynamicObject.getString("pid");
			pidList.add(pid);
			String id = dynamicObject.getString("id");
			if ("Array".equals(headername)) {
				idNameMap.put(id, paramname);
			}
		}
		for (Map.Entry<String, String> it : idNameMap.entrySet()) {
			if (!pidList.contains(it.getKey())) {
				evt.setCancel(true);
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("请为Array类型%s添加子行。", "APIServicePlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]),
						it.getValue()));
			}
		}
	}

	/**
	 * 判断是否是汉字
	 */
	private boolean isChinese(char c) {
		// 此处使用范围，涵盖大部分情况
		return (c >= 0x4E00 && c <= 0x9FA5);
	}

	/**
	 * 判断字符串是否包含汉字
	 **/
	private boolean isChinese(String str) {
		// A null string counts as having no Chinese characters; otherwise true is returned at the
		// first character inside the checked range.
		if (str == null) {
			return false;
		}
		// 循环遍历
		for (char c : str.toCharArray()) {
			if (isChinese(c)) {
				return true;// 有一个中文字符就返回
			}
		}
		return false;
	}

	/**
	 * Blank counts as valid. Otherwise the whole string must start with "[" and end with "]" with
	 * at least one character between, so "[]" fails and a single-line JSON array passes; "." does
	 * not match line breaks, so a multi-line array fails.
	 */
	private boolean isUseNewVersionPlugin() {
		String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
		return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches("\\[.+\\]");
	}

	/**
	 * Finds open_apiservice records that have an AI command row with this number. It returns true
	 * only if one of them has an id other than this record's pk, so the record's own saved
	 * commands do not count.
	 */
	public boolean checkAICmdExisted(String cmd) {
		QFilter filter = QFilter.of("aicommand.ainumber=?", new Object[] { cmd });
		DynamicObjectCollection items = QueryServiceHelper.query("open_apiservice", "id,plugin,bizobject",
				new QFilter[] { filter });
		Object pkValue = this.getModel().getDataEntity().getPkValue();

		return !items.isEmpty() && items.stream().anyMatch(dynObj -> {
			return !Objects.equals(dynObj.get("id"), pkValue);
		});
	}

	/**
	 * 自动生成URL;
	 */
	private void showUrl() {
		// Rebuilds the URL from the current fields and leaves placeholders for missing parts, for
		// example type "2" with app number fi and number getx gives "/app/fi/getx". A null service
		// type throws NullPointerException in the switch; an unknown type sets an empty URL.
		String urlFormat = "";
		String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
		switch (apiServiceType) {
		case "2":
			DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
			String appId = "{appId}";
			String serviceName = "{serviceName}";
			if (bizApp != null) {
				appId = bizApp.getString("number");
			}
			String number = (String) this.getModel().getValue(KEY_NUMBER);
			if (StringUtils.isNotEmpty(number)) {
				serviceName = number;
			}
			urlFormat = "/app/" + appId + "/" + serviceName;
			break;
		case "0":
			DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
			String formId = "{formId}";
			String operationId = "{operationId}";
			if (bizObject != null) {
				formId = bizObject.getPkValue().toString();
			}
			String operation = (String) this.getModel().getValue(KEY_OPERATION);
			if (StringUtils.isNotEmpty(operation)) {
				operationId = operation;
			}
			urlFormat = "/sys/" + formId + "/" + operationId;
			break;
		case "1":
			urlFormat = "/ai/do";
			break;
		}
		this.getModel().setValue(KEY_URLFORMAT, urlFormat);
	}

	/**
	 * 更改url的值路径
	 */
	private void urlFormChange(String apiServiceType, String propName, String urlFormat) {
		// Replaces a single URL segment when the app or number changes for type "2", or the
		// business object or operation for type "0". Splitting "/sys/{formId}/{operationId}" gives
		// ["", "sys", "{formId}", "{operationId}"], so index 2 holds the form or app and index 3
		// the operation or service name.
		if ("2".equals(apiServiceType)) {
			if (KEY_APPID.equals(propName)) {
				DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
				if (bizApp != null) {
					String appId = bizApp.getString("number");
					urlFormat = replaceUrl(urlFormat, 2, appId);
					this.getModel().setValue(KEY_URLFORMAT, urlFormat);
				}
			} else if (NUMBER.equals(propName)) {
				String serviceName = (String) this.getModel().getValue(KEY_NUMBER);
				urlFormat = replaceUrl(urlFormat, 3, serviceName);
				this.getModel().setValue(KEY_URLFORMAT, urlFormat);
			}
		} else if ("0".equals(apiServiceType)) {
			if (KEY_BIZOBJECT.equals(propName)) {
				DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
				if (bizObject != null) {
					String formId = bizObject.getPkValue().toString();
					urlFormat = replaceUrl(urlFormat, 2, formId);
					this.getModel().setValue(KEY_URLFORMAT, urlFormat);
				}
			} else if (KEY_OPERATION.equals(propName)) {
				String operationId = (String) this.getModel().getValue(KEY_OPERATION);
				urlFormat = replaceUrl(urlFormat, 3, operationId);
				this.getModel().setValue(KEY_URLFORMAT, urlFormat);
			}
		}
	}

	/**
	 * 根据索引替换URI中的参数值
	 */
	private String replaceUrl(String url, int index, String replacement) {
		// Example: replaceUrl("/sys/{formId}/{operationId}", 2, "bd_x") returns
		// "/sys/bd_x/{operationId}". An empty replacement or an index past the last segment
		// returns the input unchanged; trailing empty segments are dropped by split, so "/sys/x/"
		// has no index 3.
		String[] strs = url.split("/");
		if (StringUtils.isEmpty(replacement) || index >= strs.length) {
			return url;
		} else {
			strs[index] = replacement;
			StringBuilder sb = new StringBuilder();
			// The rebuild starts at index 1 and assumes a leading "/", so for "a/b/c" with index 2
			// the result is "/b/X" and the first segment is lost.
			for (int i = 1; i < strs.length; i++) {
				sb.append('/').append(strs[i]);
			}
			return sb.toString();
		}
	}

	/**
	 * Single clicks on the filter grid do nothing; the picker opens only from cellDoubleClick.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		// Double-clicking a filter_column cell opens the same picker as clicking that field. Its
		// result goes into the filter grid, provided the query-filter tab is the current tab when
		// the picker closes.
		if ("filter_column".equals(fieldKey)) {
			showChooseFieldForm((String) null);
		}
	}
}

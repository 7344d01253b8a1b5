/*
 * Opens forms, lists, API test pages and a version comparison dialog for a form plugin, and reuses
 * an already open tab instead of opening a second copy. Every open path builds a FormShowParameter
 * or ListShowParameter, sets a show type, and passes it to the plugin's view. Tab reuse finds the
 * application view through the session, using the app id joined with the main view's page id. It
 * then scans the pages of that view's _submaintab_ control for one whose form and parameters or
 * filters match, and activates a match instead of opening. The diff helpers rewrite both version
 * maps in place before showing them.
 */
package kd.bos.openapi.form.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 打开新页面
 */
public class FormOpener {

	private static final Log LOG = LogFactory.getLog(FormOpener.class);
	/**
	 * Tab page key that both tab scans always skip, so the application's own main page is never
	 * reused.
	 */
	private final static String APP_MIAN_TAB = "appmiantab";
	private static final String CTRL_SUBMAINTAB = "_submaintab_";
	private static final String BOS_LIST = "bos_list";

	/**
	 * 打开模态界面
	 *
	 * @see #showForm
	 */
	public static void showForm(AbstractFormPlugin form,
								String entity,
								String caption,
								Map<String, Object> params,
								String callback) {

		FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
		// Modal show; a close callback is attached only when callback is non-null.
		p.getOpenStyle().setShowType(ShowType.Modal);
		form.getView().showForm(p);
	}

	/**
	 * 打开模态界面
	 *
	 * @see #showForm
	 */
	public static void showForm(AbstractFormPlugin form,
								String entity,
								String caption,
								Map<String, Object> params,
								String callback,
								boolean showClose) {

		FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setShowClose(showClose);
		form.getView().showForm(p);
	}

	/**
	 * 已页签方式打开表单
	 *
	 * @see #showForm
	 */
	public static void showTabForm(AbstractFormPlugin form,
								   String entity,
								   String caption,
								   Map<String, Object> params,
								   String callback) {
		//存在页签 激活
		if (openTabIfExist(form, entity, params)){
			// A matching tab was activated, so no new page is opened.
			return;
		}
		//新加页签
		FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
		// Reached only when no open tab matched both entity and params.
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		form.getView().showForm(p);
	}

	/**
	 * 打开接口测试页面
	 * api_test_type 为 1 时 分离按钮和页面
	 *
	 * @see #showForm
	 */
	public static void showApiTestForm(AbstractFormPlugin form,
									   String caption,
									   Map<String, Object> params,
									   String callback) {
		String entity = "openapi_testapi";
		// When the parameter reads 1, the right panel of splitcontainerap is shown and
		// openapi_testapi_l is embedded into flex_test with its own callback name; otherwise
		// openapi_testapi opens as a modal with the caller's callback.
		if (apitestShowType() == 1) {
			//function panel
			splitContainerHide(form,false);

			//main panel
			form.getView().setVisible(true, "flex_test");
			entity = "openapi_testapi_l";
			callback = "openapi_testapi_l";
		}
		FormShowParameter p = getFormShowParameter(form,  entity, caption, params, callback);
		// Show type follows the same parameter check: InContainer targeting flex_test, or Modal.
		if (apitestShowType() == 1) {
			p.getOpenStyle().setShowType(ShowType.InContainer);
			p.getOpenStyle().setTargetKey("flex_test");
		} else {
			p.getOpenStyle().setShowType(ShowType.Modal);
		}

		form.getView().showForm(p);

	}

	/**
	 * 接口测试页面显示模式
	 * 1 : 按钮与页面分离;
	 * 0 : 按钮与页面合并
	 */
	public static int apitestShowType() {
		// Application parameters for the root org and the configured account book, read through
		// the cache helper.
		AppParam appParam = new AppParam("W3NF+MX967M",
				"15",
				ParameterOrgUtils.getParamRootOrgId(),
				ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);

		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

		// Only the String "1" selects mode 1; a missing key, any other string, or an Integer 1 all
		// give 0.
		if (null != paramMap.get("api_test_type") && paramMap.get("api_test_type").equals("1")) {
			return 1;
		}

		return 0;
	}

	public static void splitContainerHide(AbstractFormPlugin form, boolean isHide) {
		SplitContainer con = form.getView().getControl("splitcontainerap");
		// Passing false shows the right panel, true hides it.
		con.hidePanel(SplitDirection.right, isHide);
	}

	/**
	 * 获取列表中选择的ID
	 *
	 * @see #openBillList
	 */
	public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs e) {
		// A result of zero or of several successful keys shows a tip and returns null, so callers
		// must treat null as "no usable selection".
		List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
		switch (successPkIds.size()) {
		case 0:
			form.getView().showTipNotification(ResManager.loadKDString("必须选择一行。", "openFormOpener_1",
					"bos-open-formplugin", new Object[0]));
			return null;
		case 1:
			return successPkIds.get(0);
		default:
			form.getView().showTipNotification(ResManager.loadKDString("只能选择一行。",
					"openFormOpener_2", "bos-open-formplugin", new Object[0]));
			return null;
		}
	}

	/**
	 * 构建表单显示参数，callback 不为空时设置关闭回调
	 */
	public static FormShowParameter getFormShowParameter(AbstractFormPlugin form, String entity, String caption,
			Map<String, Object> params, String callback) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(entity);
		p.setCustomParams(params);
		p.setCaption(caption);
		// Only null skips the callback; an empty string still registers a CloseCallBack on the
		// plugin.
		if (callback != null) {
			p.setCloseCallBack(new CloseCallBack(form, callback));
		}
		return p;
	}

	public static void showErrorMessage(IFormView view, Throwable e) {
		// Title comes from DataUtil.getMessage and the detail from DataUtil.toString; every
		// overload ends in a Default-type message.
		showErrorMessage(view, DataUtil.getMessage(e), DataUtil.toString(e));
	}

	public static void showErrorMessage(IFormView view, String title, Throwable e) {
		showErrorMessage(view, title, DataUtil.toString(e));
	}

	public static void showErrorMessage(IFormView view, String title, String detail) {
		view.showMessage(title, detail, MessageTypes.Default);
	}




	/**
	 * 判断是否已经存在新页签，存在激活，不存在返回false,由该方法调用方重新新开页签
	 */
	public static boolean openTabIfExist(AbstractFormPlugin form, String entity, Map<String, Object> params) {
		try {
			IFormView view = form.getView();
			IFormView mainView = view.getMainView();
			// Without a main view, or when this view is the main view itself, there is no tab
			// container to search.
			if (mainView == null || mainView.getPageId().equals(view.getPageId())) {
				return false;
			}
			// The application view is keyed by appId concatenated with the main view's page id.
			IFormView appView = SessionManager.getCurrent()
					.getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
			Control control = appView.getControl(CTRL_SUBMAINTAB);
			if (!(control instanceof Tab)) {
				return false;
			}
			return existTabPage(entity, view, appView, (Tab) control, params);
		} catch (Exception e) {
			// Any failure during lookup is logged and reported as "not open", so the caller falls
			// back to opening a new tab.
			LOG.warn("判断是否存在新页签时失败,原因是：" + StringUtil.getCascadeMessage(e), e);
			return false;
		}
	}

	private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control,
			Map<String, Object> params) {
		for (Object c : control.getItems()) {
			TabPage tabPage = (TabPage) c;
			String tabPageKey = tabPage.getKey();
			IFormView lv = appView.getViewNoPlugin(tabPageKey);
			// Pages whose view is not found, and the app main tab page, are never candidates.
			if (lv != null && (!APP_MIAN_TAB.equals(tabPageKey))) {
				FormShowParameter formShowParameter = lv.getFormShowParameter();
				String formId;
				// List tabs are compared by their bill form id, not by the list form id they run
				// under.
				if (formShowParameter instanceof ListShowParameter) {
					formId = ((ListShowParameter) formShowParameter).getBillFormId();
				} else {
					formId = formShowParameter.getFormId();
				}
				if (entity.equals(formId)) {
					boolean flag = true;
					// Matching is a subset test: params {id:1} matches a tab whose custom params
					// are {id:1, mode:"x"}, but not one with {id:2}. Null or empty params match
					// the first tab with the same entity.
					if (params != null && !params.isEmpty()) {
						Map<String, Object> customParams = formShowParameter.getCustomParams();
						for (Map.Entry<String, Object> entry : params.entrySet()) {
							String key = entry.getKey();
							if (!Objects.equals(entry.getValue(), customParams.get(key))) {
								flag = false;
								break;
							}
						}
					}
					if (flag) {
						control.activeTab(tabPageKey);
						// Activation is pushed through the app view so the client switches tabs.
						view.sendFormAction(appView);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 打开列表
	 *
	 * @see #getSelectedId
	 */
	public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption){
		openBillListWithParam(form,entity,filters,caption,null);

	}

	/**
	 * 带参数的单据列表
	 */
	public static void openBillListWithParam(AbstractFormPlugin form, String entity,
			List<QFilter> filters, String caption, Map<String, Object> params)
	{//存在页签 激活
		// filters is a List, so this resolves to the private filter-comparing overload; params
		// play no part in matching.
		if (openTabIfExist(form, entity, filters)){
			return;
		}
		//新加页签
		ListShowParameter param = getListShowParameter(entity, filters, params);
		param.setCaption(caption);
		form.getView().showForm(param);
	}

	private static boolean openTabIfExist(AbstractFormPlugin form, String entity, List<QFilter> filters) {
		IFormView view = form.getView();
		IFormView mainView = view.getMainView();
		if (mainView == null || mainView.getPageId().equals(view.getPageId())) {
			return false;
		}
		IFormView appView = SessionManager.getCurrent()
				.getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());

		// Unlike the Map overload there is no try/catch here: a null app view returns false, but
		// other failures propagate to the caller.
		if(appView == null ){
			return false;
		}
		Control control = appView.getControl(CTRL_SUBMAINTAB);
		return control instanceof Tab && existTabPage(entity, view, appView, (Tab) control, filters);
	}

	/**
	 * 是否存在列表页签
	 */
	private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control,
			List<QFilter> filters) {
		for (Object c : control.getItems()) {
			TabPage tabPage = (TabPage) c;
			String tabPageKey = tabPage.getKey();
			IFormView lv = appView.getViewNoPlugin(tabPageKey);
			if (lv != null && !APP_MIAN_TAB.equals(tabPageKey)) {
				FormShowParameter formShowParameter = lv.getFormShowParameter();
				if (formShowParameter instanceof ListShowParameter) {
					ListShowParameter parameter = (ListShowParameter) formShowParameter;
					String formId = parameter.getBillFormId();
					// With null filters no tab is ever reused, and tabs of other entities are
					// skipped.
					if (filters == null || !entity.equals(formId)){
						continue;
					}
					boolean flag = true;
					boolean flush = false;

					ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
					// A list tab without a filter parameter is never reused.
					if (listFilterParameter == null) {
						//不过滤
						continue;
					}
					List<QFilter> qFilters = listFilterParameter.getQFilters();
					// Filters are compared position by position, so the same conditions in a
					// different order do not match.
					if (filters.size() != qFilters.size()) {
						continue;
					}
					for (int i = 0; i < qFilters.size(); i++) {
						QFilter qFilter = qFilters.get(i);
						QFilter filter = filters.get(i);
						boolean property = qFilter.getProperty().equals(filter.getProperty());
						boolean cp = qFilter.getCP().equals(filter.getCP());
						if (!property || !cp){
							flag = false;
							break;
						}
						Object value = qFilter.getValue();
						Object value1 = filter.getValue();
						// Values match only when both sides are Lists of equal size with equal
						// elements in order, or are both Long, String or Integer and equal. For
						// example, Long 5 against Integer 5 falls to the else branch and the tab
						// is not reused.
						if (value instanceof List && value1 instanceof List) {
							List val = (List) value;
							List val1 = (List) value1;
							if (val.size() != val1.size()) {
								flag = false;
								break;
							}
							for (int i1 = 0; i1 < val.size(); i1++) {
								if (val1.size() <= 0 || !val.get(i1).equals(val1.get(i1))) {
									flag = false;
									break;
								}
							}
						} else if (value instanceof Long && value1 instanceof Long) {
							if (!value.equals(value1)){
								flag = false;
								break;
							}
						} else if (value instanceof String && value1 instanceof String) {
							if (!value.equals(value1)){
								flag = false;
								break;
							}
						} else if (value instanceof Integer && value1 instanceof Integer) {
							if (!value.equals(value1)){
								flag = false;
								break;
							}
						} else {
							flag = false;
							break;
						}
					}
					if (flag) {
						// First tab passing every filter wins; the scan stops here.
						control.activeTab(tabPageKey);
						if (flush) {
							lv.invokeOperation("refresh");
						}
						view.sendFormAction(appView);
						return true;
					}
				}

			}
		}

		return false;
	}

	private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters, Map<String, Object> params) {
		// The list runs under bos_list for the given bill form, opens in a new main tab, and
		// receives custom params only when params is non-empty.
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId(entity);
		param.setFormId(BOS_LIST);
		param.getListFilterParameter().setQFilters(filters);
		if (!CollectionUtil.isEmpty(params)){
			param.setCustomParams(params);
		}
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return param;
	}

	/**
	 * 显示两个版本数据之间差别
	 *
	 * @param entity   标识
	 */
	public static void showDiffComp(AbstractFormPlugin form, String entity, Map<String, Object> versionA, String titleA, Map<String, Object> versionB,
			String titleB, String caption) {
		// Writes $version into the caller's own maps, replacing any existing value under that key.
		versionA.put("$version", titleA);
		versionB.put("$version", titleB);
		showDiffComp(form, entity,versionA, versionB,caption);

	}

	/**
	 * 显示两个版本数据之间差别
	 *
	 * @param entity   标识
	 */
	public static void showDiffComp(AbstractFormPlugin form, String entity, Map<String, Object> versionA, Map<String, Object> versionB,String caption) {
		// Timestamps are turned into text before the maps go into params. params holds the same
		// map references, so the define_json_tag change made after put still reaches the dialog.
		prehandleTimestamp(versionA);
		prehandleTimestamp(versionB);
		Map<String, Object> params = new HashMap<>();
		params.put("A", versionA);
		params.put("B", versionB);
		params.put("entity", entity);
		handleServiceFlowDiagram(versionA);
		handleServiceFlowDiagram(versionB);
		FormShowParameter p = new FormShowParameter();
		p.setFormId("open_diff_comp");
		p.setCaption(caption);
		p.setCustomParams(params);
		p.getOpenStyle().setShowType(ShowType.Modal);
		form.getView().showForm(p);

	}

	/**
	 * 存储服务编排流程图数据为string后还要转为json，不然比对也看不出差别。
	 */
	private static void handleServiceFlowDiagram(Map<String, Object> data) {
		// When the value read for define_json_tag is non-null, it is replaced by the
		// JsonUtil.toJSON result so the comparison sees structured data instead of one long
		// string.
		String s = D.s(data.get("define_json_tag"));
		if(s != null)
			data.put("define_json_tag",JsonUtil.toJSON(s));
	}

	/**
	 * 所有 Timestamp 类型变成字符串
	 */
	private static void prehandleTimestamp(Map<String, Object> map) {
		// A new SimpleDateFormat per call keeps the formatter unshared, since that class is not
		// thread-safe; output includes milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Timestamp) {
				e.setValue(sdf.format(value));
			} else if (value instanceof Collection) {
				prehandleTimestamp((Collection<?>) value);
			}
		}
	}

	private static void prehandleTimestamp(Collection<?> list) {
		for (Object o : list) {
			// Only Map elements are converted; any other element, including a nested Collection,
			// is skipped.
			if (o instanceof Map) {
				prehandleTimestamp((Map) o);
			}
		}
	}

}

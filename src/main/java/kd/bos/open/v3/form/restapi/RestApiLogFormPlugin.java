/*
 * Drives the detail form of a REST API call log. After data is bound, the request and response
 * buttons appear only when the plain request_params and response_body fields hold text. The stack
 * trace button appears only when response_body_tag is a JSON object with a non-empty stack_trace.
 * Clicking a button opens a modal preview with the matching content, preferring the tag field and
 * falling back to the plain one. The export operation writes the URL, request, response and stack
 * trace into a text file held in the temporary file cache and opens its URL.
 */
package kd.bos.open.v3.form.restapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.form.util.JsonValidation;
import kd.bos.openapi.form.util.FormOpener;

/**
 * rest api 日志
 */
public class RestApiLogFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {

	public static Log logger = LogFactory.getLog(RestApiLogFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("req_btn", "resp_btn", "show_trace");
	}

	@Override
	public void afterBindData(EventObject evt) {
		try {
			
			// The two helpers set disjoint buttons, so their order has no effect on the result.
			// However, an exception in the first one skips the second and is shown as an error
			// message.
			showStackTraceButton();
			
			showViewParamButton();
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * 从tag属性里读取返回内容，包含stack_trace时显示查看堆栈按钮
	 */
	private void showStackTraceButton() {
		// 默认隐藏堆栈按钮
		this.getView().setVisible(false, "show_trace");
		// If the body is not JSON, or is a JSON array or scalar, the button stays hidden from the
		// line above. Only a map carrying a non-empty stack_trace shows it.
		String responseBody = D.s(this.getModel().getValue("response_body_tag"));
		JsonValidation validation = new JsonValidation(responseBody);
		// 如果是json就继续判断，否则就不处理了
		if (!validation.isValid()) {
			return;
		}
		Object obj = validation.getObject();
		if (obj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> bodyMap = (Map<String, Object>) obj;
			//如果是json对象，且有stack_trace，那么就显示查看堆栈按钮
			String stack = D.s(bodyMap.get("stack_trace"));
			this.getView().setVisible(!StringUtil.isEmpty(stack), "show_trace");
		}
	}
	
	/**
	 * 当返回值或者参数值为空时，不显示相应的查看返回值或者查看参数按钮
	 */
	private void showViewParamButton() {
		// Visibility here is judged on the plain fields, while click reads the tag fields first. A
		// button is therefore shown only when its plain field has text, even if the tag field is
		// filled.
		String requestParams = D.s(this.getModel().getValue("request_params"));
		String responseBody = D.s(this.getModel().getValue("response_body"));
		this.getView().setVisible(!StringUtil.isEmpty(requestParams), "req_btn");
		this.getView().setVisible(!StringUtil.isEmpty(responseBody), "resp_btn");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		// The tag field is read first. For example, if request_params_tag is empty and
		// request_params holds "a=1", the dialog shows "a=1".
		if ("req_btn".equals(key)) {
			String requestParams = D.s(this.getModel().getValue("request_params_tag"));
			// tag内容为空时取普通字段的内容
			if (StringUtil.isEmpty(requestParams)) {
				requestParams = D.s(this.getModel().getValue("request_params"));
			}
			String title = ResManager.loadKDString("请求参数", "RestApiLogFormPlugin_1", "bos-open-formplugin", new Object[0]);
			showTextDialog(requestParams, title);

		} else if ("resp_btn".equals(key)) {
			String responseBody = D.s(this.getModel().getValue("response_body_tag"));
			// tag内容为空时取普通字段的内容
			if (StringUtil.isEmpty(responseBody)) {
				responseBody = D.s(this.getModel().getValue("response_body"));
			}
			String title = ResManager.loadKDString("响应参数", "RestApiLogFormPlugin_2", "bos-open-formplugin", new Object[0]);
			showTextDialog(responseBody, title);

		} else if ("show_trace".equals(key)) {
			// This branch is reachable only once showStackTraceButton made the button visible.
			// That required response_body_tag to parse as a JSON object with a stack_trace, and
			// the same text is parsed again here.
			String responseBody = D.s(this.getModel().getValue("response_body_tag"));
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) JacksonHelper.readValue(responseBody, Map.class);
			String stack = D.s(map.get("stack_trace"));
			String title = ResManager.loadKDString("堆栈", "RestApiLogFormPlugin_3", "bos-open-formplugin", new Object[0]);
			showTextDialog(stack, title);
		}
	}
	
	/**
	 * 显示窗口
	 * @param str 文本内容
	 * @param title 标题
	 */
	private void showTextDialog(String str, String title) {
		// 弹出预览窗口，显示文本内容
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("open_rest_exp_preview");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The text travels to the open_rest_exp_preview form under the "content" custom parameter.
		// The caption comes from the title argument.
		Map<String, Object> params = new HashMap<>(4);
		params.put("content", str);
		formShowParameter.setCustomParams(params);
		formShowParameter.setCaption(title);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();
		try {
			if ("export".equals(operateKey)) {
				exportLog();
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	private void exportLog() throws IOException {
		long id = D.l(this.getModel().getValue("id"));
		// An id of 0 means the page holds no log record. Nothing is exported and a tip is shown
		// instead.
		if (id == 0) {
			String s = ResManager.loadKDString("导出失败，当前页面无数据", "RestApiLogFormPlugin_0", "bos-open-formplugin", new Object[0]);
			this.getView().showTipNotification(s);
			return;
		}
		// For example, api_name "getUser" with id 123 gives "getUser_123.txt".
		String filename = D.s(this.getModel().getValue("api_name")) + '_' + this.getModel().getValue("id") + ".txt";
		String requestParams = D.s(this.getModel().getValue("request_params_tag"));
		String responseBody = D.s(this.getModel().getValue("response_body_tag"));
		// Like the buttons, an empty tag field falls back to the plain field.
		requestParams = StringUtil.isEmpty(requestParams) ? D.s(this.getModel().getValue("request_params")) : requestParams;
		responseBody = StringUtil.isEmpty(responseBody) ? D.s(this.getModel().getValue("response_body")) : responseBody;
		String stackTrace = null;
		JsonValidation reqValidation = new JsonValidation(requestParams);
		// Each section is pretty-printed only when it parses as JSON; otherwise its raw text is
		// written. stackTrace stays null unless the response is a JSON object. When it is null,
		// string concatenation writes the word null under the stack_trace heading.
		if (reqValidation.isValid()) {
			requestParams = JacksonHelper.writeValueAsPrettyString(reqValidation.getObject());
		}
		JsonValidation respValidation = new JsonValidation(responseBody);
		if (respValidation.isValid()) {
			responseBody = JacksonHelper.writeValueAsPrettyString(respValidation.getObject());

			Object obj = respValidation.getObject();
			if (obj instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> bodyMap = (Map<String, Object>) obj;
				stackTrace = D.s(bodyMap.get("stack_trace"));
				
			}
		}
		String http_method = D.s(this.getModel().getValue("http_method"));
		String url = D.s(this.getModel().getValue("url"));
		// Two spaces separate the method and the URL. For example, GET with /api/user gives "GET
		// /api/user".
		String route_unique_key = http_method + "  " + url;
		String content = "## ------------------url------------------\n\n" + route_unique_key
				+ "\n\n## ------------------request_params------------------\n\n" + requestParams
				+ "\n\n## ------------------response_body------------------\n\n" + responseBody
				+ "\n\n## ------------------stack_trace------------------\n\n" + stackTrace;

		// content.getBytes() encodes with the platform default charset. The stream is stored in
		// the temporary file cache under filename, and the URL it returns is opened in the view.
		try (InputStream input = new ByteArrayInputStream(content.getBytes())) {
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, 1800);
			getView().openUrl(urls);
		} catch (Exception e) {
			throw e;
		}
	}

}

/*
 * Lets the user paste JSON into the codeeditap code editor and pretty-print it with the format
 * operation. The return_data operation sends the raw text back to the parent form after a yes/no
 * confirmation. Any exception from either operation, or from the confirmation callback, is shown
 * as an error message on the view rather than propagated.
 */
package kd.bos.open.v3.form.restapi;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.util.FormOpener;

public class RestApiJsonImportFormPlugin extends AbstractFormPlugin  {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			if ("return_data".equals(args.getOperateKey())) {
				returnData();
			} else if ("format".equals(args.getOperateKey())) {
				formatData();
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}

	}

	/**
	 * Parsing and then re-serialising replaces the editor text with an indented version. Malformed
	 * JSON makes readTree fail, and the catch in afterDoOperation reports it while the text stays
	 * unchanged.
	 */
	private void formatData() {
		CodeEdit result = this.getView().getControl("codeeditap");
		String text = result.getText();
		JsonNode jsonNode = JacksonHelper.readTree(text);
		String formatStr = JacksonHelper.writeValueAsPrettyString(jsonNode);
		result.setText(formatStr);
	}

	private void returnData() {
		CodeEdit codeEdit = this.getView().getControl("codeeditap");
		String text = codeEdit.getText();
		// Only a null text is rejected here; an empty string still reaches the confirmation. The
		// callback id "return_data" must match the id tested in confirmCallBack, otherwise Yes
		// would do nothing.
		if (text != null) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("return_data", this);

			this.getView().showConfirm(ResManager.loadKDString("使用json数据生成模型会覆盖原有参数模型，确定要使用吗？",
					"RestApiJsonImportFormPlugin_0", "bos-open-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					confirmCallBacks);
		} else {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请填写json格式数据。",
					"RestApiJsonImportFormPlugin_1", "bos-open-formplugin", new Object[0]), new Object[0]);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		try {
			String callback = evt.getCallBackId();
			if ("return_data".equals(callback)) {
				CodeEdit codeEdit = this.getView().getControl("codeeditap");
				// The text is read again at confirmation time and returned unparsed. The parent
				// therefore gets whatever the editor holds when Yes is clicked.
				this.getView().returnDataToParent(codeEdit.getText());
				this.getView().close();
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}
}

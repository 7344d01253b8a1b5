/*
 * Form plugin that throws an OpenApiException right after new-record data is created if the billno
 * field reads as empty.
 */
package kd.bos.openapi.form.plugin.demo;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

public class OpenApiDemoPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		Object billno = this.getModel().getValue("billno");
		// A null value counts as empty; other values are checked as text.
		if (billno == null || StringUtil.isEmpty(String.valueOf(billno))) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid,"afterCreateNewData method had run");
		}
	}
}

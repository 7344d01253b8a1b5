/*
 * Whenever new data is created, embeds the open_param_console_inh form in view status inside the
 * flexpanelap container. It attaches OpenApiHideParameterPlugin so that the embedded form opens
 * with its fixed tree node clicked. A refresh operation repeats the same embedding by calling
 * afterCreateNewData directly with the operation's event.
 */
package kd.bos.openapi.form.plugin.paramConfig;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenApiParameterShowFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("open_param_console_inh");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("flexpanelap");
		showParameter.setAppId("open");
		showParameter.setHasRight(Boolean.TRUE);
		// The plugin is named by its full class name as a string, so moving or renaming
		// OpenApiHideParameterPlugin breaks this without any compile error.
		showParameter.addCustPlugin("kd.bos.openapi.form.plugin.paramConfig.OpenApiHideParameterPlugin");
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("refresh".equals(operateKey)) {
			this.afterCreateNewData(args);
		}
	}
}

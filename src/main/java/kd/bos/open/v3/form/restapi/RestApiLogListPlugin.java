/*
 * Customises the REST API log list. When the list is opened from the stat board, it presets the
 * start_time filter from a passed value. Clicking a row's hyperlink opens that log in the
 * open_rest_api_log_new form in view mode, reusing an already open tab for the same record.
 */
package kd.bos.open.v3.form.restapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.isc.util.dt.D;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.form.util.FormOpener;

/**
 * RESTful API日志列表
 */
public class RestApiLogListPlugin extends AbstractListPlugin  {


	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object jumpFromRestApiStatBoard = formShowParameter.getCustomParam("showFromRestApiStatBoard");
		// The filter default is changed only when the showFromRestApiStatBoard custom parameter is
		// present. logTimeFilter goes through String.valueOf, so a missing value becomes the text
		// "null".
		if (jumpFromRestApiStatBoard != null) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			for (FilterColumn column : commonFilterColumns) {
				String fieldName = column.getFieldName();
				if ("start_time".equals(fieldName)) {
					Object logTimeFilter = formShowParameter.getCustomParam("logTimeFilter");
					column.setDefaultValue(String.valueOf(logTimeFilter));
				}
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling suppresses the list's default hyperlink handling, so only the form opened
		// below appears.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		Map<String, Object> param = new HashMap<>();
		// Keying MUTEX_OBJ_ID by the record id lets openTabIfExist find a tab already showing this
		// log. Only when none exists is a new main tab page opened with pkId set to the same id.
		param.put("MUTEX_OBJ_ID", String.valueOf(id));
		if (!FormOpener.openTabIfExist(this, "open_rest_api_log_new", param)) {
			BillShowParameter p = new BillShowParameter();
			p.setCustomParams(param);
			p.setStatus(OperationStatus.VIEW);
			p.setPkId(id);
			p.setFormId("open_rest_api_log_new");

			String title = ResManager.loadKDString("RESTful API日志", "RestApiLogListPlugin_0", "bos-open-formplugin", new Object[0]);
			p.setCaption(title);
			p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(p);
		}
	}

}

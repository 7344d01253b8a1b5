/*
 * Once the form's data is bound, simulates a click on one fixed node of the systreeviewap tree so
 * that this node opens already selected.
 */
package kd.bos.openapi.form.plugin.paramConfig;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenApiHideParameterPlugin extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		TreeView tree = this.getControl("systreeviewap");
		// 默认选中指定的参数节点
		tree.treeNodeClick("", "1838480375379491840");
	}
}

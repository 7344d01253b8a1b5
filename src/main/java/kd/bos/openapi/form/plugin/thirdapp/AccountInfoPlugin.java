/*
 * Shows the current account and tenant IDs: after new data is created, the accountid and tenantid
 * labels get the accountId and tenantId custom parameters of the form's show parameter, each
 * prefixed with its key name.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/* ** **
 *   Description:
 *   该插件用于展示当前账套所在租户ID与账套ID
 **  **/
public class AccountInfoPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        Label l1 = this.getControl("accountid");
        l1.setText("accountId："+billShowParameter.getCustomParam("accountId"));
        l1 = this.getControl("tenantid");
        l1.setText("tenantId："+billShowParameter.getCustomParam("tenantId"));
    }

}

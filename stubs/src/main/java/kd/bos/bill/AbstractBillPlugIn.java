/* Stand-in for the form platform: base of bill form plugins; the bill's main toolbar reaches its item events. */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}

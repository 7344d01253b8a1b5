/* Stand-in for the form platform: receives the answer to a confirmation. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}

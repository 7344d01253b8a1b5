/* Stand-in for the form platform: a list is about to open the bill form of a row; plugins change its show parameter. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final BaseShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BaseShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BaseShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }
}

/* Stand-in for the form platform: the status a form is opened in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;
}

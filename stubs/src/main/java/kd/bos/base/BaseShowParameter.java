/* Stand-in for the form platform: opens a basedata form, new or on a stored record (pkId). */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}

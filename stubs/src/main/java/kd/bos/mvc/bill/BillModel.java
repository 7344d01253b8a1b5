/* Stand-in for the form platform: the data model of a bill form (a stored record). */
package kd.bos.mvc.bill;

import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {
    public BillModel(String entityNumber) {
        super(entityNumber);
    }
}

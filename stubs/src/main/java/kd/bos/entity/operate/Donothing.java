/* Stand-in for the form platform: the donothing operation, as beforeDoOperation/afterDoOperation report it. */
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}

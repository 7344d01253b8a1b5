/* Stand-in for the form platform: the new operation (from a list it opens the bill form). */
package kd.bos.form.operate;

public class New extends AbstractOperate {
}

/* Stand-in for the form platform: the copy operation (from a list it opens the bill form). */
package kd.bos.form.operate;

public class Copy extends AbstractOperate {
}

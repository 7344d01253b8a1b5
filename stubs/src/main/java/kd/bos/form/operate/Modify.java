/* Stand-in for the form platform: the modify operation (from a list it opens the bill form). */
package kd.bos.form.operate;

public class Modify extends AbstractOperate {
}

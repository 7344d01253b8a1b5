/* Stand-in for the form platform: the options of an operation (none are read here). */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}

/* Stand-in for the form platform: the compare operators of QFilter. */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";

    private QCP() {
    }
}

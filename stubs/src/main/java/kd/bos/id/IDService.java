/* Stand-in for the form platform's id service (same counter as ID). */
package kd.bos.id;

public final class IDService {
    private static final IDService INSTANCE = new IDService();

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return ID.genLongId();
    }
}

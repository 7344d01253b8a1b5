/* Stand-in for the form platform's id service: ids from one counter. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong NEXT = new AtomicLong(100000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}

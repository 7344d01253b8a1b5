/* Stand-in for the integration platform: a reader of objects that must be closed. */
package kd.bos.isc.util.io;

public interface ObjectReader<T> extends AutoCloseable {
    @Override
    void close();
}

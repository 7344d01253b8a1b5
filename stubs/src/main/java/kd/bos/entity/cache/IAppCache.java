/* Stand-in for the form platform: a cache shared by the pages of an application. */
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}

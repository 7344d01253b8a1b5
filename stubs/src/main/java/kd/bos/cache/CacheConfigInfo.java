/* Stand-in for the form platform: size and timeout of a local cache (kept, not enforced). */
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize;
    private int timeout;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}

/* Stand-in for the platform's cache settings: entry lifetime and size limit of a local memory cache. */
package kd.bos.cache;

public class CacheConfigInfo {

    /** Entry lifetime in seconds; 0 or less keeps entries until they are evicted by size. */
    private int timeout;

    /** Largest number of entries; 0 or less means no limit. */
    private int maxItemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    int getTimeout() {
        return timeout;
    }

    int getMaxItemSize() {
        return maxItemSize;
    }
}

/* Stand-in for the platform's local memory cache: entries expire after the timeout, the oldest go first when full. */
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final long timeoutMillis;
    private final int maxItemSize;

    /** Entries in insertion order, so the first one is the oldest. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config.getTimeout() * 1000L;
        this.maxItemSize = config.getMaxItemSize();
    }

    public synchronized Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(String key, Object value) {
        long now = System.currentTimeMillis();
        // Re-inserting moves the key to the end, so a replaced entry counts as the newest.
        entries.remove(key);
        long expiresAt = timeoutMillis > 0 ? now + timeoutMillis : Long.MAX_VALUE;
        entries.put(key, new Entry(value, expiresAt));
        Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry oldest = iterator.next().getValue();
            boolean full = maxItemSize > 0 && entries.size() > maxItemSize;
            if (!full && !oldest.isExpired(now)) {
                break;
            }
            iterator.remove();
        }
    }

    private static final class Entry {

        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        private boolean isExpired(long now) {
            return now >= expiresAt;
        }
    }
}

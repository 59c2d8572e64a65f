// Stand-in for the base library's application cache: one thread-safe in-memory map per region name.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private SWCAppCache() {
    }

    /** The cache region of this name, made on first use and shared from then on. */
    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new SWCAppCache());
    }

    @Override
    public void put(String key, Object value) {
        putEntry(key, value, Long.MAX_VALUE);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        putEntry(key, value, expiresAt);
    }

    /**
     * The stored value as the given type. A value of another type is converted through JSON, as
     * the host's serialized cache would (an Integer read as Long, a map read as a bean).
     */
    @Override
    public <T> T get(String key, Class<T> type) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        Object value = entry.value;
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(value instanceof CharSequence ? value.toString() : JSON.toJSONString(value));
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(json, type);
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }

    private void putEntry(String key, Object value, long expiresAt) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry(value, expiresAt));
        }
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}

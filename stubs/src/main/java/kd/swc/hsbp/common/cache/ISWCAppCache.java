// Stand-in for the base library's application cache contract: a named region of key/value entries shared by all threads.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    void put(String key, Object value);

    /** Keeps the entry for the given number of seconds. */
    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}

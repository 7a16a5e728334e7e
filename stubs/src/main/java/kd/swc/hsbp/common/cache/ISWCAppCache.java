// Stand-in for the host platform: one app's shared cache, as the payroll apps see it.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    /** Stores the value under the key; the cache keeps its own copy. */
    void put(String key, Object value);

    /** A copy of the value under the key read as the given type; null when there is none. */
    <T> T get(String key, Class<T> type);
}

// Stand-in for the host platform: one app's shared cache.
package kd.bos.entity.cache;

public interface IAppCache {

    /** Stores the value under the key; the cache keeps its own copy. */
    void put(String key, Object value);

    /** A copy of the value under the key read as the given type; null when there is none. */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}

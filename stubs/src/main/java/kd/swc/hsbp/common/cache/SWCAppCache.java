// Stand-in for the host platform: the payroll apps' view of the app cache.
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/** Hands on to the app cache of the same app name, so both see the same entries. */
public class SWCAppCache {

    public static ISWCAppCache get(String appName) {
        IAppCache cache = AppCache.get(appName);
        return new ISWCAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }
        };
    }
}

// Stand-in for the host platform: the process-wide app cache, one region per app name.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * Values are kept as text (strings as they are, anything else as JSON), so what is read back is
 * a copy, as from a shared cache.
 */
public class AppCache {

    private static final Map<String, Map<String, Object[]>> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        return new Region(REGIONS.computeIfAbsent(appName, k -> new ConcurrentHashMap<>()));
    }

    /** Empties every app's cache (for tests). */
    public static void clear() {
        REGIONS.clear();
    }

    private static final class Region implements IAppCache {

        private final Map<String, Object[]> values;

        private Region(Map<String, Object[]> values) {
            this.values = values;
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else if (value instanceof String) {
                values.put(key, new Object[]{value, Boolean.TRUE});
            } else {
                values.put(key, new Object[]{JSON.toJSONString(value), Boolean.FALSE});
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Object[] stored = values.get(key);
            if (stored == null) {
                return null;
            }
            String text = (String) stored[0];
            if (Boolean.TRUE.equals(stored[1])) {
                if (type == String.class || type == Object.class) {
                    return (T) text;
                }
                // A stored string read as another type: JSON text, or a plain value such as a number
                String trimmed = text.trim();
                return trimmed.startsWith("{") || trimmed.startsWith("[")
                        ? JSON.parseObject(trimmed, type) : TypeUtils.castToJavaBean(text, type);
            }
            return JSON.parseObject(text, type);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}

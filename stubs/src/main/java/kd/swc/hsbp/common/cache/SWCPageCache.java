// Stand-in for the host platform: typed access to a view's page cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Strings are kept as they are; other values as JSON, read back into the asked class. Writes go
 * straight to the view's page cache; {@link #saveChanges()} has nothing left to do.
 */
public class SWCPageCache {

    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /** A null value removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else if (value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, JSON.toJSONString(value));
        }
    }

    /** The value under the key as the given class, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return (T) text;
        }
        return JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void saveChanges() {
        // Writes are already in the page cache.
    }
}

// Stand-in for the host platform: a page cache kept as a plain string map.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Safe to use from worker threads: exports write progress here while a test reads it. */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}

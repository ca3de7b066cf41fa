// Stand-in for the host platform: a page cache held in a map; big objects share the map.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }
}

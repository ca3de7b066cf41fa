// Stand-in for the host platform: the string cache of one open page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    Map<String, String> getAll();
}

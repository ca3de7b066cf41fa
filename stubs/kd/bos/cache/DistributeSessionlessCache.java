// Stand-in for the host platform: a cache shared by all sessions, holding texts by key.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    boolean contains(String key);

    String get(String key);

    void put(String key, String value);
}

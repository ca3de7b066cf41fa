// Stand-in for the host platform: the caches, held in memory in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    /**
     * Entries stay in this process's memory, unlike the platform cache shared across servers.
     */
    private final Map<String, String> shared = new ConcurrentHashMap<>();
    private final DistributeSessionlessCache sessionless = new DistributeSessionlessCache() {
        public boolean contains(String key) {
            return shared.containsKey(key);
        }

        public String get(String key) {
            return shared.get(key);
        }

        public void put(String key, String value) {
            shared.put(key, value);
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionless;
    }
}

// Stand-in for the HR base platform's HRAppCache: in-memory maps, one per cache name.
package kd.hr.hbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HRAppCache {

    private static final Map<String, Map<String, Object>> CACHES = new LinkedHashMap<>();

    private HRAppCache() {
    }

    public static synchronized IHRAppCache get(String name) {
        Map<String, Object> map = CACHES.computeIfAbsent(name, k -> new LinkedHashMap<>());
        return new IHRAppCache() {
            @Override
            public void put(String key, Object value) {
                map.put(key, value);
            }
        };
    }

    /** Every cache by name (for the runner's output). */
    public static synchronized Map<String, Map<String, Object>> all() {
        return CACHES;
    }
}

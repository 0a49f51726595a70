// Stand-in for the SIT base platform's ISITAppCache: one named application cache.
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {

    void put(String key, Object value);

    Object get(String key);
}

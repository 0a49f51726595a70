// Stand-in for the SIT SDK's StdResultInfoDTO: one standard's entry rows (welfaretype, insurancetypeattr, truncation, insuranceitem, rate).
package kd.sdk.sit.sitbp.common;

import java.util.List;
import java.util.Map;

public class StdResultInfoDTO {

    private final List<Map<String, Object>> entries;

    public StdResultInfoDTO(Long stdId, List<Map<String, Object>> entries) {
        this.entries = entries;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}

// Stand-in for the SIT SDK's StdResultInfoDTO: one standard's entry rows (welfaretype, insurancetypeattr, truncation, insuranceitem, rate).
package kd.sdk.sit.sitbp.common;

import java.util.List;
import java.util.Map;

public class StdResultInfoDTO {

    private final Long stdId;
    private final List<Map<String, Object>> entries;

    public StdResultInfoDTO(Long stdId, List<Map<String, Object>> entries) {
        this.stdId = stdId;
        this.entries = entries;
    }

    /** The id that was asked for (a version id or a boid). */
    public Long getStdId() {
        return stdId;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}

// Stand-in for the SIT base platform's SInsurFileStdHelper: the entry rows of social insurance standards.
package kd.sit.sitbp.business.hrperson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.sitbp.common.StdResultInfoDTO;

public final class SInsurFileStdHelper {

    private SInsurFileStdHelper() {
    }

    /**
     * For each asked id (a sitbs_sinsurstd row id, else a boid whose current version is taken):
     * the standard's entry rows as maps (welfaretype, insurancetypeattr, truncation, insuranceitem, rate).
     */
    public static Map<Long, StdResultInfoDTO> getStdInfoAndStdDim(Collection<Long> stdIds) {
        Map<Long, StdResultInfoDTO> result = new HashMap<>();
        for (Long stdId : stdIds) {
            if (stdId == null || result.containsKey(stdId)) {
                continue;
            }
            DynamicObject std = Store.loadOne("sitbs_sinsurstd", stdId);
            if (std == null) {
                DynamicObject[] current = Store.load("sitbs_sinsurstd",
                        new QFilter("boid", "=", stdId).and("iscurrentversion", "=", Boolean.TRUE).toArray(), null);
                std = current.length == 0 ? null : current[0];
            }
            if (std == null) {
                continue;
            }
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject entry : std.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("welfaretype", entry.getLong("welfaretype"));
                values.put("insurancetypeattr", entry.getLong("insurancetypeattr"));
                values.put("truncation", entry.getString("truncation"));
                values.put("insuranceitem", entry.getLong("insuranceitem"));
                values.put("rate", entry.getBigDecimal("rate"));
                entries.add(values);
            }
            result.put(stdId, new StdResultInfoDTO(stdId, entries));
        }
        return result;
    }
}

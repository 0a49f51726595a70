// Stand-in for the SIT base platform's InsuranceItemHelper: item precision keyed by the item's welfare type.
package kd.sit.sitbp.business.insurance.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.hcsi.common.InsuredStandard;

public final class InsuranceItemHelper {

    private InsuranceItemHelper() {
    }

    /** For the given items (all when absent): group (welfare type) id → scale and dataround of its first item. */
    public static Map<Long, InsuredStandard> getInsuranceItemInfo(Optional<Set<Long>> itemIds) {
        QFilter[] filters = itemIds.isPresent() ? new QFilter("id", "in", itemIds.get()).toArray() : null;
        Map<Long, InsuredStandard> result = new HashMap<>();
        for (DynamicObject item : Store.load("sitbs_insuranceitem", filters, null)) {
            long group = item.getLong("group");
            if (!result.containsKey(group)) {
                InsuredStandard standard = new InsuredStandard();
                standard.setScale(item.getInt("scale"));
                standard.setDataRound(item.getInt("dataround"));
                result.put(group, standard);
            }
        }
        return result;
    }
}

// Stand-in for the SIT base platform's CodeRuleHelper: keeps the numbers of deleted rows for reuse.
package kd.sit.sitbp.business.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;

public final class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /** Stores each row's number as a bos_coderule_recycle row (bizobject = the row's entity, number). */
    public static void recycleNumbers(List<DynamicObject> rows) {
        List<DynamicObject> recycled = new ArrayList<>();
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            if (number != null && !number.isEmpty()) {
                DynamicObject recycle = new DynamicObject("bos_coderule_recycle");
                recycle.set("id", 0L);
                recycle.set("bizobject", row.getDataEntityType().getName());
                recycle.set("number", number);
                recycled.add(recycle);
            }
        }
        Store.save("bos_coderule_recycle", recycled.toArray(new DynamicObject[0]));
    }
}

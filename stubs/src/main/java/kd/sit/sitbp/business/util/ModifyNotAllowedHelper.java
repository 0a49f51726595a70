// Stand-in for the SIT base platform's ModifyNotAllowedHelper: finds protected fields changed on stored rows.
package kd.sit.sitbp.business.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public final class ModifyNotAllowedHelper {

    private ModifyNotAllowedHelper() {
    }

    /** Each already stored row whose listed fields differ from the stored ones → a message naming them. */
    public static Map<DynamicObject, String> checkFieldNotAllowedModify(List<DynamicObject> rows, List<String> fields) {
        Map<DynamicObject, String> result = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject stored = row.getLong("id") == 0L ? null : Store.loadOne(row.getDataEntityType().getName(), row.getLong("id"));
            if (stored == null) {
                continue;
            }
            StringJoiner changed = new StringJoiner("、");
            for (String field : fields) {
                if (!QFilter.same(value(row, field), value(stored, field))) {
                    changed.add(field);
                }
            }
            if (changed.length() > 0) {
                result.put(row, MessageFormat.format("字段“{0}”不允许修改。", changed));
            }
        }
        return result;
    }

    private static Object value(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }
}

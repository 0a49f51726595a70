// Stand-in for the SIT base platform's MandatoryHelper: names the mandatory fields a row leaves empty.
package kd.sit.sitbp.business.helper.mandatory;

import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

public final class MandatoryHelper {

    private MandatoryHelper() {
    }

    /** Joins with "、" the fields that are null, blank, a reference with id 0 or an empty collection. */
    public static StringJoiner checkMandatoryField(DynamicObject obj, List<String> fields) {
        StringJoiner missing = new StringJoiner("、");
        for (String field : fields) {
            Object value = obj.get(field);
            if (value == null
                    || value instanceof String && ((String) value).trim().isEmpty()
                    || value instanceof Number && ((Number) value).longValue() == 0L
                    || value instanceof DynamicObject && ((DynamicObject) value).getLong("id") == 0L
                    || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                missing.add(field);
            }
        }
        return missing;
    }
}

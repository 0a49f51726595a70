// Stand-in for the SIT base platform's BaseDataConverter: converts a value to Long (or leaves a value of the asked type).
package kd.sit.sitbp.common.util.datatype;

import kd.bos.dataentity.entity.DynamicObject;

public final class BaseDataConverter {

    private BaseDataConverter() {
    }

    public static Object convert(Object value, Class<?> type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Long.class) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : Long.valueOf(new java.math.BigDecimal(text).longValue());
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName());
    }
}

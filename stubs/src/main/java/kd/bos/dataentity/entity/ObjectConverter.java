// Stand-in for the host platform's ObjectConverter: converts a value to a number, string or boolean type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    public static Object convert(Object value, Class<?> type) {
        return convert(value, type, true);
    }

    public static Object convert(Object value, Class<?> type, boolean useDefault) {
        if (value == null || type.isInstance(value)) {
            return value == null && useDefault && type == Long.class ? 0L : value;
        }
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).get("id")) : value.toString().trim();
        if (type == Long.class) {
            return new BigDecimal(text).longValue();
        }
        if (type == Integer.class) {
            return new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (type == String.class) {
            return text;
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName());
    }
}

// Stand-in for the host platform's DynamicObject: a map-backed row of an entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final String entityName;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Each call builds a new type object that holds only the entity name. The platform instead
     * returns the type the row was created with, which also describes the row's properties.
     */
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityName);
    }

    /** The keys held literally on this row. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            return head == null ? null : head.get(name.substring(dot + 1));
        }
        if (name.endsWith("_id")) {
            DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
            return ref == null ? null : ref.get("id");
        }
        return null;
    }

    public void set(String name, Object value) {
        if (values.containsKey(name)) {
            values.put(name, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            DynamicObject obj = getDynamicObject(head);
            if (obj == null) {
                obj = new DynamicObject(head);
                values.put(head, obj);
            }
            obj.set(name.substring(dot + 1), value);
            return;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || (value instanceof String && !((String) value).trim().isEmpty())) {
            return new BigDecimal(value.toString().trim());
        }
        return null;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number || value instanceof String && !((String) value).isEmpty()) {
            if (value instanceof Number && ((Number) value).longValue() == 0L) {
                return null;
            }
            DynamicObject ref = new DynamicObject(name);
            ref.values.put("id", value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
            if (values.containsKey(name)) {
                values.put(name, ref);
            }
            return ref;
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(name);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                collection.add((DynamicObject) row);
            }
        }
        if (name.indexOf('.') < 0) {
            values.put(name, collection);
        }
        return collection;
    }

    /** A deep copy: nested rows and entry rows are copied, so a change to one is not seen in the other. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}

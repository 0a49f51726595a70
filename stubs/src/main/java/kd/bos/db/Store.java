// Stand-in for the host platform's database: an in-memory map of entity name to rows.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

public final class Store {

    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private static long nextId = 100000L;
    private static Properties bindings;

    private Store() {
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    /** The live rows of an entity; callers outside the stand-ins get copies through load. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized Map<String, List<DynamicObject>> tables() {
        return tables;
    }

    public static synchronized long newId() {
        // New ids here count up by one from 100000. The platform does not hand out its generated
        // ids one after another from a fixed start.
        return nextId++;
    }

    public static synchronized long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = newId();
        }
        return ids;
    }

    /** Copies of the rows, references filled in, matching every filter, sorted by an order-by such as "a asc,b desc". */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            DynamicObject copy = fill(row.copy());
            if (QFilter.matchesAll(copy, filters)) {
                result.add(copy);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(row.get(words[0])),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            result.sort(order);
        }
        return result.toArray(new DynamicObject[0]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }

    public static synchronized DynamicObject loadOne(String entity, Object pk) {
        DynamicObject[] rows = load(entity, new QFilter("id", "=", pk).toArray(), null);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Saves the objects as rows of the entity: an object whose id is 0 gets a new id (and a 0
     * boid becomes that id); a stored row of the same id is replaced. The saved objects get their ids.
     */
    public static synchronized void save(String entity, DynamicObject[] objects) {
        if (objects == null) {
            return;
        }
        List<DynamicObject> rows = rows(entity);
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            giveIds(object, true);
            DynamicObject row = new DynamicObject(entity);
            DynamicObject copy = object.copy();
            references(entity, copy, null);
            row.getValues().putAll(copy.getValues());
            long id = row.getLong("id");
            boolean replaced = false;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getLong("id") == id) {
                    rows.set(i, row);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                rows.add(row);
            }
        }
    }

    private static void giveIds(DynamicObject object, boolean main) {
        if (object.getLong("id") == 0L) {
            long id = newId();
            object.set("id", id);
            if (main && object.containsProperty("boid") && object.getLong("boid") == 0L) {
                object.set("boid", id);
            }
        } else {
            seen(object.getLong("id"));
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (entry != null && !entry.containsProperty("fbasedataid")) {
                        giveIds(entry, false);
                    }
                }
            }
        }
    }

    /** Fills each declared reference of the row (as in the host, where a reference is read from its row). */
    public static synchronized DynamicObject fill(DynamicObject row) {
        Set<String> filling = new HashSet<>();
        filling.add(row.getDataEntityType().getName() + "#" + row.get("id"));
        references(row.getDataEntityType().getName(), row, filling);
        return row;
    }

    /**
     * Each reference that the project's resource declares ("ref.field = entity[.boid]", or "ref.holder.field")
     * on the row and its entry rows (a multi-select field's line applies to its rows' fbasedataid): with
     * filling, it becomes a copy of the stored row it points to, filled likewise unless that row is already
     * being filled; without, a reference to a stored row becomes its id. One to a boid reads the current version.
     */
    private static void references(String entity, DynamicObject row, Set<String> filling) {
        if (bindings == null) {
            bindings = OperationServiceImpl.bindings();
        }
        for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
            String target = bindings.getProperty("ref." + entity + "." + field.getKey(), bindings.getProperty("ref." + field.getKey()));
            if (field.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) field.getValue()) {
                    if (entry != null && target != null && entry.containsProperty("fbasedataid")) {
                        entry.getValues().put("fbasedataid", reference(target, entry.get("fbasedataid"), filling));
                    } else if (entry != null) {
                        references(field.getKey(), entry, filling);
                    }
                }
            } else if (target != null && field.getValue() != null) {
                field.setValue(reference(target, field.getValue(), filling));
            }
        }
    }

    private static Object reference(String target, Object value, Set<String> filling) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        String[] parts = target.trim().split("\\.");
        DynamicObject stored = null;
        for (DynamicObject row : tables.getOrDefault(parts[0], Collections.emptyList())) {
            if (parts.length == 1 ? QFilter.same(row.get("id"), id)
                    : QFilter.same(row.get(parts[1]), id) && row.getBoolean("iscurrentversion")) {
                stored = row;
            }
        }
        if (stored == null || id == null) {
            return value;
        }
        if (filling == null) {
            return id;
        }
        String key = parts[0] + "#" + stored.get("id");
        if (!filling.add(key)) {
            return value;
        }
        DynamicObject copy = stored.copy();
        copy.getValues().put("id", id);
        references(parts[0], copy, filling);
        filling.remove(key);
        return copy;
    }

    /** Keeps new ids above every id already stored. */
    public static synchronized void seen(long id) {
        if (id >= nextId) {
            nextId = id + 1;
        }
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        Set<String> keys = new HashSet<>();
        for (Object id : ids) {
            keys.add(String.valueOf(id instanceof DynamicObject ? ((DynamicObject) id).get("id") : id));
        }
        int count = 0;
        for (Iterator<DynamicObject> it = rows(entity).iterator(); it.hasNext(); ) {
            if (keys.contains(String.valueOf(it.next().getLong("id")))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public static synchronized int deleteByFilter(String entity, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = rows(entity).iterator(); it.hasNext(); ) {
            if (QFilter.matchesAll(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /** The property names seen on the entity's rows. */
    public static synchronized Set<String> fields(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        List<DynamicObject> rows = tables.get(entity);
        if (rows != null) {
            for (DynamicObject row : rows) {
                fields.addAll(row.getValues().keySet());
            }
        }
        return fields;
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entry : tables.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : entry.getValue()) {
                rows.add(row.copy());
            }
            copy.put(entry.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }
}

// Stand-in for the HR base platform's HRBaseServiceHelper: reads and writes the rows of one entity in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * load/query forms return full row copies whatever the select list; the queryOriginal forms return
 * flat rows whose keys are exactly the select fields (one row per entry row for `entry.x` fields).
 */
public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * A new object of the entity with id 0, so that saving it gives it a new id, holding the field
     * defaults that the project's resource declares as "default.entity.field = value".
     */
    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject obj = new DynamicObject(entityName);
        obj.set("id", 0L);
        return setDefaults(obj);
    }

    /** Gives a new object of the entity each declared field default that it does not hold (as the host's new form does). */
    public static DynamicObject setDefaults(DynamicObject obj) {
        String prefix = "default." + obj.getDataEntityType().getName() + ".";
        for (String key : OperationServiceImpl.bindings().stringPropertyNames()) {
            if (key.startsWith(prefix) && !obj.containsProperty(key.substring(prefix.length()))) {
                String value = OperationServiceImpl.bindings().getProperty(key).trim();
                obj.set(key.substring(prefix.length()), "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
        }
        return obj;
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return Store.load(entityName, filters, null);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy);
    }

    public DynamicObject loadOne(String selectFields, Object pk) {
        return Store.loadOne(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.load(entityName, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.load(entityName, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = Store.load(entityName, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        List<DynamicObject> rows = flatRows(selectFields, new QFilter("id", "=", pk).toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return flatRows(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        result.addAll(flatRows(selectFields, filters));
        return result;
    }

    public void save(DynamicObject[] objects) {
        Store.save(entityName, objects);
    }

    public void saveOne(DynamicObject object) {
        Store.save(entityName, new DynamicObject[]{object});
    }

    public void update(DynamicObject[] objects) {
        Store.save(entityName, objects);
    }

    public void delete(Object[] ids) {
        Store.delete(entityName, Arrays.asList(ids));
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.deleteByFilter(entityName, filters);
    }

    public int count(String entity, QFilter[] filters) {
        return Store.load(entity, filters, null).length;
    }

    /** Flat rows: keys are the select fields stored literally, references as their ids. */
    private List<DynamicObject> flatRows(String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Store.load(entityName, filters, null)) {
            String entry = null;
            for (String field : fields) {
                int dot = field.indexOf('.');
                if (dot > 0 && row.get(field.substring(0, dot)) instanceof Collection) {
                    entry = field.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(row.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(entityName);
                for (String field : fields) {
                    Object value = entry != null && field.startsWith(entry + ".")
                            ? (entryRow == null ? null : entryRow.get(field.substring(entry.length() + 1)))
                            : row.get(field);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get("id");
                    }
                    flat.getValues().put(field, value);
                }
                result.add(flat);
            }
        }
        return result;
    }
}

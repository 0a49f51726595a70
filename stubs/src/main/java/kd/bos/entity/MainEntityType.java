// Stand-in for the host platform's entity metadata: its fields are the keys seen on the entity's stored rows.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.Store;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFields() {
        return getAllFields();
    }

    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String field : Store.fields(name)) {
            fields.put(field, field);
        }
        return fields;
    }
}

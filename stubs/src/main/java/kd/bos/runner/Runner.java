// The runner: plays the host's part from the command line, on a store kept in a JSON file.
package kd.bos.runner;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: run <store.json> <entity> <opKey> <id[,id...] | @entities.json> [name=value ...]");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        loadStore(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if ("user".equals(pair[0])) {
                RequestContext.get().setCurrUserId(Long.parseLong(pair[1]));
            } else {
                option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        DynamicObject[] entities = args[3].startsWith("@")
                ? submitted(args[1], new String(Files.readAllBytes(Paths.get(args[3].substring(1))), StandardCharsets.UTF_8))
                : stored(args[1], args[3]);
        OperationResult result = new OperationServiceImpl().localInvokeOperation(args[2], entities, option);
        System.out.print(report(result));
        Files.write(file, storeJson().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * What the runner prints of a result: success, each error with its row's pk (a new row: #n, its position
     * among the submitted objects), the message and the non-empty caches.
     */
    public static String report(OperationResult result) {
        StringBuilder out = new StringBuilder("success: ").append(result.isSuccess()).append('\n');
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            boolean isNew = info.getPkValue() == null || "0".equals(info.getPkValue().toString());
            Object row = isNew && info.getDataEntityIndex() >= 0 ? "#" + (info.getDataEntityIndex() + 1) : info.getPkValue();
            out.append("error [").append(row).append("]: ").append(info.getMessage()).append('\n');
        }
        if (result.getMessage() != null) {
            out.append("message: ").append(result.getMessage()).append('\n');
        }
        appendCaches(out, "HRAppCache", HRAppCache.all());
        appendCaches(out, "SITAppCache", SITAppCache.all());
        return out.toString();
    }

    private static void appendCaches(StringBuilder out, String kind, Map<String, Map<String, Object>> caches) {
        for (Map.Entry<String, Map<String, Object>> cache : caches.entrySet()) {
            if (!cache.getValue().isEmpty()) {
                out.append(kind).append(' ').append(cache.getKey()).append(": ").append(cache.getValue()).append('\n');
            }
        }
    }

    /** Replaces the store with the rows of a JSON text {"entity": [ {row}, ... ], ...}. */
    public static void loadStore(String json) {
        Store.clear();
        Map<String, Object> tables = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> table : tables.entrySet()) {
            List<DynamicObject> rows = Store.rows(table.getKey());
            for (Object row : (Collection<?>) table.getValue()) {
                rows.add(toObject(table.getKey(), (Map<?, ?>) row));
            }
        }
    }

    /** The stored rows of the given ids ("1,2,3"), as the operation would load them. */
    public static DynamicObject[] stored(String entity, String ids) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String id : ids.split(",")) {
            DynamicObject row = Store.loadOne(entity, Long.valueOf(id.trim()));
            if (row == null) {
                throw new IllegalArgumentException("no " + entity + " row with id " + id);
            }
            rows.add(row);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Submitted objects: one whose id is stored edits that row, one without id is new. */
    public static DynamicObject[] submitted(String entity, String json) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object one : (List<?>) JSON.parse(json, Feature.OrderedField)) {
            DynamicObject given = toObject(entity, (Map<?, ?>) one);
            DynamicObject row = given.getLong("id") == 0L ? null : Store.loadOne(entity, given.getLong("id"));
            if (row == null) {
                row = HRBaseServiceHelper.setDefaults(given);
            } else {
                row.getValues().putAll(given.getValues());
            }
            rows.add(Store.fill(row));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject toObject(String entity, Map<?, ?> json) {
        DynamicObject row = new DynamicObject(entity);
        for (Map.Entry<?, ?> entry : json.entrySet()) {
            String key = String.valueOf(entry.getKey());
            row.getValues().put(key, toValue(key, entry.getValue()));
        }
        if (row.getLong("id") != 0L) {
            Store.seen(row.getLong("id"));
        }
        return row;
    }

    private static Object toValue(String key, Object value) {
        if (value instanceof Map) {
            return toObject(key, (Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            for (Object one : (Collection<?>) value) {
                rows.add(toObject(key, (Map<?, ?>) one));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DynamicObject.toDate(value);
        }
        return value;
    }

    /** The whole store as the JSON text the runner reads. */
    public static String storeJson() {
        Map<String, Object> tables = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> table : Store.tables().entrySet()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : table.getValue()) {
                rows.add(toJson(row));
            }
            tables.put(table.getKey(), rows);
        }
        return JSON.toJSONString(tables, SerializerFeature.PrettyFormat) + "\n";
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((DynamicObject) value).getValues().entrySet()) {
                map.put(entry.getKey(), toJson(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object one : (Collection<?>) value) {
                list.add(toJson(one));
            }
            return list;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}

/* Stand-in host: the one in-memory store of rows per entity, loaded from the run's JSON (nested objects
   become rows, arrays of objects become collections). Rows are shared, not copied. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
    private static long nextId = 1_900_000_000_000_000_000L;

    private DataStore() {
    }

    public static void clear() {
        ROWS.clear();
    }

    public static void load(Map<String, Object> data) {
        data.forEach((entity, rows) -> ((List<?>) rows).forEach(row -> rows(entity).add(toRow(entity, (Map<?, ?>) row))));
    }

    public static DynamicObject toRow(String entity, Map<?, ?> json) {
        DynamicObject row = newRow(entity);
        json.forEach((key, value) -> {
            Object rowValue = value;
            if (value instanceof Map) {
                rowValue = toRow(key.toString(), (Map<?, ?>) value);
            } else if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                ((List<?>) value).forEach(item -> collection.add(toRow(key.toString(), (Map<?, ?>) item)));
                rowValue = collection;
            }
            row.set(key.toString(), rowValue);
        });
        return row;
    }

    /** A stored value read as a boolean: true, "true" or "1". */
    public static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /** A new row of the entity, typed by its business object when the metadata has one. */
    public static DynamicObject newRow(String entity) {
        return (Metadata.has(entity) ? Metadata.type(entity) : new DynamicObjectType(entity)).createInstance();
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, key -> new ArrayList<>());
    }

    public static DynamicObject[] query(String entity, QFilter... filters) {
        return rows(entity).stream().filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row)))
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject find(String entity, Object id) {
        DynamicObject[] rows = query(entity, new QFilter("id", "=", id));
        return rows.length == 0 ? null : rows[0];
    }

    /** Adds the row to its entity, or replaces the row with its id; a row without id gets one. */
    public static void save(DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", nextId++);
        }
        List<DynamicObject> rows = rows(row.getDataEntityType().getName());
        rows.removeIf(old -> String.valueOf(old.getPkValue()).equals(String.valueOf(row.getPkValue())));
        rows.add(row);
    }

    public static int delete(String entity, QFilter... filters) {
        DynamicObject[] gone = query(entity, filters);
        rows(entity).removeAll(Arrays.asList(gone));
        return gone.length;
    }
}

/* Stand-in for the host platform: a data row; values by property name, a dotted path reads through references. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.DataStore;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return DataStore.isTrue(get(name));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

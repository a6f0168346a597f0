/* Stand-in for the host platform: the runtime type of a business object: head fields and entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Head fields, the primary key left out. */
    public Map<String, IDataEntityProperty> getFields() {
        return getProperties();
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    /** Every field: the primary key, the head fields and the fields of the entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        all.put(getPrimaryKey().getName(), getPrimaryKey());
        all.putAll(getProperties());
        entries.values().forEach(entry -> all.putAll(entry.getProperties()));
        return all;
    }

    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }
}

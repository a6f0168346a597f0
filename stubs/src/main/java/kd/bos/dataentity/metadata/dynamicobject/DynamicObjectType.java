/* Stand-in for the host platform: the type of a data row, its properties by name. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}

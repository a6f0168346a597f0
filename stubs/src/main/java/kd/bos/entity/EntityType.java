/* Stand-in for the host platform: a runtime entity type with a long primary key "id". */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;

public class EntityType extends DynamicObjectType {
    private final LongProp primaryKey = new LongProp("id", null);

    public EntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }
}

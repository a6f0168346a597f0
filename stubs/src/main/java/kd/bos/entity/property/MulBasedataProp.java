/* Stand-in for the host platform: a field that references several rows of a base-data entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements ICollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, "mulbasedata", displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}

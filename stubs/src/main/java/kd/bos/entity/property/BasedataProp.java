/* Stand-in for the host platform: a field that references one row of a base-data entity. */
package kd.bos.entity.property;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String kind, String displayName, String baseEntityId) {
        super(name, kind, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public boolean isFromSampleMaster(IDataEntityProperty property) {
        return property instanceof BasedataProp && Objects.equals(baseEntityId, ((BasedataProp) property).baseEntityId);
    }
}

/* Stand-in for the host platform: a design field that references base data. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class AbstractBasedataField<T> extends Field<T> {
    private final String baseEntityId;

    public AbstractBasedataField(String key, String name, String baseEntityId) {
        super(key, name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}

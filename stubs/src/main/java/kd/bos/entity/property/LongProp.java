/* Stand-in for the host platform: a long field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name, String displayName) {
        super(name, "long", displayName);
    }
}

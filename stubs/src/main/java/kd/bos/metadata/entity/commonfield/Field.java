/* Stand-in for the host platform: a field of design metadata. */
package kd.bos.metadata.entity.commonfield;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public Field(String key, String name) {
        super(key, name);
    }

    /** The tree node of the field's own value: Id, Name and Type. */
    public List<Map<String, Object>> createEntityTreeNodes(boolean outKey, int level, boolean includeRefProps) {
        Map<String, Object> node = new HashMap<>();
        node.put("Id", getKey());
        node.put("Name", getName() == null ? getKey() : getName().toString());
        node.put("Type", getClass().getSimpleName());
        return Collections.singletonList(node);
    }
}

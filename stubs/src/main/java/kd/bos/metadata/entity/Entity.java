/* Stand-in for the host platform: an entity of design metadata with its fields. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, I> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key, String name) {
        super(key, name);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}

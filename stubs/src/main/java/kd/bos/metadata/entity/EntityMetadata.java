/* Stand-in for the host platform: the design metadata of a business object: its head entity and entries. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();
    private final Map<String, EntityItem<?>> index = new HashMap<>();

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public MainEntity getRootEntity() {
        return (MainEntity) entitys.get(0);
    }

    public String getKey() {
        return getRootEntity().getKey();
    }

    public void createIndex() {
        index.clear();
        for (Entity<?, ?> entity : entitys) {
            index.put(entity.getId(), entity);
            entity.getItems().forEach(item -> index.putIfAbsent(item.getId(), item));
        }
    }

    public EntityItem<?> getItemById(String id) {
        return index.get(id);
    }
}

/* Stand-in for the host platform: an item of design metadata (an entity or a field); its id is its key. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {
    private final String key;
    private final LocaleString name;
    private String parentId;

    public EntityItem(String key, String name) {
        this.key = key;
        this.name = name == null ? null : new LocaleString(name);
    }

    public String getId() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}

/* Stand-in for the host platform: runtime entity types, built from the business-object JSON of the run. */
package kd.bos.entity;

import java.util.Collection;

import host.Metadata;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Metadata.type(number);
    }

    /** The type with only the given head fields; all of them when none are given. */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        MainEntityType type = Metadata.type(number);
        if (properties == null || properties.isEmpty()) {
            return type;
        }
        BasedataEntityType sub = new BasedataEntityType(number);
        type.getFields().forEach((key, prop) -> {
            if (properties.contains(key)) {
                sub.getProperties().put(key, prop);
            }
        });
        return sub;
    }
}

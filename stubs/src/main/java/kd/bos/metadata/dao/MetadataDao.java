/* Stand-in for the host platform: design metadata of business objects, built from the JSON of the run;
   an entity's id is its number. */
package kd.bos.metadata.dao;

import host.Metadata;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return Metadata.design(id);
    }

    public static String getEntityNumberById(String id) {
        return Metadata.design(id) == null ? null : id;
    }
}

/* Stand-in for the host platform: runtime entity types by number. */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return EntityMetadataCache.getDataEntityType(number);
    }
}

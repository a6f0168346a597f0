/* Stand-in for the host platform: saves rows to the data store. */
package kd.bos.servicehelper;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.save(row);
        }
        return rows;
    }
}

/* Stand-in for the host platform: reads rows of an entity from the data store and makes new rows. */
package kd.bos.servicehelper;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The rows passing every filter; the store holds whole rows, so every property is there. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newRow(entityName);
    }
}

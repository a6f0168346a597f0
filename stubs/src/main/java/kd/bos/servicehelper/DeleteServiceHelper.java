/* Stand-in for the host platform: deletes rows from the data store. */
package kd.bos.servicehelper;

import host.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}

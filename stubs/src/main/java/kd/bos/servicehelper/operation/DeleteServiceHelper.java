// Stand-in of the host platform's API: deletes what matches from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entityNumber, QFilter[] filters) {
        return DataStore.remove(entityNumber, filters);
    }
}

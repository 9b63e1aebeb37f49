// Stand-in of the host platform's API: loads bills from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(new DynamicObjectType(entityNumber));
    }

    /**
     * selectProperties is ignored in this stub, so every property comes back; the platform loads
     * only the selected fields.
     */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityNumber, filters);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.get(entityNumber, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityNumber, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * No cache in this stub: each call reads the store again.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.find(entityNumber, filters)) {
            byId.put(object.getPkValue(), object);
        }
        return byId;
    }
}

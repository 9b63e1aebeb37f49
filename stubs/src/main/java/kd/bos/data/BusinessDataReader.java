// Stand-in of the host platform's API: reads referenced objects from the in-memory store.
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadRefence(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> loaded = new HashMap<>();
        for (Object pk : pks) {
            DynamicObject object = DataStore.get(type.getName(), pk);
            if (object != null) {
                loaded.put(pk, object);
            }
        }
        return loaded;
    }
}

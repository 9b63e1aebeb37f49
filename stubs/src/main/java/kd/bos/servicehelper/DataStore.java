// Stand-in of the host platform: the one in-memory store of this JVM, keyed by entity number. It
// keeps deep copies, gives ids to new objects and entry rows, and hands out copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    public static synchronized void save(DynamicObject object) {
        giveIds(object);
        ENTITIES.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(String.valueOf(object.getPkValue()), object.copy(false));
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (matchesAll(stored, filters)) {
                found.add(stored.copy(false));
            }
        }
        return found;
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject stored = ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).get(String.valueOf(id));
        return stored == null ? null : stored.copy(false);
    }

    public static synchronized int remove(String entity, QFilter[] filters) {
        int removed = 0;
        for (Iterator<DynamicObject> it = ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).values().iterator(); it.hasNext();) {
            if (matchesAll(it.next(), filters)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    public static synchronized List<String> entityNumbers() {
        return new ArrayList<>(ENTITIES.keySet());
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }

    private static boolean matchesAll(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void giveIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", ORM.create().genLongIds(object.getDataEntityType().getName(), 1)[0]);
        }
        for (String name : object.propertyNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }
}

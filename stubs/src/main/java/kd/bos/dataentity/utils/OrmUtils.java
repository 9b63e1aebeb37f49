// Stand-in of the host platform's API: cloning of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return source.copy(clearPrimaryKeyValue);
    }
}

package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单对象创建工具
 */
public class CreateStockUtils {
    /**
     * A new object of the entity, or a new entry row for "entity.entry", with an id from the ORM.
     */
    public static DynamicObject getNewDynamicObject(String name, ORM orm) {
        int dot = name.indexOf('.');
        DynamicObject object = dot < 0 ? BusinessDataServiceHelper.newDynamicObject(name)
            : new DynamicObject(new DynamicObjectType(name.substring(dot + 1)));
        object.set("id", orm.genLongIds(name, 1)[0]);
        return object;
    }
}

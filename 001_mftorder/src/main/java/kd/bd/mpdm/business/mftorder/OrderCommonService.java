package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单公共服务
 */
public class OrderCommonService {
    /**
     * The orders of the entity that hold any of the entries.
     */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String entityType) {
        return BusinessDataServiceHelper.load(entityType, "id,billno,org,treeentryentity.id,treeentryentity.inventoryorg",
            new QFilter("treeentryentity.id", "in", entryIds).toArray());
    }

    /**
     * The row of the entries that is the given entry, or null.
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entries) {
        for (DynamicObject row : entries) {
            if (String.valueOf(entry.getPkValue()).equals(String.valueOf(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }
}

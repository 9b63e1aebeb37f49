// Stand-in of the host platform's API: flat query rows, each "path alias" of the select list a column.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** orderBy is one field, optionally followed by "desc"; top below 1 means no limit. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = DataStore.find(entityNumber, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(o -> sortKey(o.get(order[0])),
                Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder()));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityNumber));
        for (DynamicObject object : found) {
            if (top > 0 && rows.size() == top) {
                break;
            }
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                String[] pathAndAlias = field.trim().split("\\s+");
                Object value = object.get(pathAndAlias[0]);
                row.set(pathAndAlias[pathAndAlias.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityNumber, selectFields, filters, orderBy, 0));
    }

    /** Orders by time or number; a time may be held as a Date or as milliseconds. */
    private static BigDecimal sortKey(Object value) {
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value == null ? null : new BigDecimal(value.toString());
    }
}

// Stand-in of the host platform's API: saves into the in-memory store. The save operation refuses
// a batch in which a bill number is taken by another bill of the entity.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<String, Object> numbers = new HashMap<>();
        for (DynamicObject object : objects) {
            String billNo = object.getString("billno");
            if (billNo == null) {
                continue;
            }
            Object id = object.getPkValue();
            boolean takenInStore = DataStore.find(entityNumber, new QFilter("billno", "=", billNo).toArray()).stream()
                .anyMatch(stored -> object.getLong("id") == 0L || !String.valueOf(id).equals(String.valueOf(stored.getPkValue())));
            if (takenInStore || numbers.put(billNo, object) != null) {
                result.addError(String.format("%s: the number %s already exists.", entityNumber, billNo));
            }
        }
        if (result.isSuccess()) {
            save(objects);
            for (DynamicObject object : objects) {
                result.getBillNos().put(object.getPkValue(), object.getString("billno"));
            }
        }
        return result;
    }
}

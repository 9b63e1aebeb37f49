// Stand-in of the host platform's API: the result of a conversion, holding the unsaved target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, each reference read again through the loader. */
    public List<DynamicObject> loadTargetDataObjects(BiFunction<Object[], DynamicObjectType, Map<Object, DynamicObject>> loader, MainEntityType type) {
        // This stub ignores the type, which the platform uses to build targets, and only reloads
        // top-level references with non-zero ids.
        for (DynamicObject target : targets) {
            for (String name : target.propertyNames()) {
                DynamicObject ref = target.getDynamicObject(name);
                if (ref != null && ref.getLong("id") != 0L) {
                    DynamicObject loaded = loader.apply(new Object[] {ref.getPkValue()}, ref.getDataEntityType()).get(ref.getPkValue());
                    if (loaded != null) {
                        target.set(name, loaded);
                    }
                }
            }
        }
        return targets;
    }
}

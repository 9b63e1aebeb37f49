// Stand-in of the host platform: runs an operation plug-in as the platform does. It prepares the
// fields, adds the validators, validates with the operation key, then, for the entities without
// errors, begins the transaction and saves them.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationHost {
    /** Gives each entity's errors, in the order given; an entity without errors was saved. */
    public static Map<DynamicObject, List<String>> run(AbstractOperationServicePlugIn plugIn, String operationKey, DynamicObject... entities) {
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorsArgs);
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extended[i] = new ExtendedDataEntity(entities[i]);
        }
        Map<DynamicObject, List<String>> errors = new LinkedHashMap<>();
        for (ExtendedDataEntity entity : extended) {
            errors.put(entity.getDataEntity(), new ArrayList<>());
        }
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOperateKey(operationKey);
            validator.validate();
            for (ExtendedDataEntity entity : extended) {
                errors.get(entity.getDataEntity()).addAll(validator.getErrors(entity));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (Map.Entry<DynamicObject, List<String>> entry : errors.entrySet()) {
            if (entry.getValue().isEmpty()) {
                passed.add(entry.getKey());
            }
        }
        DynamicObject[] valid = passed.toArray(new DynamicObject[0]);
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, valid));
        SaveServiceHelper.save(valid);
        return errors;
    }
}

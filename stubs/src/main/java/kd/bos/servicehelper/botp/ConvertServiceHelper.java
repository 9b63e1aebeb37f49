// Stand-in of the host platform's API: conversion. Each selected source bill becomes a new bill of
// the target entity, copied field by field with no ids, whose sourcebillid is the source's id.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = DataStore.get(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.addError(String.format("%s %s not found.", args.getSourceEntityNumber(), row.getPrimaryKeyValue()));
                continue;
            }
            DynamicObject copied = source.copy(true);
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (String name : copied.propertyNames()) {
                target.set(name, copied.get(name));
            }
            target.set("sourcebillid", source.getPkValue());
            result.getTargets().add(target);
        }
        return result;
    }
}

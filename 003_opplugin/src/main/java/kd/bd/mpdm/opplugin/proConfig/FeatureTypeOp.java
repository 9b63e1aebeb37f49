/*
 * Stamps who and when on each data entity, based on the operation key. The current user is loaded
 * as a "bos_user" object once and shared by every entity. "enable" and "disable" each set their
 * own user and time fields and clear the other pair. "audit" and "unaudit" set or clear only the
 * auditor fields. onPreparePropertys adds the six written fields to the field keys, so they are
 * present on the entities.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * <p>描述：启用、禁用、审核、反审核时记录操作人和操作时间</p>
 */
public class FeatureTypeOp extends AbstractOperationServicePlugIn {

    private static final String ENABLEUSER = "enableuser";
    private static final String DISABLEUSER = "disableuser";
    private static final String AUDITUSER = "auditor";

    private static final String ENABLETIME = "enabletime";
    private static final String DISABLETIME = "disabletime";
    private static final String AUDITTIME = "audittime";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(ENABLEUSER);
        e.getFieldKeys().add(DISABLEUSER);
        e.getFieldKeys().add(AUDITUSER);
        e.getFieldKeys().add(ENABLETIME);
        e.getFieldKeys().add(DISABLETIME);
        e.getFieldKeys().add(AUDITTIME);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        final String opKey = e.getOperationKey();
        final long userId = RequestContext.get().getCurrUserId();
        // The user is loaded once before the loop, so every entity refers to the same user object.
        final DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        final DynamicObject[] entities = e.getDataEntities();
        for (final DynamicObject obj : entities) {
            switch(opKey) {
                case "enable":
                    obj.set(ENABLEUSER, userObj);
                    // Each entity gets its own new Date, so times in one batch can differ
                    // slightly.
                    obj.set(ENABLETIME, new Date());
                    // Clearing the disable pair means that only the latest of enable or disable is
                    // recorded.
                    obj.set(DISABLEUSER, null);
                    obj.set(DISABLETIME, null);
                    break;
                case "disable":
                    obj.set(ENABLEUSER, null);
                    obj.set(ENABLETIME, null);
                    obj.set(DISABLEUSER, userObj);
                    obj.set(DISABLETIME, new Date());
                    break;
                case "audit":
                    // Audit leaves the enable and disable fields untouched.
                    obj.set(AUDITUSER, userObj);
                    obj.set(AUDITTIME, new Date());
                    break;
                case "unaudit":
                    obj.set(AUDITUSER, null);
                    obj.set(AUDITTIME, null);
                    break;
                // Any other operation key leaves the entities unchanged.
                default:
                    break;
            }
        }
    }
}

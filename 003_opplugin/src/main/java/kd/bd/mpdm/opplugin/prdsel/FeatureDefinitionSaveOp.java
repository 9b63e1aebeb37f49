/*
 * Registers FeatureDefinitionSaveVal as the save validator. It also adds to the field keys the
 * header fields and entry fields that the validator reads.
 */
package kd.bd.mpdm.opplugin.prdsel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class FeatureDefinitionSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("isdefaultvalue");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("featuretype");
        // Entry fields are named "entry.field", so the tree entry and the config entry rows load
        // with these columns.
        e.getFieldKeys().add("treeentryentity.entryvalue");
        e.getFieldKeys().add("configentity.featurerule");
        e.getFieldKeys().add("configentity.seq");
        e.getFieldKeys().add("treeentryentity.entryconfigrule");
        e.getFieldKeys().add("treeentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FeatureDefinitionSaveVal());
    }
}

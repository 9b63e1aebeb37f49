/*
 * Registers ConfigmatrixVal for the operation. It adds the header number and the feature and
 * matrix entry columns to the field keys, so the validator finds them loaded on the data entities.
 */
package kd.bd.mpdm.opplugin.proConfig;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ConfigmatrixOp extends AbstractOperationServicePlugIn {
    private static final String NUMBER = "number";
    /**
     * This is the flag that ConfigmatrixVal counts to require at least one key feature.
     */
    private static final String ENTRY_ENTRYKEY = "featureentry.entrykey";
    /**
     * This is the group string that ConfigmatrixVal uses to split matrix rows into separate
     * matrices.
     */
    private static final String ENTRY_MATRIX_GROUP = "matrixentry.group";
    private static final String ENTRY_MATRIX_FEATURVALUEID = "matrixentry.featurevalueid";
    private static final String ENTRY_MATRIX_FEATURVALUE = "matrixentry.featurevalue";
    private static final String ENTRY_MATRIX_FEATURNAME = "matrixentry.featurevaluename";
    /**
     * This is the column reference. ConfigmatrixVal reads its id and featuretype to group values
     * and to decide whether case is ignored.
     */
    private static final String ENTRY_MATRIX_FEATURCOLID = "matrixentry.featurecolumnid";
    private static final String ENTRY_MATRIX_COLUMNNAME = "matrixentry.columnname";
    /**
     * Keys are entry-qualified ("entry.field") so the entry rows load with these columns.
     * ConfigmatrixVal reads the ones it checks by short name, so both lists must change together.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(NUMBER);
        e.getFieldKeys().add(ENTRY_ENTRYKEY);
        e.getFieldKeys().add(ENTRY_MATRIX_GROUP);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURVALUEID);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURVALUE);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURNAME);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURCOLID);
        e.getFieldKeys().add(ENTRY_MATRIX_COLUMNNAME);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConfigmatrixVal());
    }
}

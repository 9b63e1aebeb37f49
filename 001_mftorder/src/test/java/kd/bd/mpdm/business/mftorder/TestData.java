/*
 * Builds records for tests from alternating name/value pairs, saves and queries them through the
 * business data service helpers, and captures what an action prints. Records are made in memory by
 * obj, get entry rows from rows, and reach the store only through save.
 */
package kd.bd.mpdm.business.mftorder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds the records the tests put in the store, and reads what a run wrote to the log. */
final class TestData {
    private TestData() {
    }

    static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            Object value = nameValues[i + 1];
            // Integer values become BigDecimal except under the name "seq", so obj("e", "qty", 3,
            // "seq", 1) sets qty to BigDecimal 3 and keeps seq as Integer 1; an odd-length
            // argument list throws ArrayIndexOutOfBoundsException.
            object.set((String) nameValues[i], value instanceof Integer && !"seq".equals(nameValues[i]) ? new BigDecimal((Integer) value) : value);
        }
        return object;
    }

    static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    static DynamicObject rows(DynamicObject bill, String entry, DynamicObject... rows) {
        for (DynamicObject row : rows) {
            bill.getDynamicObjectCollection(entry).add(row);
        }
        return bill;
    }

    static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static DynamicObject[] find(String entity, String property, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(property, "=", value).toArray());
    }

    static int count(String entity) {
        // A null filter selects every record of the entity.
        return BusinessDataServiceHelper.load(entity, "id", null).length;
    }

    /** Runs the action and gives what it wrote to standard output. */
    static String logOf(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so standard output comes back even when the action throws.
            System.setOut(out);
        }
        return captured.toString();
    }
}

// Stand-in of the host platform's API: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String column) {
        return values.getLong(column);
    }

    public Boolean getBoolean(String column) {
        return values.getBoolean(column);
    }
}

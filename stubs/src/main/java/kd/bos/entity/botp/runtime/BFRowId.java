// Stand-in of the host platform's API: a bill row in the link tracker (main table, bill, entry row).
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BFRowId && Objects.equals(mainTableId, ((BFRowId) other).mainTableId)
            && Objects.equals(billId, ((BFRowId) other).billId) && Objects.equals(entryId, ((BFRowId) other).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, entryId);
    }
}

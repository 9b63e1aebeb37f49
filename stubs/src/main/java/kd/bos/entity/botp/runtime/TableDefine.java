// Stand-in of the host platform's API: a table of an entity, (entity, entry key) <-> id, the main
// table being (entity, entity). One registry gives the ids.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDefine {
    private static final Map<String, TableDefine> BY_KEY = new LinkedHashMap<>();
    private static final Map<Long, TableDefine> BY_ID = new LinkedHashMap<>();

    private final Long tableId;
    private final String entityNumber;

    private TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public static synchronized TableDefine of(String entityNumber, String entryKey) {
        return BY_KEY.computeIfAbsent(entityNumber + "." + entryKey, key -> {
            TableDefine table = new TableDefine(1000L + BY_ID.size() + 1, entityNumber);
            BY_ID.put(table.tableId, table);
            return table;
        });
    }

    public static synchronized TableDefine byId(Long tableId) {
        return BY_ID.get(tableId);
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}

// Stand-in of the host platform's API: entity types and table ids.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }

    public static TableDefine loadTableDefine(String entityNumber, String key) {
        return TableDefine.of(entityNumber, key);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.byId(tableId);
    }
}

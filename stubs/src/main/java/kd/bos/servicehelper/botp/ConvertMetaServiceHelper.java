// Stand-in of the host platform's API: the table ids of entities and entries.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return TableDefine.of(entityNumber, entryKey);
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return TableDefine.of(entityNumber, entityNumber);
    }
}

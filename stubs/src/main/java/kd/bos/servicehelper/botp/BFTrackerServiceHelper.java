// Stand-in of the host platform's API: finds the stored entry rows whose link rows
// ("<entry>_lk") point at the given source entries.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.DataStore;

public class BFTrackerServiceHelper {
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        Long sTableId = TableDefine.of(entityNumber, entryKey).getTableId();
        Long sMainTableId = TableDefine.of(entityNumber, entityNumber).getTableId();
        List<Long> bills = Arrays.asList(billIds);
        List<Long> entries = Arrays.asList(entryIds);
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (String target : DataStore.entityNumbers()) {
            Long tMainTableId = TableDefine.of(target, target).getTableId();
            for (DynamicObject bill : DataStore.find(target, null)) {
                for (String key : bill.propertyNames()) {
                    if (!(bill.get(key) instanceof DynamicObjectCollection) || key.endsWith("_lk")) {
                        continue;
                    }
                    for (DynamicObject row : bill.getDynamicObjectCollection(key)) {
                        for (DynamicObject link : row.getDynamicObjectCollection(key + "_lk")) {
                            long sid = link.getLong(key + "_lk_sid");
                            long sbillid = link.getLong(key + "_lk_sbillid");
                            if (sTableId == link.getLong(key + "_lk_stableid") && entries.contains(sid) && bills.contains(sbillid)) {
                                BFRowId tRowId = new BFRowId(tMainTableId, bill.getLong("id"), row.getLong("id"));
                                nodes.computeIfAbsent(sid, id -> new BFRowLinkDownNode(new BFRowId(sMainTableId, sbillid, sid)))
                                    .getTNodes().put(tRowId, new BFRowLinkDownNode(tRowId));
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<>(nodes.values());
    }
}

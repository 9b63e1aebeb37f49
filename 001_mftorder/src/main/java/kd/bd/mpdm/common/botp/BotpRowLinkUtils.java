/*
 * Rewrites the row links of target bill entries so they point at given source entries.
 * batchFixRowLinkDB loads every target bill named by the links and finds each link's target entry
 * row. On that row it swaps the link rows from the source table for one new link, then saves all
 * loaded bills in a single call at the end.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据行关联关系修复
 */
public class BotpRowLinkUtils {
    /**
     * For each link (sbillid, sbillentryid, tbillid, tbillentryid, tseq) the target entry row is
     * left with one link row to the source entry, then the target bills are saved.
     */
    public static void batchFixRowLinkDB(String targetEntity, String targetEntry, String sourceEntity, String sourceEntry,
                                         List<Map<String, Object>> links) {
        // The source entry's table id is what tells this source's link rows apart from links to
        // other source tables.
        TableDefine sourceTable = ConvertMetaServiceHelper.loadTableDefine(sourceEntity, sourceEntry);
        Set<Object> targetBillIds = new HashSet<>(16);
        for (Map<String, Object> link : links) {
            targetBillIds.add(link.get("tbillid"));
        }
        // Only the ids of the bills and their entry rows are loaded, which is all the matching
        // below reads.
        DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetEntity, "id," + targetEntry + ".id",
            new QFilter("id", "in", targetBillIds).toArray());
        String linkKey = targetEntry + "_lk";
        for (Map<String, Object> link : links) {
            for (DynamicObject targetBill : targetBills) {
                if (!String.valueOf(link.get("tbillid")).equals(targetBill.getString("id"))) {
                    continue;
                }
                for (DynamicObject row : targetBill.getDynamicObjectCollection(targetEntry)) {
                    if (!String.valueOf(link.get("tbillentryid")).equals(row.getString("id"))) {
                        continue;
                    }
                    DynamicObjectCollection linkRows = row.getDynamicObjectCollection(linkKey);
                    List<DynamicObject> oldLinks = new ArrayList<>();
                    for (DynamicObject linkRow : linkRows) {
                        // Link rows from other source tables stay; only those whose stableid
                        // equals this source table's id are dropped.
                        if (sourceTable.getTableId().equals(linkRow.getLong(linkKey + "_stableid"))) {
                            oldLinks.add(linkRow);
                        }
                    }
                    // Old links are gathered first and removed afterwards, so the loop never edits
                    // the collection it walks. The removal runs per link, so when two links name
                    // the same target row the later one replaces the earlier.
                    linkRows.removeAll(oldLinks);
                    DynamicObject linkRow = linkRows.addNew();
                    linkRow.set(linkKey + "_stableid", sourceTable.getTableId());
                    linkRow.set(linkKey + "_sbillid", link.get("sbillid"));
                    linkRow.set(linkKey + "_sid", link.get("sbillentryid"));
                }
            }
        }
        SaveServiceHelper.save(targetBills);
    }
}

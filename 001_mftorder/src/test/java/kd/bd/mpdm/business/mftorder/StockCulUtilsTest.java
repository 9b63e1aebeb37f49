/*
 * Tests StockCulUtils on the split of one order entry into new entries: old entry 21 with qty 40
 * becomes a production entry 31 and an outsourcing entry 32 of qty 30 each. generateStockByOrder
 * builds stock lists for the new entries and rescales the old one. splitLog writes a split log
 * with per-entry book dates. The look-up helpers find stock lists by order entry and build the
 * select string. seed clears DataStore and fills the four maps and the set that every call takes.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.mftorder.TestData.find;
import static kd.bd.mpdm.business.mftorder.TestData.load;
import static kd.bd.mpdm.business.mftorder.TestData.obj;
import static kd.bd.mpdm.business.mftorder.TestData.rows;
import static kd.bd.mpdm.business.mftorder.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

class StockCulUtilsTest {
    /**
     * One day in milliseconds, used to place book dates in the future.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private DynamicObject org;
    private DynamicObject oldOrder;
    private DynamicObject pomOrder;
    private DynamicObject omOrder;
    private DynamicObject oldStock;
    /**
     * The old order entries to split; only entry 21 here.
     */
    private final Set<Object> oldEntries = new HashSet<>(Collections.singleton(21L));
    private final Map<Object, List<DynamicObject>> newEntries = new HashMap<>();
    private final Map<Object, DynamicObject> newOrders = new HashMap<>();
    private final Map<Object, DynamicObject> oldOrders = new HashMap<>();

    @BeforeEach
    void seed() {
        DataStore.clear();
        org = save(obj("bos_org", "name", "Plant"));
        DynamicObject omType = save(obj("mpdm_transactproduce", "number", "OM"));
        // Old entry 21 has qty 40, status "C" and task status "B"; the task status decides below
        // whether book dates are written at all.
        oldOrder = save(rows(obj("pom_mftorder", "billno", "MO-OLD", "org", org, "billstatus", "C"), "treeentryentity",
            obj("treeentryentity", "id", 21L, "qty", 40, "baseqty", 40, "auxptyqty", 0, "taskstatus", "B", "material", org)));
        pomOrder = save(rows(obj("pom_mftorder", "billno", "MO-NEW", "org", org), "treeentryentity",
            obj("treeentryentity", "id", 31L, "qty", 30, "baseqty", 30, "auxptyqty", 0)));
        omOrder = save(rows(obj("om_mftorder", "billno", "OM-NEW", "org", org, "transactiontype", omType), "treeentryentity",
            obj("treeentryentity", "id", 32L, "qty", 30, "baseqty", 30, "auxptyqty", 0)));
        save(obj("pom_mftorder_f7", "id", 31L));
        save(obj("om_mftorder_f7", "id", 32L));
        // The old stock has one entry with ratio 2/1, useratio 100, a unit of precision 2 and 10
        // already fed.
        oldStock = save(rows(obj("pom_mftstock", "billno", "ST-OLD", "org", org, "orderentryid", obj("pom_mftorder_f7", "id", 21L)),
            "stockentry", obj("stockentry", "qtytype", "A", "useratio", 100, "qtynumerator", 2, "qtydenominator", 1,
                "materialunitid", obj("bd_measureunits", "precision", 2), "feedingqty", 10)));
        // Old entry 21 maps to its new entries, and the new and old order maps are keyed by entry
        // id so each entry finds its order.
        newEntries.put(21L, Arrays.asList(pomOrder.getDynamicObjectCollection("treeentryentity").get(0),
            omOrder.getDynamicObjectCollection("treeentryentity").get(0)));
        newOrders.put(31L, pomOrder);
        newOrders.put(32L, omOrder);
        oldOrders.put(21L, oldOrder);
    }

    /**
     * The single record of the entity whose orderentryid matches; the test fails if there are none
     * or several.
     */
    private static DynamicObject onlyStock(String entity, long orderEntryId) {
        DynamicObject[] stocks = find(entity, "orderentryid", orderEntryId);
        assertEquals(1, stocks.length);
        return stocks[0];
    }

    @Test
    void generateStockByOrderSplitsTheComponentStock() {
        // Each new entry gets a stock list of the entity that matches its order's family:
        // pom_mftstock for pom_mftorder and om_mftstock for om_mftorder.
        StockCulUtils.generateStockByOrder(oldEntries, newEntries, newOrders, oldOrders, null);

        DynamicObject pomStock = onlyStock("pom_mftstock", 31L);
        assertEquals("A", pomStock.getString("billstatus"));
        assertEquals(pomOrder.getPkValue().toString(), pomStock.getString("orderid"));
        assertEquals("mo_31", pomStock.getString("billno"));
        DynamicObject entry = pomStock.getDynamicObjectCollection("stockentry").get(0);
        // The new list starts saved with status "A" and billno "mo_" plus the entry id. Its
        // quantities are recomputed from the new qty: 30 × 2/1 = 60.00 at precision 2.
        assertEquals(new BigDecimal("60.00"), entry.getBigDecimal("standqty"));
        assertEquals(new BigDecimal("60.00"), entry.getBigDecimal("demandqty"));
        // Issued and fed amounts aren't copied to the split list; they start at zero.
        assertEquals(0, entry.getBigDecimal("feedingqty").signum());
        assertEquals(0, entry.getBigDecimal("actissueqty").signum());
        DynamicObjectCollection links = entry.getDynamicObjectCollection("stockentry_lk");
        assertEquals(1, links.size());
        assertEquals(31L, links.get(0).getLong("stockentry_lk_sid"));
        assertEquals(pomOrder.getLong("id"), links.get(0).getLong("stockentry_lk_sbillid"));
        // Each new stock entry links back to the new order entry and its order through the order's
        // table id.
        assertEquals(TableDefine.of("pom_mftorder", "pom_mftorder").getTableId(), (Long) links.get(0).getLong("stockentry_lk_stableid"));

        DynamicObject omStock = onlyStock("om_mftstock", 32L);
        assertEquals(omOrder.getPkValue().toString(), omStock.getString("orderid"));
        // The outsourcing list takes its transaction type from the om order.
        assertEquals("OM", omStock.getString("transactiontypeid.number"));
        assertEquals(new BigDecimal("60.00"), omStock.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("standqty"));

        DynamicObject updatedOld = load("pom_mftstock", oldStock.getPkValue()).getDynamicObjectCollection("stockentry").get(0);
        // The old entry is rescaled to its qty of 40 (40 × 2 = 80.00) and keeps the 10 already
        // issued.
        assertEquals(new BigDecimal("80.00"), updatedOld.getBigDecimal("standqty"));
        assertEquals(new BigDecimal("10"), updatedOld.getBigDecimal("actissueqty"));
    }

    /**
     * With no entries on the old stock, the new list links to the order through its header link
     * rows, since there are no entry rows to link.
     */
    @Test
    void generateStockByOrderHeaderLinkAndFailedSave() {
        oldStock.getDynamicObjectCollection("stockentry").clear();
        save(oldStock);
        newEntries.put(21L, Collections.singletonList(pomOrder.getDynamicObjectCollection("treeentryentity").get(0)));
        StockCulUtils.generateStockByOrder(oldEntries, newEntries, newOrders, oldOrders, null);
        DynamicObject pomStock = onlyStock("pom_mftstock", 31L);
        assertTrue(pomStock.getDynamicObjectCollection("stockentry").isEmpty());
        assertEquals(31L, pomStock.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sid"));
        // Only the pom entry is in this split, so no om stock list is created.
        assertEquals(0, find("om_mftstock", "billstatus", "A").length);

        // A second run builds billno mo_31 again; the failed save is reported as a KDBizException
        // whose message starts with a fixed text followed by the save error.
        KDBizException error = assertThrows(KDBizException.class,
            () -> StockCulUtils.generateStockByOrder(oldEntries, newEntries, newOrders, oldOrders, null));
        assertTrue(error.getMessage().startsWith("操作失败,保存组件清单异常：pom_mftstock: the number mo_31 already exists."), error.getMessage());
    }

    /**
     * The split log records quantities before and after the split, the user and per-entry lines.
     * Each line's begin book date is the latest of the org book dates, and none is written when
     * the old entry's task status is "A".
     */
    @Test
    void splitLogRecordsTheSplitQuantitiesAndBookDates() {
        save(obj("bos_user", "id", 9L, "name", "Planner"));
        RequestContext.get().setCurrUserId(9L);
        // The production org's book date is 10 days ahead; entry 31's inventory org is 20 days
        // ahead, so the later one wins for that line.
        org.set("bookdate", new Date(System.currentTimeMillis() + 10 * DAY));
        save(org);
        Date invBookDate = new Date(System.currentTimeMillis() + 20 * DAY);
        pomOrder.getDynamicObjectCollection("treeentryentity").get(0).set("inventoryorg", save(obj("bos_org", "bookdate", invBookDate)));
        save(pomOrder);
        // The om order moves to an org 5 days ahead; entry 32 has no inventory org, so that org
        // alone sets its line's date.
        Date omBookDate = new Date(System.currentTimeMillis() + 5 * DAY);
        DynamicObject omOrg = save(obj("bos_org", "bookdate", omBookDate));
        omOrder.set("org", omOrg);
        save(omOrder);
        // A split reason is given only for entry 31, so only the first line carries one.
        DynamicObject reason = obj("pom_splitreason", "id", 5L);
        Map<Object, Map<String, Object>> splitMap = new HashMap<>();
        splitMap.put(31L, Collections.singletonMap("splitreason", reason));

        StockCulUtils.splitLog(oldEntries, newEntries, newOrders, oldOrders, splitMap);

        DynamicObject log = onlyStock("pom_mftorder_splitlog", 21L);
        // The quantity before the split is 100, which is 40 + 30 + 30, the old qty plus both new
        // entries; after the split it is the old entry's 40.
        assertEquals(new BigDecimal("100"), log.getBigDecimal("befsplitqty"));
        assertEquals(new BigDecimal("40"), log.getBigDecimal("aftsplitqty"));
        assertEquals(new BigDecimal("100"), log.getBigDecimal("befsplitbaseqty"));
        assertEquals("MO-OLD", log.getString("orderno"));
        assertEquals("C", log.getString("orderstatus"));
        assertEquals("Planner", log.getString("creator.name"));
        DynamicObjectCollection lines = log.getDynamicObjectCollection("billentry");
        assertEquals(2, lines.size());
        assertEquals("MO-NEW", lines.get(0).getString("torderno"));
        assertEquals(31L, lines.get(0).getLong("torderentryid"));
        assertEquals(5L, lines.get(0).getLong("splitreason"));
        assertEquals(32L, lines.get(1).getLong("tomorderentryid"));
        // The outsourcing line fills tomorderentryid and leaves torderentryid empty, while the
        // production line does the opposite.
        assertNull(lines.get(1).get("torderentryid"));
        assertNull(lines.get(1).get("splitreason"));
        assertEquals(invBookDate, lines.get(0).getDate("beginbookdate"));
        assertEquals(omBookDate, lines.get(1).getDate("beginbookdate"));

        // With the om org's book date moved to the epoch, the later date is the log's own creation
        // time, so the om line shows createtime.
        omOrg.set("bookdate", new Date(0));
        save(omOrg);
        DataStore.remove("pom_mftorder_splitlog", null);
        StockCulUtils.splitLog(oldEntries, newEntries, newOrders, oldOrders, null);
        DynamicObject later = onlyStock("pom_mftorder_splitlog", 21L);
        assertEquals(later.getDate("createtime"), later.getDynamicObjectCollection("billentry").get(1).getDate("beginbookdate"));

        // Task status "A" on the old entry stops begin book dates from being written. The change
        // is made in memory only, on the order object passed in.
        oldOrder.getDynamicObjectCollection("treeentryentity").get(0).set("taskstatus", "A");
        DataStore.remove("pom_mftorder_splitlog", null);
        StockCulUtils.splitLog(oldEntries, newEntries, newOrders, oldOrders, null);
        assertNull(onlyStock("pom_mftorder_splitlog", 21L).getDynamicObjectCollection("billentry").get(0).get("beginbookdate"));
    }

    @Test
    void stockLookUps() {
        // Only order entry 21 has a stock list, so 99 finds nothing and one bill comes back.
        DynamicObject[] stocks = StockCulUtils.queryStocks(new HashSet<>(Arrays.asList(21L, 99L)));
        assertEquals(1, stocks.length);
        // matchStockBill passes over a null slot and a stock list with no order entry, and returns
        // null when no list matches.
        DynamicObject[] withGaps = {null, obj("pom_mftstock"), stocks[0]};
        assertSame(stocks[0], StockCulUtils.matchStockBill(withGaps, 21L));
        assertNull(StockCulUtils.matchStockBill(withGaps, 99L));

        // The select string starts with the id and the stockentry link fields, then the header
        // fields, and ends with stockentry fields, last of all ismainreplace. It is the same for
        // the production and outsourcing stock lists.
        String select = StockCulUtils.selectStockProperties("pom_mftstock");
        assertTrue(select.startsWith("id,stockentry_lk,stockentry_lk_stableid,stockentry_lk_sbillid,stockentry_lk_sid,billno,productid,org,"), select);
        assertTrue(select.contains(",orderentryid,") && select.contains(",transactiontypeid,stockentry.id,") && select.endsWith(",stockentry.ismainreplace"), select);
        assertEquals(StockCulUtils.selectStockProperties("pom_mftstock"), StockCulUtils.selectStockProperties("om_mftstock"));
    }
}

/*
 * Tests OutUpdateStockService.updateStock and deleteStock on feed and requisition bills, using
 * records that seed stores in DataStore and clears before each test. Each test builds a feed bill
 * with feedRow and feedBill and runs the service on the bill ids. It then reloads the stock list,
 * the feed rows and the change logs to check the result. Some tests also capture the service's log
 * with logOf to check the calls it makes and the SQL it runs. changeLogTextsNameTheValues checks
 * the static text helpers without stored data.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.mftorder.TestData.count;
import static kd.bd.mpdm.business.mftorder.TestData.find;
import static kd.bd.mpdm.business.mftorder.TestData.load;
import static kd.bd.mpdm.business.mftorder.TestData.logOf;
import static kd.bd.mpdm.business.mftorder.TestData.obj;
import static kd.bd.mpdm.business.mftorder.TestData.rows;
import static kd.bd.mpdm.business.mftorder.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.DataStore;

class OutUpdateStockServiceTest {
    /**
     * Entity of the production feed bill; most tests pass it both as the bill's entity and as the
     * entity argument of the service.
     */
    private static final String FEED = "im_mdc_mftfeedorder";
    private DynamicObject org;
    private DynamicObject order;
    private DynamicObject stock;
    private DynamicObject material;

    @BeforeEach
    void seed() {
        DataStore.clear();
        org = save(obj("bos_org", "name", "Plant"));
        // Two transaction types: order MO-1 uses the one that allows stock updates and MO-2 the
        // one that doesn't, so a row can be refused by its order's type alone.
        DynamicObject updating = save(obj("mpdm_transactproduce", "isoffrequpdatestock", true, "isprocedure", true));
        DynamicObject notUpdating = save(obj("mpdm_transactproduce", "isoffrequpdatestock", false));
        // Order entry 11 has baseqty 100, which becomes the denominator of an added stock entry's
        // quantity ratio.
        order = save(rows(obj("pom_mftorder", "billno", "MO-1", "transactiontype", updating), "treeentryentity",
            obj("treeentryentity", "id", 11L, "baseqty", 100, "planbegintime", new Date(0))));
        save(rows(obj("pom_mftorder", "billno", "MO-2", "transactiontype", notUpdating), "treeentryentity",
            obj("treeentryentity", "id", 12L, "baseqty", 100)));
        // The stock list of order entry 11 starts with two entries: seq 1 with issuemode "A" and
        // seq 2 with issuemode "C". An added entry is therefore seq 3 at index 2.
        stock = save(rows(obj("pom_mftstock", "billno", "ST-1", "org", org, "orderentryid", obj("pom_mftorder_f7", "id", 11L),
            "transactiontypeid", updating), "stockentry", obj("stockentry", "seq", 1, "issuemode", "A"), obj("stockentry", "seq", 2, "issuemode", "C")));
        DynamicObject master = save(obj("bd_material", "name", "Steel"));
        // The material points at a master, and the master's mftinfo record carries the name
        // "Steel" that the added entry is expected to show.
        material = save(obj("bd_material", "masterid", master));
        save(obj("bd_materialmftinfo", "masterid", master, "createorg", org, "enable", "1", "status", "C", "name", "Steel"));
        // Routing of order entry 11 with operation "10" under parent "1"; a feed row with oprno
        // "10" and processseq "1" is expected to pick up its description "Cut" and work center
        // "WC".
        save(rows(obj("sfc_manftech", "mftentryseq", obj("pom_mftorder_f7", "id", 11L), "billstatus", "C"), "oprentryentity",
            obj("oprentryentity", "oprno", "10", "oprparent", "1", "oprdescription", "Cut", "oprworkcenter", "WC")));
    }

    /**
     * A feed row that adds 20 of the material to stock ST-1 of order entry 11, with a unit of
     * precision 2.
     */
    private DynamicObject feedRow(Object... extra) {
        DynamicObject row = obj("billentry", "isadd", true, "material", material, "baseqty", 20, "baseunit", obj("bd_measureunits", "precision", 2),
            "manubillid", order.getPkValue(), "manuentryid", 11L, "mainbillid", stock.getPkValue(), "mainbillnumber", "ST-1",
            "oprno", "10", "processseq", "1");
        // Extra arguments are name/value pairs that override or add fields. For example
        // feedRow("isadd", false) turns the row into a non-adding one.
        for (int i = 0; i < extra.length; i += 2) {
            row.set((String) extra[i], extra[i + 1]);
        }
        return row;
    }

    /**
     * A feed bill of the given entity holding the rows, with the plant as org and an epoch book
     * date.
     */
    private DynamicObject feedBill(String entity, DynamicObject... feedRows) {
        return save(rows(obj(entity, "billno", "FD", "bizorg", org, "org", org, "auditor", 7L, "bookdate", new Date(0)), "billentry", feedRows));
    }

    private static Set<Long> ids(DynamicObject... bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }

    /**
     * Reloads the stock list so assertions see what the service saved, not the seeded object.
     */
    private DynamicObjectCollection stockEntries() {
        return load("pom_mftstock", stock.getPkValue()).getDynamicObjectCollection("stockentry");
    }

    @Test
    void updateStockAddsAStockEntryForAnAddedFeedRow() {
        DynamicObject feed = feedBill(FEED, feedRow());
        String log = logOf(() -> new OutUpdateStockService().updateStock(ids(feed), FEED));

        // Index 2 follows the two seeded entries, and seq 3 continues their numbering.
        DynamicObject added = stockEntries().get(2);
        assertEquals(3, added.getInt("seq"));
        assertEquals("Steel", added.getString("materialid.name"));
        // The ratio is kept unreduced: numerator 20 is the feed quantity and denominator 100 the
        // order entry's baseqty. standqty and demandqty carry two decimals from the unit's
        // precision (20/100 × 100 = 20.00).
        assertEquals(new BigDecimal("20"), added.getBigDecimal("qtynumerator"));
        assertEquals(new BigDecimal("100"), added.getBigDecimal("qtydenominator"));
        assertEquals(new BigDecimal("20.00"), added.getBigDecimal("standqty"));
        assertEquals(new BigDecimal("20.00"), added.getBigDecimal("demandqty"));
        assertEquals(new BigDecimal("20"), added.getBigDecimal("actissueqty"));
        // The added quantity counts as already issued: actissueqty and wipqty are 20 and nothing
        // is left unissued.
        assertEquals(0, added.getBigDecimal("unissueqty").signum());
        assertEquals(new BigDecimal("20"), added.getBigDecimal("wipqty"));
        assertEquals("Cut", added.getString("operationdesc"));
        assertEquals("WC", added.getString("oprworkcenter"));

        // The feed row is pointed back at the new entry in four ways: main bill entry, seq, source
        // entry and source bill. Its result changes to "B".
        DynamicObject row = load(FEED, feed.getPkValue()).getDynamicObjectCollection("billentry").get(0);
        assertEquals(added.getLong("id"), row.getLong("mainbillentryid"));
        assertEquals(3, row.getInt("mainbillentryseq"));
        assertEquals("B", row.getString("updatestockresult"));
        assertEquals(added.getLong("id"), row.getLong("srcbillentryid"));
        assertEquals(stock.getLong("id"), row.getLong("srcbillid"));
        // The row's link row names the stock entry table and the new entry as its source.
        DynamicObject link = row.getDynamicObjectCollection("billentry_lk").get(0);
        assertEquals(TableDefine.of("pom_mftstock", "stockentry").getTableId(), (Long) link.getLong("billentry_lk_stableid"));
        assertEquals(added.getLong("id"), link.getLong("billentry_lk_sid"));

        // One change log per added entry. Its changeno is "mo_" followed by the feed row's id, and
        // its line lists the numerator and the label text of issue mode "A".
        DynamicObject[] changeLogs = find("pom_xmfstockchangelog", "stockentryid", added.getPkValue());
        assertEquals(1, changeLogs.length);
        DynamicObject line = changeLogs[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("20", line.getString("qtynumerator"));
        assertEquals("生产领料", line.getString("issuemode"));
        assertEquals("mo_" + row.getPkValue(), changeLogs[0].getString("changeno"));
        // The logged call is an audit of the material calculation with mode type "1" for a
        // production bill, carrying order entry 11 and its order.
        assertTrue(log.contains("auditCalMaterial") && log.contains("\"modetype\":\"1\"") && log.contains("\"operate\":\"audit\""), log);
        assertTrue(log.contains("\"orderentryids\":[11]") && log.contains("\"orderids\":[" + order.getPkValue() + "]"), log);
    }

    /**
     * The same flow on the outsourcing side: om_ orders, stock lists and change logs, and a feed
     * row that came from a requisition.
     */
    @Test
    void outsourcingFeedBillsUseTheOutsourcingBillsAndKeepRequestSources() {
        DynamicObject updating = save(obj("mpdm_transactproduce", "isoffrequpdatestock", true));
        DynamicObject omOrder = save(rows(obj("om_mftorder", "transactiontype", updating), "treeentryentity",
            obj("treeentryentity", "id", 13L, "baseqty", 100)));
        DynamicObject omStock = save(obj("om_mftstock", "billno", "OST-1", "org", org, "orderentryid", obj("om_mftorder_f7", "id", 13L),
            "transactiontypeid", updating));
        // operationno "20" in the row overrides oprno "10", and the source fields name a
        // requisition entry 77.
        DynamicObject feed = feedBill("im_mdc_omfeedbill", feedRow("manubillid", omOrder.getPkValue(), "manuentryid", 13L,
            "mainbillid", omStock.getPkValue(), "operationno", "20", "srcbillentity", "im_mdc_mftomreqapplybill", "srcbillentryid", 77L));

        String log = logOf(() -> new OutUpdateStockService().updateStock(ids(feed), "im_mdc_omfeedbill"));
        DynamicObject added = load("om_mftstock", omStock.getPkValue()).getDynamicObjectCollection("stockentry").get(0);
        assertEquals("20", added.getString("oprno"));
        assertEquals(1, find("om_xmfstockchangelog", "stockentryid", added.getPkValue()).length);
        DynamicObject row = load("im_mdc_omfeedbill", feed.getPkValue()).getDynamicObjectCollection("billentry").get(0);
        assertEquals(added.getLong("id"), row.getLong("mainbillentryid"));
        // Because the row has a requisition as its source, srcbillentryid keeps 77 instead of
        // being pointed at the new stock entry. The following delete also leaves it at 77.
        assertEquals(77L, row.getLong("srcbillentryid"));
        // Mode type "2" marks the outsourcing bill, against "1" for production.
        assertTrue(log.contains("\"modetype\":\"2\""), log);

        new OutUpdateStockService().deleteStock(ids(feed), "im_mdc_omfeedbill");
        row = load("im_mdc_omfeedbill", feed.getPkValue()).getDynamicObjectCollection("billentry").get(0);
        assertTrue(load("om_mftstock", omStock.getPkValue()).getDynamicObjectCollection("stockentry").isEmpty());
        assertEquals(0L, row.getLong("mainbillentryid"));
        assertEquals(77L, row.getLong("srcbillentryid"));
    }

    /**
     * Every row and bill here should be skipped, so the stock keeps its two entries and no change
     * log is written.
     */
    @Test
    void updateStockSkipsRowsThatMayNotUpdateTheStock() {
        // The four rows are refused for different reasons: not an add, result already "C", order
        // MO-2 whose type bars stock updates, and a stock entry already linked (id 5).
        DynamicObject feed = feedBill(FEED, feedRow("isadd", false), feedRow("updatestockresult", "C"),
            feedRow("manubillid", find("pom_mftorder", "billno", "MO-2")[0].getPkValue()), feedRow("mainbillentryid", 5L));
        // A bill with every row valid is still skipped once it is flagged as charged off; the flag
        // has to be saved before the call.
        DynamicObject chargedOff = feedBill(FEED, feedRow());
        chargedOff.set("ischargeoff", true);
        save(chargedOff);
        new OutUpdateStockService().updateStock(ids(feed, chargedOff), FEED);
        assertEquals(2, stockEntries().size());
        assertEquals(0, count("pom_xmfstockchangelog"));
    }

    /**
     * Non-adding rows with replacement "R" switch the named stock entry to issue mode "C".
     */
    @Test
    void replacementRowsStopIssuingTheirStockEntry() {
        long issued = stockEntries().get(0).getLong("id");
        long notIssued = stockEntries().get(1).getLong("id");
        // One row names entry seq 1 (issuemode "A"), the other entry seq 2, which is already "C".
        DynamicObject feed = feedBill(FEED, feedRow("isadd", false, "materialreplace", "R", "stockentryid", issued),
            feedRow("isadd", false, "materialreplace", "R", "stockentryid", notIssued));
        new OutUpdateStockService().updateStock(ids(feed), FEED);
        // Only the entry that changed gets a change log; its issue mode text reads from the label
        // of "A" to the label of "C". Entry seq 2 was already "C", so the total stays 1.
        assertEquals("C", stockEntries().get(0).getString("issuemode"));
        DynamicObject[] changeLogs = find("pom_xmfstockchangelog", "stockentryid", issued);
        assertEquals("生产领料->不领料", changeLogs[0].getDynamicObjectCollection("entryentity").get(0).getString("issuemode"));
        assertEquals(1, count("pom_xmfstockchangelog"));

        // Saves the seeded stock object again before the second part runs.
        save(stock);
        DynamicObject apply = feedBill("im_mdc_mftomreqapplybill", feedRow("materialreplace", "R", "stockentryid", issued));
        // A requisition row that is left as an add and names the issued entry is expected to add
        // no entry, yet it writes a second change log for that entry.
        new OutUpdateStockService().updateStock(ids(apply), "im_mdc_mftreqapplybill");
        assertEquals(2, stockEntries().size());
        assertEquals(2, find("pom_xmfstockchangelog", "stockentryid", issued).length);
    }

    /**
     * Delete undoes an update: it removes the added entry, its change log, the feed row's links
     * and the related tracker records. The last part shows an entry stays while another bill still
     * links to it.
     */
    @Test
    void deleteStockRemovesTheAddedEntryUnlessAnotherBillLinksToIt() {
        DynamicObject feed = feedBill(FEED, feedRow());
        new OutUpdateStockService().updateStock(ids(feed), FEED);
        long added = stockEntries().get(2).getLong("id");

        String log = logOf(() -> new OutUpdateStockService().deleteStock(ids(feed), FEED));
        assertEquals(2, stockEntries().size());
        assertEquals(0, find("pom_xmfstockchangelog", "stockentryid", added).length);
        // After the delete the feed row is back to its state before any update: no stock entry,
        // seq or source, result "A", and no link rows.
        DynamicObject row = load(FEED, feed.getPkValue()).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0L, row.getLong("mainbillentryid"));
        assertNull(row.get("mainbillentryseq"));
        assertEquals("A", row.getString("updatestockresult"));
        assertNull(row.get("srcbillentryid"));
        assertTrue(row.getDynamicObjectCollection("billentry_lk").isEmpty());
        // The logged SQL deletes rows from two tracking tables; the argument pair is the feed bill
        // id followed by the stock list id.
        String pair = "[" + feed.getPkValue() + ", " + stock.getPkValue() + "]";
        assertTrue(log.contains("delete from t_im_mreqoutbill_tc") && log.contains("delete from t_botp_billtracker") && log.contains(pair), log);
        assertTrue(log.contains("\"operate\":\"unaudit\""), log);

        // A second feed adds a new entry, and a separate bill copies that feed row's link rows, so
        // two bills now link to the entry.
        DynamicObject again = feedBill(FEED, feedRow());
        new OutUpdateStockService().updateStock(ids(again), FEED);
        DynamicObject other = load(FEED, again.getPkValue());
        DynamicObject otherBill = rows(obj(FEED), "billentry", obj("billentry"));
        otherBill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("billentry_lk")
            .addAll(other.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("billentry_lk"));
        save(otherBill);
        new OutUpdateStockService().deleteStock(ids(again), FEED);
        // The entry still linked from the other bill survives the delete, so the stock keeps all
        // three entries.
        assertEquals(3, stockEntries().size());
    }

    /**
     * Change log texts: a base data value shows its name, else its id; booleans and enum codes
     * show fixed labels; dates use a yyyy/MM/dd HH:mm pattern; and decimals are cut to the given
     * scale.
     */
    @Test
    void changeLogTextsNameTheValues() {
        DynamicObject master = obj("bd_material", "id", 1L, "name", "Steel");
        // A mftinfo record shows the name of its master material, and a record without a name,
        // like the location, falls back to its id.
        assertEquals("Steel", OutUpdateStockService.addNewEntryValue(obj("bd_materialmftinfo", "id", 2L, "masterid", master), "materialid", 4));
        assertEquals("Main", OutUpdateStockService.addNewEntryValue(obj("bd_warehouse", "id", 3L, "name", "Main"), "warehouseid", 4));
        assertEquals("4", OutUpdateStockService.addNewEntryValue(obj("bd_location", "id", 4L), "location", 4));
        assertEquals("是", OutUpdateStockService.addNewEntryValue(true, "iskeypart", 4));
        assertEquals("否", OutUpdateStockService.addNewEntryValue(false, "iskeypart", 4));
        assertTrue(OutUpdateStockService.addNewEntryValue(new Date(0), "demanddate", 4).matches("19\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals("供应商", OutUpdateStockService.addNewEntryValue("bd_supplier", "supplymode", 4));
        assertEquals("标准用量*（1+损耗率（%））", OutUpdateStockService.addNewEntryValue("B", "wastagerateformula", 4));
        assertEquals("不可超发", OutUpdateStockService.addNewEntryValue("B", "overissuecontrl", 4));
        assertEquals("直送", OutUpdateStockService.addNewEntryValue("B", "issuemode", 4));
        assertEquals("工作中心决定是否倒冲", OutUpdateStockService.addNewEntryValue("C", "isbackflush", 4));
        // With scale 4, 5.0000 loses its trailing zeros, giving "5", and 12.345678 rounds to
        // 12.3457. A null value shows a fixed text.
        assertEquals("5", OutUpdateStockService.addNewEntryValue(new BigDecimal("5.0000"), "scraprate", 4));
        assertEquals("12.3457", OutUpdateStockService.addNewEntryValue(new BigDecimal("12.345678"), "standqty", 4));
        assertEquals("1.25", OutUpdateStockService.addNewEntryValue(new BigDecimal("1.25"), "standqty", 4));
        assertEquals("无", OutUpdateStockService.addNewEntryValue(null, "standqty", 4));
        // getIssueMode joins the old mode's label, "->" and the label of the no-issue mode; null
        // leaves the left side empty.
        assertEquals("直送->不领料", new OutUpdateStockService().getIssueMode("B"));
        assertEquals("->不领料", new OutUpdateStockService().getIssueMode(null));
        assertEquals("生产领料->不领料", new OutUpdateStockService().getIssueMode("A"));
    }
}

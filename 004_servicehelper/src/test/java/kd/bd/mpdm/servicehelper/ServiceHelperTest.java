/*
 * Checks the service factory lookup and the quantity formulas of MPDMMftGenStocksUtils against the
 * platform classes on the class path, building records through obj and, for the used quantity,
 * saving an order first so the helper's load can find it. assertEquals on BigDecimal compares
 * scale as well as value, so each expected number is written with the exact scale the helper
 * rounds to.
 */
package kd.bd.mpdm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ServiceHelperTest {

    /**
     * Sets alternating name and value arguments on a new object of the entity; an odd count of
     * arguments throws on the missing last value.
     */
    private static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /**
     * The same instance on both calls shows the factory keeps one object per service name; an
     * unknown name throws with that name leading the message.
     */
    @Test
    void serviceFactoryGivesTheRegisteredSingletonOrNamesTheUnknownService() {
        Object first = ServiceFactory.getService("IMPDMOldMftGenStocksUtils");
        assertTrue(first instanceof MPDMMftGenStocksUtils);
        assertSame(first, ServiceFactory.getService("IMPDMOldMftGenStocksUtils"));

        RuntimeException error = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertEquals("INoSuchService对应的服务实现未找到", error.getMessage());
    }

    @Test
    void standardAndDemandQuantitiesFollowTheQuantityTypeAndWastageFormula() {
        DynamicObject unit = obj("bd_measureunits", "precision", 2);
        BigDecimal twenty = new BigDecimal("20");
        BigDecimal hundred = new BigDecimal("100");
        // Type A: 20 x 1 x 100 / 100 = 20, at the unit's 2 places 20.00; type B at 219 ignores the
        // order quantity: 20 x 2 / 100 = 0.40; at 220 no unit gives 4 places, so 1 / 3 = 0.3333.
        assertEquals(new BigDecimal("20.00"), MPDMMftGenStocksUtils.calculateStandQty(unit, "A", BigDecimal.ONE, hundred, twenty, hundred));
        assertEquals(new BigDecimal("0.40"), MPDMMftGenStocksUtils.calculateStandQty(unit, "B", new BigDecimal("2"), hundred, twenty, hundred));
        assertEquals(new BigDecimal("0.3333"), MPDMMftGenStocksUtils.calculateStandQty(null, "B", BigDecimal.ONE, hundred, BigDecimal.ONE, new BigDecimal("3")));

        BigDecimal standqty = new BigDecimal("90");
        BigDecimal rate = new BigDecimal("10");
        assertEquals(new BigDecimal("90.00"), MPDMMftGenStocksUtils.calculateDemadQty(2, false, standqty, rate, BigDecimal.ONE, "A"));
        // Formula A: 90 x 100 / (100 - 10) = 100, plus fixed scrap 1 = 101.00; formula B at 226:
        // 90 x 110 / 100 = 99, plus 1 = 100.00; without loss at 224 the standard quantity only
        // gets its scale.
        assertEquals(new BigDecimal("101.00"), MPDMMftGenStocksUtils.calculateDemadQty(2, true, standqty, rate, BigDecimal.ONE, "A"));
        assertEquals(new BigDecimal("100.00"), MPDMMftGenStocksUtils.calculateDemadQty(2, true, standqty, rate, BigDecimal.ONE, "B"));
        // 10 x 100 / 90 is first held at 1 + 10 places and only then rounded to 1 place, giving
        // 11.1.
        assertEquals(new BigDecimal("11.1"), MPDMMftGenStocksUtils.calculateDemadQty(1, true, BigDecimal.TEN, rate, BigDecimal.ZERO, "A"));
    }

    @Test
    void executionQuantitiesNeverGoBelowZero() {
        DynamicObject entry = obj("stockentry", "feedingqty", new BigDecimal("30"), "rejectedqty", new BigDecimal("5"),
            "demandqty", new BigDecimal("20"), "extraratioqty", new BigDecimal("40"), "useqty", new BigDecimal("10"),
            "scrapqty", new BigDecimal("2"));
        // 30 fed less 5 returned is 25, which is then stored as the issued quantity the other
        // helpers read.
        assertEquals(new BigDecimal("25"), MPDMMftGenStocksUtils.aculActissueQty(entry));
        entry.set("actissueqty", new BigDecimal("25"));
        // Demand 20 less issued 25 is -5, clamped to zero; sendable is 40 - 25 = 15 and in process
        // 25 - 10 - 2 = 13.
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculUnSendQty(entry));
        assertEquals(new BigDecimal("15"), MPDMMftGenStocksUtils.aculCanSendQty(entry));
        assertEquals(new BigDecimal("13"), MPDMMftGenStocksUtils.aculWIPQty(entry));
        entry.set("actissueqty", new BigDecimal("50"));
        // Issuing 50 against a limit of 40 clamps sendable to zero; with 1 issued, unissued is 20
        // - 1 = 19 and in process 1 - 10 - 2 = -11, clamped to zero.
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculCanSendQty(entry));
        entry.set("actissueqty", BigDecimal.ONE);
        assertEquals(new BigDecimal("19"), MPDMMftGenStocksUtils.aculUnSendQty(entry));
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculWIPQty(entry));
    }

    @Test
    void usedQuantityFollowsTheCompletedShareOfTheOrderEntry() {
        DynamicObject order = obj("pom_mftorder");
        order.getDynamicObjectCollection("treeentryentity").add(obj("treeentryentity", "id", 501L,
            "baseqty", new BigDecimal("100"), "completebaseqty", new BigDecimal("25")));
        order.getDynamicObjectCollection("treeentryentity").add(obj("treeentryentity", "id", 502L, "baseqty", new BigDecimal("100")));
        // Saved so that aculUseQty's load by order entry id finds this order.
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject entry = obj("stockentry", "standqty", new BigDecimal("40"), "materialunitid", obj("unit", "precision", 1));
        // Entry 501: 25 completed x standard 40 / base 100 = 10, at the unit's 1 place 10.0.
        assertEquals(new BigDecimal("10.0"), MPDMMftGenStocksUtils.aculUseQty(entry, 501L, null, "pom_mftorder"));
        // Entry 502 has no completed quantity, so no entry qualifies and zero comes back.
        assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.aculUseQty(entry, 502L, null, "pom_mftorder"));
    }
}

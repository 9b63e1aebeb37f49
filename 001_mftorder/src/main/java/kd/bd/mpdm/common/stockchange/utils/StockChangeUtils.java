package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OutUpdateStockService;

/**
 * 组件清单变更工具
 */
public class StockChangeUtils {
    /** Bill group 1, the manufacturing bills: kind 1 order, 2 routing, 3 stock list, 4 stock change log. */
    private static final String[] POM_BILLS = {"pom_mftorder", "sfc_manftech", "pom_mftstock", "pom_xmfstockchangelog"};
    private static final String[] OM_BILLS = {"om_mftorder", "om_mfttechnics", "om_mftstock", "om_xmfstockchangelog"};
    private static final String STOCK_ENTRY_PREFIX = "stockentry.";

    /**
     * The entity of a bill kind in the family (production or outsourcing, "om_") of the given
     * entity; an unknown group or kind gives the entity itself.
     */
    public static String getEntityName(int billGroup, int billKind, String entityNumber) {
        String[] bills = entityNumber != null && entityNumber.startsWith("om_") ? OM_BILLS : POM_BILLS;
        return billGroup == 1 && billKind >= 1 && billKind <= bills.length ? bills[billKind - 1] : entityNumber;
    }

    /**
     * The header fields of a stock list: those the write-back reads, and the order fields the split
     * sets.
     */
    public static Set<String> getAllStockFields(String stockEntity) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : stockSelectProperties()) {
            if (!field.startsWith(STOCK_ENTRY_PREFIX)) {
                fields.add(field);
            }
        }
        fields.addAll(Arrays.asList("orderid", "orderentryid", "billstatus", "transactiontypeid"));
        return fields;
    }

    /**
     * The entry fields of a stock list, without the "stockentry." prefix.
     */
    public static Set<String> getAllStockEentryFields(String stockEntity) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : stockSelectProperties()) {
            if (field.startsWith(STOCK_ENTRY_PREFIX)) {
                fields.add(field.substring(STOCK_ENTRY_PREFIX.length()));
            }
        }
        return fields;
    }

    private static String[] stockSelectProperties() {
        return new OutUpdateStockService().getStockSelectProperties().split(",");
    }
}

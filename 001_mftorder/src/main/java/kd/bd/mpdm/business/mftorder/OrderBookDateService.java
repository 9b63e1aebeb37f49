package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单排期: the book dates of orgs. An org's book date is the bookdate field of its bos_org
 * record; an order's production org is its org, an entry's inventory org its inventoryorg.
 */
public class OrderBookDateService {
    /**
     * {"productOrgAndBookDateMap": production org id -> book date, "maxInvOrgAndBookDateMap":
     * inventory org id -> book date} for the orgs of the given entries.
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] orders) {
        Set<Long> productOrgIds = new HashSet<>(16);
        Set<Long> invOrgIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (entryIds.contains(entry.getLong("id"))) {
                    productOrgIds.add(order.getLong("org"));
                    invOrgIds.add(entry.getLong("inventoryorg"));
                }
            }
        }
        Map<String, Map<Long, Date>> orgDates = new HashMap<>(4);
        orgDates.put("productOrgAndBookDateMap", queryBookDates(productOrgIds));
        orgDates.put("maxInvOrgAndBookDateMap", queryBookDates(invOrgIds));
        return orgDates;
    }

    /**
     * The latest of the compare date and the book dates of the order's production org and the
     * entry's inventory org. The last four arguments are not used by this rule.
     */
    public static Date queryBookDateWithCompare(DynamicObject order, DynamicObject entry, Map<Long, Date> productOrgDates,
                                                Map<Long, Date> invOrgDates, Date compareDate, Object reserved1,
                                                boolean reserved2, Object reserved3, boolean reserved4) {
        Date latest = compareDate;
        Date[] bookDates = {productOrgDates.get(order.getLong("org")), entry == null ? null : invOrgDates.get(entry.getLong("inventoryorg"))};
        for (Date bookDate : bookDates) {
            if (bookDate != null && (latest == null || bookDate.after(latest))) {
                latest = bookDate;
            }
        }
        return latest;
    }

    private static Map<Long, Date> queryBookDates(Set<Long> orgIds) {
        Map<Long, Date> bookDates = new HashMap<>(16);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,bookdate", new QFilter("id", "in", orgIds).toArray())) {
            if (org.getDate("bookdate") != null) {
                bookDates.put(org.getLong("id"), org.getDate("bookdate"));
            }
        }
        return bookDates;
    }
}

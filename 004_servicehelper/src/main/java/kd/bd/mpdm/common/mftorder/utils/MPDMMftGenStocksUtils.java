package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 组件清单数量计算. Registered in ServiceFactory under IMPDMOldMftGenStocksUtils, so it keeps a
 * public no-argument constructor.
 */
public class MPDMMftGenStocksUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public MPDMMftGenStocksUtils() {
    }

    /**
     * 单位精度; without a unit, 4 places.
     */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 4 : unit.getInt("precision");
    }

    /**
     * 标准用量: type A (variable) is orderQty x numerator / denominator x useratio, any other type
     * (fixed) numerator / denominator x useratio, rounded half up to the unit's precision.
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtytype, BigDecimal useratio, BigDecimal orderQty,
                                               BigDecimal numerator, BigDecimal denominator) {
        BigDecimal qty = numerator.multiply(useratio);
        if (StringUtils.equals("A", qtytype)) {
            qty = qty.multiply(orderQty);
        }
        return qty.divide(denominator, getPrecision(unit), RoundingMode.HALF_UP);
    }

    /**
     * 需求数量: without loss the standard quantity; with loss, formula A standqty / (1 - scraprate%)
     * + fixscrap and formula B standqty x (1 + scraprate%) + fixscrap; rounded half up.
     */
    public static BigDecimal calculateDemadQty(int precision, boolean isconsiderloss, BigDecimal standqty, BigDecimal scraprate,
                                               BigDecimal fixscrap, String formula) {
        BigDecimal qty = standqty;
        if (isconsiderloss && StringUtils.equals("A", formula)) {
            qty = standqty.multiply(HUNDRED).divide(HUNDRED.subtract(scraprate), precision + 10, RoundingMode.HALF_UP).add(fixscrap);
        } else if (isconsiderloss && StringUtils.equals("B", formula)) {
            qty = standqty.multiply(HUNDRED.add(scraprate)).divide(HUNDRED).add(fixscrap);
        }
        return qty.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 实际领料数量: fed less returned.
     */
    public static BigDecimal aculActissueQty(DynamicObject entry) {
        return entry.getBigDecimal("feedingqty").subtract(entry.getBigDecimal("rejectedqty"));
    }

    /**
     * 未领数量: demand less issued, not below zero.
     */
    public static BigDecimal aculUnSendQty(DynamicObject entry) {
        return entry.getBigDecimal("demandqty").subtract(entry.getBigDecimal("actissueqty")).max(BigDecimal.ZERO);
    }

    /**
     * 可发数量: over-issue limit less issued, not below zero.
     */
    public static BigDecimal aculCanSendQty(DynamicObject entry) {
        return entry.getBigDecimal("extraratioqty").subtract(entry.getBigDecimal("actissueqty")).max(BigDecimal.ZERO);
    }

    /**
     * 在制数量: issued less used and scrapped, not below zero.
     */
    public static BigDecimal aculWIPQty(DynamicObject entry) {
        return entry.getBigDecimal("actissueqty").subtract(entry.getBigDecimal("useqty"))
            .subtract(entry.getBigDecimal("scrapqty")).max(BigDecimal.ZERO);
    }

    /**
     * 已用量: the order entry's completed base quantity (completebaseqty) x the entry's standard
     * quantity / the order entry's base quantity; zero while nothing is completed.
     */
    public static BigDecimal aculUseQty(DynamicObject entry, Object orderEntryId, DynamicObject transactionType, String orderEntity) {
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "treeentryentity.baseqty,treeentryentity.completebaseqty",
            new QFilter("treeentryentity.id", "=", orderEntryId).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject orderEntry : order.getDynamicObjectCollection("treeentryentity")) {
                BigDecimal completed = orderEntry.getBigDecimal("completebaseqty");
                if (String.valueOf(orderEntryId).equals(orderEntry.getString("id")) && completed.signum() != 0) {
                    return completed.multiply(entry.getBigDecimal("standqty")).divide(orderEntry.getBigDecimal("baseqty"),
                        getPrecision(entry.getDynamicObject("materialunitid")), RoundingMode.HALF_UP);
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 编码规则取号; null when the entity has no code rule.
     */
    public static String getAutoNumber(DynamicObject bill, String orgId, String entityNumber) {
        return CodeRuleServiceHelper.getNumber(entityNumber, bill, orgId);
    }

    /**
     * Brings the stock bill in line with the order entry: with recalculate, each stock entry's
     * standard and demand quantities are worked out again for the order entry's base quantity, then
     * the limits and the issued, sendable, unissued and in-process quantities that follow from them.
     */
    public static void updateStock4ManuChangeBillChange(DynamicObject order, DynamicObject orderEntry, DynamicObject stock,
                                                        boolean recalculate, boolean newStock, List<DynamicObject> manftechInfos) {
        if (!recalculate) {
            return;
        }
        boolean isconsiderloss = order.getBoolean("transactiontype.isconsiderloss");
        BigDecimal orderQty = orderEntry.getBigDecimal("baseqty");
        for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
            DynamicObject unit = entry.getDynamicObject("materialunitid");
            BigDecimal useratio = entry.getBigDecimal("useratio").divide(HUNDRED, 4, RoundingMode.HALF_UP);
            BigDecimal standqty = calculateStandQty(unit, entry.getString("qtytype"), useratio, orderQty,
                entry.getBigDecimal("qtynumerator"), entry.getBigDecimal("qtydenominator"));
            entry.set("standqty", standqty);
            BigDecimal demandqty = calculateDemadQty(getPrecision(unit), isconsiderloss, standqty, entry.getBigDecimal("scraprate"),
                entry.getBigDecimal("fixscrap"), entry.getString("wastagerateformula"));
            entry.set("demandqty", demandqty);
            entry.set("extraratioqty", demandqty.multiply(BigDecimal.ONE.add(entry.getBigDecimal("issinhighlimit").divide(HUNDRED, 4, RoundingMode.HALF_UP))));
            entry.set("lackraitioqty", demandqty.multiply(BigDecimal.ONE.subtract(entry.getBigDecimal("issinlowlimit").divide(HUNDRED, 4, RoundingMode.HALF_UP))));
            entry.set("actissueqty", aculActissueQty(entry));
            entry.set("cansendqty", aculCanSendQty(entry));
            entry.set("unissueqty", aculUnSendQty(entry));
            entry.set("wipqty", aculWIPQty(entry));
        }
    }

    /**
     * 转换失败信息: the conversion's error messages, one a line.
     */
    public static String getErrByRes(ConvertOperationResult convertResult) {
        return OrderOpUtils.getErrDetail(convertResult);
    }
}

/*
 * Splits material-issue component lists (stock bills) to follow split manufacturing order entries,
 * and writes split logs. generateStockByOrder sorts the new entries by the entity type of their
 * order, pom_mftorder or om_mftorder. It loads the pom_mftstock bills of the old entries and, for
 * each group that has matches, pushes those bills through a conversion rule. executeStockSplit
 * then clones one bill per new entry, relinks it to the new order, saves it, and writes back the
 * old bills. splitLog records one pom_mftorder_splitlog per old entry with one row per new entry,
 * using book dates gathered by queryBookDate.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * All members are static and keep no state between calls, so each call loads the data it needs
 * from the service helpers.
 */
public class StockCulUtils {

    /**
     * The maps are keyed differently. newOrderEntryMap and oldOrderMap take the old entry id;
     * newOrderMap takes the new entry's primary key and gives its order. Every old entry that has
     * a stock bill must have a list in newOrderEntryMap, because that list is iterated without a
     * null check.
     */
    public static void generateStockByOrder(Set<Object> oldOrderEntrySet,Map<Object, List<DynamicObject>> newOrderEntryMap,
                                            Map<Object, DynamicObject> newOrderMap,Map<Object, DynamicObject> oldOrderMap,List<DynamicObject> manftechInfos){
        String stockName="pom_mftstock";
        String omStockName="om_mftstock";
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);
        // An entry whose order is neither pom_mftorder nor om_mftorder joins neither set, so it
        // gets no new stock bill.
        for (Map.Entry<Object, DynamicObject> newEntryAndOrder : newOrderMap.entrySet()){
            String entityNo = newEntryAndOrder.getValue().getDataEntityType().getName();
            if ("pom_mftorder".equals(entityNo)){
                pomOrderEntrySetIds.add(newEntryAndOrder.getKey());
            }else if ("om_mftorder".equals(entityNo)){
                omOrderEntrySetIds.add(newEntryAndOrder.getKey());
            }
        }


        // Old bills are always read from pom_mftstock, even for the om group, so pom bills are the
        // push source in both branches.
        Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, stockName);
        //重新拆单的单据所存在的领料工单
        Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
        // 重新拆单的单据所存在的委外单
        Map<Long, DynamicObject> omStockMap = new HashMap<>(16);
        // Marks whether an old entry has at least one new entry of each kind. An old entry with
        // both pom and om children lands in both maps. Only the emptiness of these maps is used
        // afterwards.
        for (Map.Entry<Long, DynamicObject> entryAndStock : stockMap.entrySet()) {
            Long oldOrderEntryId=entryAndStock.getKey();
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(oldOrderEntryId);
            for (DynamicObject newOrderEntry : newOrderEntrys){
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue()))
                {
                    pomStockMap.put(oldOrderEntryId,entryAndStock.getValue());
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())){
                    omStockMap.put(oldOrderEntryId,entryAndStock.getValue());
                }
            }

        }
        // The whole stockMap is pushed and walked. executeStockSplit keeps only new entries found
        // in the passed id set, so entries of the other type get no bill in this pass.
        if (!pomStockMap.isEmpty()) {
            Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName);
            executeStockSplit(stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, pomOrderEntrySetIds, botpPomStockMap);
        }

        if (!omStockMap.isEmpty()) {
            Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName);
            executeStockSplit(omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);

        }
    }

    /**
     * Builds the new bills in saveStock and the refreshed old bills in updateStock. All new bills
     * are saved in one operation before any old bill is updated.
     */
    private static void executeStockSplit(String stockName,Map<Object, List<DynamicObject>> newOrderEntryMap,
                                          Map<Object, DynamicObject> newOrderMap,Map<Object, DynamicObject> oldOrderMap,
                                          List<DynamicObject> manftechInfos,Map<Long, DynamicObject> stockMap,Set<Object> orderEntrySetIds,
                                          Map<Long, DynamicObject> botpStockMap){
        List<DynamicObject> saveStock = new ArrayList<>(16);
        List<DynamicObject> updateStock = new ArrayList<>(16);
        Map<Object, DynamicObject> loadf7Map = new HashMap<>(16);
        // The f7 rows are loaded once for all new entry ids and later become the orderentryid of
        // each new bill. For any other stockName the map stays empty, and orderentryid is set to
        // null.
        if ("pom_mftstock".equals(stockName)){
            DynamicObject[] loads = BusinessDataServiceHelper.load("pom_mftorder_f7", "entryseq,srcsplitbillseq",
                    new QFilter[]{new QFilter("id", "in", orderEntrySetIds)});
            for (DynamicObject load : loads) {
                loadf7Map.put(load.getPkValue(), load);
            }
        }else if ("om_mftstock".equals(stockName)){
            DynamicObject[] loads = BusinessDataServiceHelper.load("om_mftorder_f7", "entryseq,srcsplitbillseq,supplier",
                    new QFilter[]{new QFilter("id", "in", orderEntrySetIds)});
            for (DynamicObject load : loads) {
                loadf7Map.put(load.getPkValue(), load);
            }
        }
        for (Map.Entry<Long, DynamicObject> entryAndStock : stockMap.entrySet()) {
            Object oldOrderEntry=entryAndStock.getKey();
            List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(oldOrderEntry);
            DynamicObject oldStock=stockMap.get(oldOrderEntry);
            if (oldStock==null) {
                continue;
            }
            // oldOrderMap is keyed by the old entry id, so this gives the order that holds that
            // entry.
            DynamicObject oldOrder = oldOrderMap.get(oldOrderEntry);
            DynamicObjectCollection oldEntrys = oldOrder.getDynamicObjectCollection("treeentryentity");
            // The old bill is refreshed from its own entry and queued for update once for each
            // matching entry row.
            for (DynamicObject oldEntry : oldEntrys){
                if (oldEntry.getPkValue().equals(oldOrderEntry)){
                    MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(oldOrder, oldEntry, oldStock, true, false, manftechInfos);
                    updateStock.add(oldStock);
                }
            }
            for (DynamicObject newOrderEntry : newOrderEntryList) {
                if (orderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    // The pushed bill is keyed by the old bill's id and serves as a template. It
                    // is cloned so that several new entries of the same old entry do not share one
                    // object.
                    DynamicObject orderStockBotp = botpStockMap.get(oldStock.getPkValue());
                    DynamicObject orderStock = (DynamicObject)OrmUtils.clone(orderStockBotp, false, true);
                    orderStock.set("billstatus", "A");
                    Object orderEntryid = newOrderEntry.getPkValue();
                    DynamicObject newOrder = newOrderMap.get(orderEntryid);
                    orderStock.set("orderid", newOrder.getPkValue().toString());
                    // If no auto number comes back, the bill number falls back to a prefix plus
                    // the entry id, e.g. entry id 123 gives "mo_123".
                    String number = MPDMMftGenStocksUtils.getAutoNumber(orderStock, orderStock.getDynamicObject("org").getPkValue().toString(), stockName);
                    if(number == null)
                        number = "mo_" + orderEntryid;
                    orderStock.set("billno", number);
                    DynamicObjectCollection stockEntrys = orderStock.getDynamicObjectCollection("stockentry");
                    DynamicObjectCollection oldStockEntrys = oldStock.getDynamicObjectCollection("stockentry");
                    // When the old bill had no component rows but the converted copy does, the
                    // rows are dropped, so the new bill mirrors the empty old bill.
                    if (CollectionUtils.isEmpty(oldStockEntrys) && CollectionUtils.isNotEmpty(stockEntrys)){
                        stockEntrys.clear();
                        orderStock.set("stockentry",stockEntrys);
                    }
                    // Resets the execution quantities copied from the old bill, so the new bill
                    // starts with nothing issued, used, rejected or scrapped.
                    clearQty(stockEntrys);
                    orderStock.set("orderentryid",loadf7Map.get(orderEntryid));
                    if ("om_mftstock".equals(stockName))
                    {
                        orderStock.set("transactiontypeid",newOrder.getDynamicObject("transactiontype"));
                    }
                    // Runs after orderentryid and, for om, the transaction type are set, so the
                    // update sees the new order's references.
                    MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true, manftechInfos);
                    String sourceBillType = newOrder.getDynamicObjectType().getName();
                    TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(sourceBillType, sourceBillType);
                    // Each component row's links are rebuilt to point at the new order's table,
                    // the new order id and the new entry id. The emptiness check is always true
                    // right after the clear, so every row gets exactly one link.
                    for (DynamicObject stockEntry : stockEntrys){
                        DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
                        linkRows.clear();
                        if (linkRows.isEmpty()){
                            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                            linkRow.set("stockentry_lk_stableid",srcTableDefine.getTableId());
                            linkRow.set("stockentry_lk_sbillid",orderStock.get("orderid"));
                            linkRow.set("stockentry_lk_sid",orderEntryid);
                            linkRows.add(linkRow);
                        }

                    }
                    // A bill without component rows carries its source link on the header instead.
                    if (stockEntrys.isEmpty()){
                        DynamicObjectCollection linkRows = orderStock.getDynamicObjectCollection("billhead_lk");
                        linkRows.clear();
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRow.set("billhead_lk_stableid",srcTableDefine.getTableId());
                        linkRow.set("billhead_lk_sbillid",orderStock.get("orderid"));
                        linkRow.set("billhead_lk_sid",orderEntryid);
                        linkRows.add(linkRow);
                    }
                    saveStock.add(orderStock);
                }
            }
        }
        // These option flags let the save pass without a rights check, warnings or user
        // interaction.
        OperateOption create = OperateOption.create();
        create.setVariableValue("ishasright", "true");
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        OperationResult saveOperate = SaveServiceHelper.saveOperate(stockName, saveStock.toArray(new DynamicObject[saveStock.size()]), create);
        // A failed save throws here, so the old bills are only written back after all new bills
        // have been saved.
        if (!saveOperate.isSuccess())
        {
            String info = String.format(ResManager.loadKDString("操作失败,保存组件清单异常：%s","StockCulUtils_0","bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(saveOperate));
            throw new KDBizException(new ErrorCode("AutoGenerateStock3", info), new Object[0]);
        }
        SaveServiceHelper.update(updateStock.toArray(new DynamicObject[0]));
    }
    /**
     * Pushes every non-null old bill from pom_mftstock to the target entity. The result is keyed
     * by the source bill id, which executeStockSplit looks up with the old bill's primary key.
     */
    private static Map<Long, DynamicObject> getBotpStockMap(Map<Long, DynamicObject> stockMap,String stockName){
        Map<Long, DynamicObject> botpStockMap = new HashMap<>(16);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockName);
        pushArgs.setHasRight(true);
        // The om target uses a different conversion rule id; the source entity stays pom_mftstock
        // either way.
        if ("om_mftstock".equals(stockName))
        {
            pushArgs.setRuleId("1624523645537844224");
        }else{
            pushArgs.setRuleId("1381168837650661376");
        }
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber("pom_mftstock");
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> m : stockMap.entrySet()) {
            if (m.getValue() != null) {
                ListSelectedRow srcBill = new ListSelectedRow(m.getValue().getPkValue());
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockName);
        // A failed conversion aborts the whole split before anything is saved.
        if (!pushResult.isSuccess()) {
            throw new KDBizException(new ErrorCode("StockAutoGenerateStock",
                    MPDMMftGenStocksUtils.getErrByRes(pushResult)), new Object[0]);
        } else {
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            for (DynamicObject targetBillObj : targetBillObjs) {
                // If one source produces several targets, only the last one kept under its
                // sourcebillid is used.
                botpStockMap.put(targetBillObj.getLong("sourcebillid"),targetBillObj);
            }
        }
        return botpStockMap;
    }
    private static void clearQty(DynamicObjectCollection stockEntrys){
        // Sets each listed quantity of every component row to zero and leaves all other fields as
        // converted.
        for (DynamicObject stockEntry : stockEntrys) {
            stockEntry.set("actissueqty", BigDecimal.ZERO);
            stockEntry.set("useqty", BigDecimal.ZERO);
            stockEntry.set("rejectedqty", BigDecimal.ZERO);
            stockEntry.set("feedingqty", BigDecimal.ZERO);
            stockEntry.set("allotqty", BigDecimal.ZERO);
            stockEntry.set("scrapqty", BigDecimal.ZERO);
            stockEntry.set("wipqty", BigDecimal.ZERO);
            stockEntry.set("outqty", BigDecimal.ZERO);
        }
    }

    /**
     * 拆分日志
     * @param oldOrderEntrySet
     * @param newOrderEntryMap
     * @param newOrderMap
     * @param oldOrderMap
     * @param splitMap
     */
    public static void splitLog(Set<Object> oldOrderEntrySet,Map<Object, List<DynamicObject>> newOrderEntryMap,
                                Map<Object, DynamicObject> newOrderMap,Map<Object, DynamicObject> oldOrderMap, Map<Object, Map<String,Object>> splitMap){
        // For each old entry, the header's after-split quantities are the old entry's current
        // quantities. The before-split totals add every new entry's quantities to them. Each new
        // entry gets a log row carrying its order, quantities, optional reason and start book
        // date. All logs are saved together at the end.
        String orderSplitLogName="pom_mftorder_splitlog";
        ORM orm = ORM.create();
        List<DynamicObject> splitLogs = new ArrayList<>(16);
        // Book dates for all new orders are resolved in one query before the loop instead of once
        // per entry.
        Map<String, Map<Long, Date>> bookdates = queryBookDate(newOrderMap);
        Map<Long, Date> productOrgAndBookDateMap=bookdates.get("productOrgAndBookDateMap");
        Map<Long, Date> maxInvOrgAndBookDateMap=bookdates.get("maxInvOrgAndBookDateMap");
        for (Object oldOrderEntry : oldOrderEntrySet){
            DynamicObject splitLog = CreateStockUtils.getNewDynamicObject(orderSplitLogName, orm);
            DynamicObject oldOrder = oldOrderMap.get(oldOrderEntry);
            DynamicObjectCollection oldEntrys = oldOrder.getDynamicObjectCollection("treeentryentity");
            BigDecimal befsplitqty = BigDecimal.ZERO;
            BigDecimal befsplitbaseqty = BigDecimal.ZERO;
            BigDecimal befauxptyqty = BigDecimal.ZERO;
            // The status stays "A" and the before-split sums start at zero if the old entry is not
            // found among its order's entries.
            String oldOrderTaskStatus = "A";
            for (DynamicObject oldEntry : oldEntrys){
                // Only the entry whose key equals the old entry id fills the header; other entries
                // of the same order are skipped.
                if (oldEntry.getPkValue().equals(oldOrderEntry)){
                    splitLog.set("orderentryid", oldOrderEntry);
                    splitLog.set("material", oldEntry.get("material"));
                    splitLog.set("materielmasterid", oldEntry.get("materielmasterid"));
                    splitLog.set("unit",oldEntry.get("unit"));
                    splitLog.set("aftsplitqty",oldEntry.get("qty"));
                    befsplitqty = oldEntry.getBigDecimal("qty");
                    splitLog.set("baseunit",oldEntry.get("baseunit"));
                    splitLog.set("aftsplitbaseqty",oldEntry.get("baseqty"));
                    befsplitbaseqty = oldEntry.getBigDecimal("baseqty");
                    splitLog.set("auxptyunit",oldEntry.get("auxptyunit"));
                    splitLog.set("aftauxptyqty",oldEntry.get("auxptyqty"));
                    befauxptyqty = oldEntry.getBigDecimal("auxptyqty");
                    oldOrderTaskStatus= oldEntry.getString("taskstatus");
                }
            }
            splitLog.set("orderid", oldOrder.getPkValue());
            splitLog.set("orderno",oldOrder.get("billno"));
            splitLog.set("org",oldOrder.get("org"));
            splitLog.set("orderstatus",oldOrder.get("billstatus"));
            // The same timestamp is stored as the creation time and passed as the reference date
            // for the book date lookup.
            Date createtime = TimeServiceHelper.now();
            splitLog.set("createtime", createtime);
            splitLog.set("creator", UserServiceHelper.getCurrentUser("id"));
            List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(oldOrderEntry);
            for (DynamicObject newOrderEntry : newOrderEntryList) {
                DynamicObjectCollection logEntrys = splitLog.getDynamicObjectCollection("billentry");
                DynamicObject logEntry = CreateStockUtils.getNewDynamicObject(orderSplitLogName + ".billentry", orm);
                DynamicObject newOrder = newOrderMap.get(newOrderEntry.getPkValue());
                logEntry.set("torderno", newOrder.get("billno"));
                logEntry.set("torderid", newOrder.getPkValue());
                // The new entry id goes into torderentryid for pom orders and tomorderentryid for
                // om orders; other types leave both unset.
                if (newOrder.getDataEntityType().getName().equals("pom_mftorder")){
                    logEntry.set("torderentryid", newOrderEntry.getPkValue());
                }else if (newOrder.getDataEntityType().getName().equals("om_mftorder")){

                    logEntry.set("tomorderentryid", newOrderEntry.getPkValue());
                }
                logEntry.set("splitqty", newOrderEntry.get("qty"));
                logEntry.set("splitbaseqty", newOrderEntry.get("baseqty"));
                logEntry.set("splitauxptyqty", newOrderEntry.get("auxptyqty"));
                // splitMap is optional and keyed by the new entry's primary key; a missing map,
                // entry or reason leaves splitreason empty.
                if(null != splitMap) {
                    Map<String, Object> tempMap = splitMap.get(newOrderEntry.getPkValue());
                    if (null != tempMap) {
                        DynamicObject reason = (DynamicObject) tempMap.get("splitreason");
                        if (null != reason) {
                            logEntry.set("splitreason", reason.getPkValue());
                        }
                    }
                }
                // Worked example: the old entry keeps 40 and two new entries have 30 each, so
                // befsplitqty = 40 + 30 + 30 = 100, while aftsplitqty stays 40.
                befsplitqty =  newOrderEntry.getBigDecimal("qty").add(befsplitqty);
                befsplitbaseqty =  newOrderEntry.getBigDecimal("baseqty").add(befsplitbaseqty);
                befauxptyqty =  newOrderEntry.getBigDecimal("auxptyqty").add(befauxptyqty);
                // 计算单据的开工日期
                Date beginBookDate = null;
                // A start book date is computed only when the old entry's task status is not "A";
                // otherwise beginbookdate is stored as null.
                if (!StringUtils.equals("A", oldOrderTaskStatus)) {
                    DynamicObject mainProductEntry = OrderCommonService.matchEntryInfo(newOrderEntry, newOrder.getDynamicObjectCollection("treeentryentity"));
                    beginBookDate = OrderBookDateService.queryBookDateWithCompare(newOrder, mainProductEntry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, createtime, null, false, null, false);
                }
                logEntry.set("beginbookdate", beginBookDate);

                logEntrys.add(logEntry);
            }
            splitLog.set("befsplitqty",befsplitqty);
            splitLog.set("befsplitbaseqty",befsplitbaseqty);
            splitLog.set("befauxptyqty",befauxptyqty);
            splitLogs.add(splitLog);
        }
        SaveServiceHelper.save(splitLogs.toArray(new DynamicObject[0]));
    }
    /**
     * Collects the ids of every entry of every new order, not just the split ones, skipping null
     * orders and entries. It queries manufacturing bills once per distinct entity type and merges
     * the results. The returned map must hold the two keys that splitLog reads.
     */
    private static Map<String, Map<Long, Date>> queryBookDate(Map<Object, DynamicObject> newOrderMap) {
        Set<Long> orderEntryIds = new HashSet<>(10);
        Set<String> entityTypes = new HashSet<>(2);
        for (Map.Entry<Object, DynamicObject> item : newOrderMap.entrySet()) {
            DynamicObject orderBill = item.getValue();
            if (null != orderBill) {
                entityTypes.add(orderBill.getDataEntityType().getName());
                DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    if (null != orderEntry) {
                        orderEntryIds.add(orderEntry.getLong("id"));
                    }
                }
            }
        }
        // The ids are looked up under each entity type of the new orders, pom and om alike.
        List<DynamicObject> manuBills = new ArrayList<>(16);
        for (String entityType : entityTypes) {
            manuBills.addAll(Arrays.asList(OrderCommonService.queryManuBills(orderEntryIds, entityType)));
        }
        return OrderBookDateService.makeupOrgDates(orderEntryIds, manuBills.toArray(new DynamicObject[0]));
    }


    /**
     * Keys each bill by the primary key of its orderentryid, cast to Long. If two bills point at
     * the same entry, the later one loaded replaces the earlier.
     */
    private static Map<Long, DynamicObject> getStockMap(Set<Object> oldOrderEntry,String stockName) {
        DynamicObject[] stockDyms = BusinessDataServiceHelper.load(stockName, selectStockProperties(stockName),
                new QFilter[]{new QFilter("orderentryid", "in", oldOrderEntry)});
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        for (DynamicObject stockDym : stockDyms) {
            stockMap.put((Long)stockDym.getDynamicObject("orderentryid").getPkValue(),stockDym);
        }
        return stockMap;
    }

    public static String selectStockProperties(String stockName) {
        // The link fields are always selected so that executeStockSplit can clear and rebuild
        // stockentry_lk on the loaded bills.
        StringBuilder sb = new StringBuilder("id,");
        sb.append("stockentry_lk,");
        sb.append("stockentry_lk_stableid,");
        sb.append("stockentry_lk_sbillid,");
        sb.append("stockentry_lk_sid");
        // Header fields are appended bare, and component row fields get the entry prefix; e.g. a
        // row field qty is appended as ",stockentry.qty".
        Set<String> stockFields = StockChangeUtils.getAllStockFields(StockChangeUtils.getEntityName(1, 3, stockName));
        for (String fields : stockFields) {
            sb.append(",");
            sb.append(fields);
        }
        Set<String> stockEntryFields = StockChangeUtils.getAllStockEentryFields(StockChangeUtils.getEntityName(1, 3, stockName));
        for (String stockField : stockEntryFields) {
            sb.append(",");
            sb.append("stockentry");
            sb.append(".");
            sb.append(stockField);
        }
        return sb.toString();
    }

    /**
     * 查询生产订单分录对应的领料组件清单
     * 
     * @param orderEntryIds
     * @return
     *     {@link DynamicObject[]}
     */
    public static DynamicObject[] queryStocks(Set<Long> orderEntryIds) {
        // Only the issued, rejected and feeding quantities of the rows plus orderentryid are
        // loaded; other fields of the returned bills are not populated.
        QFilter filters = new QFilter("orderentryid", "in",orderEntryIds);
        String selectProperties="stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,orderentryid";
        return BusinessDataServiceHelper.load("pom_mftstock",selectProperties,filters.toArray());
    }

    /**
     * 匹配生产订单对应的领料组件清单
     * @param stockBillcol
     * @param mftorderEntryId
     * @return
     */
    public static DynamicObject matchStockBill(DynamicObject[] stockBillcol, long mftorderEntryId) {
        DynamicObject result = null;

        // Returns the first bill whose orderentryid id equals the given id, or null when none
        // matches. Null bills and bills without orderentryid are skipped.
        for (DynamicObject stockBill : stockBillcol) {
            if (null != stockBill && null != stockBill.getDynamicObject("orderentryid")
                    && stockBill.getDynamicObject("orderentryid").getLong("id") == mftorderEntryId) {
                result = stockBill;
                break;
            }
        }

        return result;
    }

    /**
     * 是否可以全拆分
     * 任何情况都可以全拆分
     * @param stockBill
     * @return
     */
    @Deprecated
    public static boolean canAllSplitFlag(DynamicObject stockBill) {

        // The argument is not read.
        return true;
    }
}

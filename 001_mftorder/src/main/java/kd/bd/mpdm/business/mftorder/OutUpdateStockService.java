/*
 * Writes the effects of audited or deleted feed bills back onto component lists and their change
 * logs. On audit, updateStock picks feed rows that are added, not yet tied to a list entry, and
 * whose order's transaction type allows updates. For each such row it appends one entry to the
 * matching component list, logs the addition, points the row at the entry and rebuilds the row
 * links. Rows naming a replacement material switch the referenced entry's issue mode to C and get
 * their own log. On deletion, deleteStock removes entries that only these rows depend on, with
 * their logs and link records, then clears the rows. The entity keys live in mutable fields that
 * dealEntityInfo sets from the bill type, so it must run before any query.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.botp.BotpRowLinkUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 生产补料单审核回写
 */
public class OutUpdateStockService {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(OutUpdateStockService.class);

    /** 生产领料清单 */
    private String stockEntity = "pom_mftstock";
    /** 生产领料清单：分录标识 */
    private String stockEntryEntity = "stockentry";
    /** 生产领料清单变更日志 */
    private String xstocklogEntity = "pom_xmfstockchangelog";
    /**
     * Key of the change log's entry collection; each log built in this class gets exactly one
     * entry added to it.
     */
    private String xstocklogEntryEntity = "entryentity";
    /** 生产领料清单变更日志的变更原因 */
    private String xStocklogReasonEntity = ResManager.loadKDString("生产补料单手工新增组件清单分录行。", "OutUpdateStockService_0", "bd-mpdm-business", new Object[0]);
    /**
     * Reason stored on logs written by updateStockReplace; unlike xStocklogReasonEntity,
     * dealEntityInfo leaves it unchanged for outsourced feed bills.
     */
    private String xStocklogReasonEntityReplace = ResManager.loadKDString("组件清单外领料指定的替代组件分录的变更日志。", "OutUpdateStockService_18", "bd-mpdm-business", new Object[0]);
    /** 生产订单 */
    private String orderEntity = "pom_mftorder";
    /** 工艺路线 */
    private String techEntity = "sfc_manftech";
    /** 补料单动态单据类型 */
    private String outEntity = "im_mdc_mftfeedorder";
    /** 补料单体字段 */
    private String outEntryEntity = "billentry";
    /**
     * Name of the operation-number field on feed bill entries. It differs by bill type, so
     * queryOutBills appends it to its select list, and insertEntryData and writeBackMftStock read
     * and write through it.
     */
    private String outEntryOprnoEntity = "oprno";
    /**
     * Link table whose rows clearStockEntryInfo deletes with raw SQL when feed rows are detached
     * from component list entries.
     */
    private String outTcTable = "t_im_mreqoutbill_tc";
    /**
     * Feed rows whose srcbillentity equals this key keep their srcbill references during writeback
     * and clearing, and canBeDeleted compares their srcbillentryid against tracked downstream
     * rows.
     */
    private String reqApplyEntity = "im_mdc_mftomreqapplybill";
    private String reqApplyEntryEntity = "billentry";

    /**
     * 处理实体信息
     *
     * @param outBillEntityType 动态单据实体类型
     */
    private void dealEntityInfo(String outBillEntityType) {
        // Every call overwrites outEntity with the caller's type, so later loads, saves and link
        // rebuilding all use that entity.
        outEntity = outBillEntityType;
        // Outsourced feed bills switch the order, list, routing and log entities, the
        // operation-number field and the link table to their outsourcing keys, plus the reason
        // text for new-entry logs.
        if ("im_mdc_omfeedbill".equals(outBillEntityType)) {
            orderEntity = "om_mftorder";
            stockEntity = "om_mftstock";
            techEntity = "om_mfttechnics";
            xstocklogEntity = "om_xmfstockchangelog";
            outEntryOprnoEntity = "operationno";
            outTcTable = "t_im_mdc_omoutbill_tc";
            xStocklogReasonEntity = ResManager.loadKDString("委外补料单手工新增组件清单分录行。", "OutUpdateStockService_1", "bd-mpdm-business", new Object[0]);
        }
        // Outsourced apply bills switch only the order, list and routing keys; the log entity,
        // operation-number field and link table keep their current values.
        if ("im_mdc_omreqapplybill".equals(outBillEntityType)) {
            orderEntity = "om_mftorder";
            stockEntity = "om_mftstock";
            techEntity = "om_mfttechnics";
        }
    }

    /**
     * 补料单审核后回填
     *
     * @param outBillIds        补料单ID
     * @param outBillEntityType 动态单据实体类型
     */
    public void updateStock(Set<Long> outBillIds, String outBillEntityType) {
        // Holds either feed bills or apply bills, depending on the branch below; both shapes carry
        // the billentry rows that updateStockReplace reads.
        List<DynamicObject> outBills;
        // Must run first, because the query, writeback, replacement and calculation steps below
        // all read the entity keys it sets.
        dealEntityInfo(outBillEntityType);
        // Both apply bill types skip the new-entry writeback. They are loaded only with the fields
        // updateStockReplace and its log read, so only the replacement step and the calculation
        // event act on them.
        if (StringUtils.equals("im_mdc_omreqapplybill", outBillEntityType) || StringUtils.equals("im_mdc_mftreqapplybill", outBillEntityType)) {
            outBills = queryMdcApplyBills(outBillIds);
        } else {
            //2.1  获取补料单
            outBills = queryOutBills(outBillIds);
            // Entry id to owning feed bill, filled by packageWriteBackCondition while it walks the
            // rows.
            Map<Long, DynamicObject> feedEntryAndBillMap = new HashMap<>(16);
            // Order id to the transaction type's isoffrequpdatestock flag; packageWriteBackList
            // treats an order missing here as false.
            Map<Long, Boolean> orderIdAndTransIsUpdateStockMap = new HashMap<>(16);
            //2.2 包装回写条件
            packageWriteBackCondition(outBills, feedEntryAndBillMap, orderIdAndTransIsUpdateStockMap);
            //2.3 包装回写补料单分录数据
            List<DynamicObject> writeBackList = packageWriteBackList(outBills, orderIdAndTransIsUpdateStockMap);
            //2.4 清单列表不为空回填领料清单数据
            if (CollectionUtils.isNotEmpty(writeBackList)) {
                // Appends entries and saves lists, logs and feed bills. A failed list save throws
                // before any log or feed bill is saved, and the replacement step below is then not
                // reached.
                writeBackMftStock(outBills, writeBackList);
            } else {
                logger.info("OutUpdateMftStockService todo writeBackList is empty.");
            }
        }
        // 3 替代领料指定替代组件后进行回填
        updateStockReplace(outBills);
        // 4 审核后调用算料服务
        if (StringUtils.equals(outEntity, outBillEntityType)) {
            calAuditCalMaterial(outBills, "audit");
        }
    }

    /**
     * 算料服务
     *
     * @param outBills     业务单据列表
     * @param operationKey 业务状态
     */
    private void calAuditCalMaterial(final List<DynamicObject> outBills, String operationKey) {
        // A null or empty bill list publishes nothing. Otherwise every entry adds its order id and
        // order entry id, and duplicates collapse in the sets.
        if (CollectionUtils.isNotEmpty(outBills)) {
            Set<Long> orderEntryids = new HashSet<>(16);
            Set<Long> orderids = new HashSet<>(16);
            for (DynamicObject outBill : outBills) {
                DynamicObjectCollection outBillEntrys = outBill.getDynamicObjectCollection(outEntryEntity);
                if (CollectionUtils.isNotEmpty(outBillEntrys)) {
                    for (DynamicObject outBillEntry : outBillEntrys) {
                        orderids.add(outBillEntry.getLong("manubillid"));
                        orderEntryids.add(outBillEntry.getLong("manuentryid"));
                    }
                }
            }
            // The event fires only when ids were collected; bills without entries leave both sets
            // empty and nothing is sent.
            if (orderEntryids.size() > 0 && orderids.size() > 0) {
                // Payload keys are fixed strings. The three flags go out as the strings 1, 0 and
                // 0, while operate carries audit or unaudit from the caller.
                Map<String, Object> calparam = new HashMap<>(8);
                calparam.put("orderentryids", orderEntryids);
                calparam.put("orderids", orderids);
                calparam.put("operate", operationKey);
                calparam.put("iscloseorder", "1");
                calparam.put("isautocal", "0");
                calparam.put("isautoflag", "0");

                // Mode 2 is sent only for outsourced feed bills. Every other type sends 1,
                // including outsourced apply bills, whose outEntity is the apply bill key.
                String modetype = "1";
                if ("im_mdc_omfeedbill".equals(outEntity)) {
                    modetype = "2";
                }
                calparam.put("modetype", modetype);
                // fastjson turns the map into a JSON object whose two id sets become arrays, e.g.
                // orderids [7] and orderentryids [70]. Subscribers of auditCalMaterial receive
                // this text.
                String jsonString = JSON.toJSONString(calparam);
                logger.info("outUpdateStockService start invoke auditCalMaterial " + operationKey);
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
                logger.info("outUpdateStockService end invoke auditCalMaterial " + operationKey);
            }
        }
    }
    /**
     * 更新组件清单的领料类型
     *
     * @param outBills     业务单据列表
     */
    public void updateStockReplace(List<DynamicObject> outBills) {
        // Null or empty input returns before any query or save.
        if (outBills==null||outBills.size()<1){
            return;
        }
        // 需要更新库存清单物料替代的分录id
        Set<Long> needUpdateStockEntryIdSet = new HashSet<>(16);
        // 根据id映射补料单，方便写日志使用
        Map<Long, DynamicObject> stockEntryIdAndOutBill = new HashMap<>(16);
        // 根据id映射补料单分录，方便写日志使用
        Map<Long, DynamicObject> stockEntryIdAndOutBillEntry = new HashMap<>(16);

        // 1 过滤出补料单中输入的替代组件
        for (DynamicObject outBill : outBills) {
            DynamicObjectCollection billEntrys = outBill.getDynamicObjectCollection(outEntryEntity);
            for (DynamicObject billEntry : billEntrys) {
                long stockentryid = billEntry.getLong("stockentryid");
                String materialreplace = billEntry.getString("materialreplace");
                // A row qualifies only if materialreplace holds text and stockentryid is non-zero.
                // When two rows name the same entry, the later row overwrites both lookup maps and
                // is the one paired with the log.
                if (StringUtils.isNotBlank(materialreplace) && stockentryid!=0) {
                    needUpdateStockEntryIdSet.add(stockentryid);
                    stockEntryIdAndOutBill.put(stockentryid,outBill);
                    stockEntryIdAndOutBillEntry.put(stockentryid,billEntry);
                }
            }
        }
        // 2 查询对应的组件清单分录
        QFilter stockQFilter = new QFilter("stockentry.id", "in", needUpdateStockEntryIdSet);
        // Loads whole component lists containing any chosen entry, but only with the fields from
        // getStockSelectProperties. Every entry of those lists comes back, so the loop below tests
        // membership itself.
        DynamicObject[] stockBills = BusinessDataServiceHelper.load(stockEntity, getStockSelectProperties(),
            stockQFilter.toArray());
        List<DynamicObject> updateStockBills=new ArrayList<>(16);
        Set<Long> needStockLogSet=new HashSet<>(16);
        // Keeps each entry's mode from before it was set to C, so the log can show the old-to-new
        // change.
        Map<Long, String> stockBillEntryIdAndOldIssueMode=new HashMap<>(16);

        // 3 更新组件清单的“领料方式”为不领料，同时记录原来的领料方式
        for (DynamicObject stockBill : stockBills) {
            // 一个组件清单可能有多个行被修改，只需加入一次
            boolean isUpdated=false;
            DynamicObjectCollection stockBillEntrys = stockBill.getDynamicObjectCollection(stockEntryEntity);
            for (DynamicObject stockBillEntry : stockBillEntrys) {
                long stockBillEntryId = stockBillEntry.getLong("id");
                String issuemode = stockBillEntry.getString("issuemode");
                // An entry already at C is neither changed nor logged, so it adds no save and no
                // log row.
                if (!StringUtils.equals(issuemode,"C") && needUpdateStockEntryIdSet.contains(stockBillEntryId)){
                    stockBillEntry.set("issuemode","C");
                    isUpdated=true;
                    needStockLogSet.add(stockBillEntryId);
                    stockBillEntryIdAndOldIssueMode.put(stockBillEntryId,issuemode);
                }
            }
            // Each list is queued once, even when several of its entries changed.
            if (isUpdated){
                updateStockBills.add(stockBill);
            }
        }
        // 4 保存修改后的组件清单
        if (!updateStockBills.isEmpty()){
            // Lists are saved before their logs are built; the logs read the changed entries from
            // these same in-memory objects.
            SaveServiceHelper.save(updateStockBills.toArray(new DynamicObject[updateStockBills.size()]));
            // 5 记录组件清单的变更日志
            List<DynamicObject> xmfStockLogList=new ArrayList<>(10);
            // Walks the saved lists again and builds one log per changed entry, paired with the
            // feed row and bill recorded in step 1.
            for (DynamicObject updateStockBill : updateStockBills) {
                DynamicObjectCollection stockBillEntrys = updateStockBill.getDynamicObjectCollection(stockEntryEntity);
                for (DynamicObject stockBillEntry : stockBillEntrys) {
                    long stockBillEntryId = stockBillEntry.getLong("id");
                    if (needStockLogSet.contains(stockBillEntryId)){
                        String oldIssueMode=stockBillEntryIdAndOldIssueMode.get(stockBillEntryId);
                        xmfStockLogList.add(insertXmftOrderLogByReplace(stockBillEntry, stockEntryIdAndOutBillEntry.get(stockBillEntryId), updateStockBill, stockEntryIdAndOutBill.get(stockBillEntryId), oldIssueMode));
                    }
                }
            }
            // 更新日志
            if (!xmfStockLogList.isEmpty()){
                SaveServiceHelper.save(xmfStockLogList.toArray(new DynamicObject[xmfStockLogList.size()]));
            }
        }
    }

    /**
     * 替代领料生成领料清单变更日志
     *
     * @param stockentry 库存清单分录行
     * @param feedBillEntry 补料单分录行
     * @param stockBill       库存清单
     * @param feedBill     补料单
     */
    private DynamicObject insertXmftOrderLogByReplace(DynamicObject stockentry, DynamicObject feedBillEntry, DynamicObject stockBill, DynamicObject feedBill, String oldIssueMode) {
        // Starts from a new object of the current log entity and fills it; the caller collects and
        // saves it.
        return dealXMftOrderChangeLogByReplace(BusinessDataServiceHelper.newDynamicObject(xstocklogEntity), stockentry, stockBill, feedBillEntry, feedBill, oldIssueMode);
    }

    /**
     * 处理替代领料的组件清单的变更日志
     *
     * @param xmftstocklog 领料变更日志
     * @param stockentry   库存清单分录行
     * @param stockBill    库存清单
     * @param feedBillEntry  补料单分录行
     * @param feedBill 补料单
     * @param oldIssueMode 变更原来的领料方式
     */
    private DynamicObject dealXMftOrderChangeLogByReplace(DynamicObject xmftstocklog, DynamicObject stockentry, DynamicObject stockBill, DynamicObject feedBillEntry, DynamicObject feedBill, String oldIssueMode) {

        // Header fields point at the bill and row that caused the change. The change number reuses
        // the bill number, while dealXMftOrderChangeLog asks the numbering rule instead.
        xmftstocklog.set("stockchangeid", feedBill.getPkValue());
        xmftstocklog.set("stockchangeentryid", feedBillEntry.getPkValue());
        xmftstocklog.set("org", stockBill.get("org"));
        xmftstocklog.set("changeno", feedBill.get("billno"));
        xmftstocklog.set("billstatus", "C");
        //审核人员
        xmftstocklog.set("creator", feedBill.get("auditor"));

        xmftstocklog.set("reason", xStocklogReasonEntityReplace);
        xmftstocklog.set("entryidf", stockentry.getPkValue());
        xmftstocklog.set("stockno", stockBill.getString("billno"));
        xmftstocklog.set("stockentryid", stockentry.getPkValue());
        xmftstocklog.set("stockid", stockBill.getPkValue());
        xmftstocklog.set("stockchangeentryseq", stockBill.getPkValue());
        // One log entry is added, holding the entry snapshot and the issue-mode change text.
        DynamicObjectCollection entryentity = xmftstocklog.getDynamicObjectCollection(xstocklogEntryEntity);
        DynamicObject addNew = entryentity.addNew();
        createStockChangeLogEntryByReplace(addNew, stockentry, getIssueMode(oldIssueMode));
        return xmftstocklog;
    }

    /**
     * 拼接变更内容
     */
    public String getIssueMode(String oldIssueMode) {
        // Builds old-to-new text. A gives the production issue label, B the direct delivery label,
        // and anything else (null or C included) an empty prefix. So A yields production issue,
        // then ->, then no issue, and null yields only -> and the no-issue label.
        StringBuilder issueModeValue = new StringBuilder(50);
        if (StringUtils.equals("A", oldIssueMode)) {
            issueModeValue.append(ResManager.loadKDString("生产领料", "OutUpdateStockService_19", "bd-mpdm-business", new Object[0]));
        } else if (StringUtils.equals("B", oldIssueMode)) {
            issueModeValue.append(ResManager.loadKDString("直送", "OutUpdateStockService_20", "bd-mpdm-business", new Object[0]));
        }
        issueModeValue.append("->").append(ResManager.loadKDString("不领料", "OutUpdateStockService_21", "bd-mpdm-business", new Object[0]));
        return issueModeValue.toString();
    }


    /**
     * 生成替代组件领料清单的变更日志分录行
     *
     * @param addNew 领料变更日志分录行
     * @param stockentry  组件清单分录
     * @param issueMode  领料模式
     */
    private void createStockChangeLogEntryByReplace(DynamicObject addNew, DynamicObject stockentry, String issueMode) {
        // Precision comes from the entry's unit, or 4 without one; addNewEntryValue uses it to cap
        // decimal places in the log text.
        DynamicObject materialUnitid = stockentry.getDynamicObject("materialunitid");
        int precision = materialUnitid == null ? 4 : materialUnitid.getInt("precision");
        // Change type B marks a replacement issue-mode change; createStockChangeLogEntry writes A
        // for added entries.
        addNew.set("entrychangetype", "B");
        // Material, quantity type and use ratio are stored as their raw values. Every later field
        // except issuemode goes through addNewEntryValue and is stored as display text.
        addNew.set("materialid", stockentry.get("materialid"));
        addNew.set("qtytype", stockentry.get("qtytype"));
        addNew.set("useratio", stockentry.get("useratio"));
        addNew.set("qtynumerator", addNewEntryValue(stockentry.get("qtynumerator"), "qtynumerator", precision));
        addNew.set("qtydenominator", addNewEntryValue(stockentry.get("qtydenominator"), "qtydenominator", precision));
        addNew.set("wastagerateformula", addNewEntryValue(stockentry.get("wastagerateformula"), "wastagerateformula", precision));
        addNew.set("fixscrap", addNewEntryValue(stockentry.get("fixscrap"), "fixscrap", precision));
        addNew.set("scraprate", addNewEntryValue(stockentry.get("scraprate"), "scraprate", precision));
        addNew.set("standqty", addNewEntryValue(stockentry.get("standqty"), "standqty", precision));
        //承接单据数量
        addNew.set("demandqty", addNewEntryValue(stockentry.get("demandqty"), "demandqty", precision));
        addNew.set("unissueqty", addNewEntryValue(stockentry.get("unissueqty"), "unissueqty", precision));
        addNew.set("useqty", addNewEntryValue(stockentry.get("useqty"), "useqty", precision));
        addNew.set("wipqty", addNewEntryValue(stockentry.get("wipqty"), "wipqty", precision));
        addNew.set("supplymode", addNewEntryValue(stockentry.get("supplymode"), "supplymode", precision));
        addNew.set("supplierid", addNewEntryValue(stockentry.get("supplierid"), "supplierid", precision));
        addNew.set("supplyorgid", addNewEntryValue(stockentry.get("supplyorgid"), "supplyorgid", precision));
        addNew.set("warehouseid", addNewEntryValue(stockentry.get("warehouseid"), "warehouseid", precision));
        //货位
        addNew.set("location", addNewEntryValue(stockentry.get("location"), "location", precision));
        addNew.set("outorgunitid", addNewEntryValue(stockentry.get("outorgunitid"), "outorgunitid", precision));
        addNew.set("outwarehouseid", addNewEntryValue(stockentry.get("outwarehouseid"), "outwarehouseid", precision));
        addNew.set("outlocation", addNewEntryValue(stockentry.get("outlocation"), "outlocation", precision));
        //领料方式
        addNew.set("issuemode", issueMode);
        addNew.set("isbackflush", addNewEntryValue(stockentry.get("isbackflush"), "isbackflush", precision));
        addNew.set("isbulkmaterial", addNewEntryValue(stockentry.get("isbulkmaterial"), "isbulkmaterial", precision));
        addNew.set("iskeypart", addNewEntryValue(stockentry.get("iskeypart"), "iskeypart", precision));
        addNew.set("overissuecontrl", addNewEntryValue(stockentry.get("overissuecontrl"), "overissuecontrl", precision));
        addNew.set("issinhighlimit", addNewEntryValue(stockentry.get("issinhighlimit"), "issinhighlimit", precision));
        addNew.set("extraratioqty", addNewEntryValue(stockentry.get("extraratioqty"), "extraratioqty", precision));
        addNew.set("issinlowlimit", addNewEntryValue(stockentry.get("issinlowlimit"), "issinlowlimit", precision));
        addNew.set("lackraitioqty", addNewEntryValue(stockentry.get("lackraitioqty"), "lackraitioqty", precision));
        //承接单据需求日期
        addNew.set("demanddate", addNewEntryValue(stockentry.get("demanddate"), "demanddate", precision));
        addNew.set("processseq", addNewEntryValue(stockentry.get("processseq"), "processseq", precision));

        addNew.set("oprno", addNewEntryValue(stockentry.get("oprno"), "oprno", precision));

    }

    /**
     * 指定替代领料，组件清单查询列表
     */
    public String getStockSelectProperties() {
        // Header billno and org feed the replacement log. The entry fields include issuemode,
        // which updateStockReplace changes, and every field createStockChangeLogEntryByReplace
        // reads, including materialunitid for the precision.
        StringBuilder stockSelectProperties = new StringBuilder();

        stockSelectProperties.append("billno,productid,org,stockentry.id,stockentry.rework,stockentry.materielmasterid,stockentry.materielinv,stockentry.materialid").append(",");
        stockSelectProperties.append("stockentry.entryconfiguredcode,stockentry.materialunitid,stockentry.bomreversion,stockentry.batchno,stockentry.lot,stockentry.qtytype,stockentry.isstep,stockentry.useratio,stockentry.qtynumerator").append(",");
        stockSelectProperties.append("stockentry.qtydenominator,stockentry.wastagerateformula,stockentry.fixscrap,stockentry.scraprate,stockentry.standqty,stockentry.demandqty,stockentry.actissueqty,stockentry.unissueqty,stockentry.pushapplybaseqty,stockentry.outqty,stockentry.useqty").append(",");
        stockSelectProperties.append("stockentry.avbbaseqty,stockentry.reservebaseqty,stockentry.iscannegative,stockentry.childbomid,stockentry.childbomversion,stockentry.childauxpropertyid,stockentry.supplymode,stockentry.supplierid,stockentry.isstockallot,stockentry.supplyorgid,stockentry.warehouseid,stockentry.location").append(",");
        stockSelectProperties.append("stockentry.outorgunitid,stockentry.outwarehouseid,stockentry.outlocation,stockentry.issuemode,stockentry.isbackflush,stockentry.backflushtime,stockentry.iskeypart,stockentry.overissuecontrl,stockentry.issinhighlimit").append(",");
        stockSelectProperties.append("stockentry.extraratioqty,stockentry.issinlowlimit,stockentry.lackraitioqty,stockentry.leadtime,stockentry.demanddate,stockentry.childremarks,stockentry.setuplocation,stockentry.rejectedqty,stockentry.feedingqty,stockentry.allotqty,stockentry.scrapqty,stockentry.wipqty").append(",");
        stockSelectProperties.append("stockentry.cansendqty,stockentry.workprocedureid,stockentry.isbomextend,stockentry.entrychangetype,stockentry.isbulkmaterial,stockentry.srcbillid,stockentry.srcbillentryid,stockentry.processseq,stockentry.workplanid,stockentry.replaceplan,stockentry.oprno,stockentry.priority").append(",");
        stockSelectProperties.append("stockentry.ecostcenter,stockentry.parentmaterial,stockentry.workstation,stockentry.outsupplier,stockentry.isjumplevel,stockentry.promaterentryid,stockentry.sourcetype,stockentry.bomentryid,stockentry.machiningtype,stockentry.operationdesc,stockentry.oprworkcenter,stockentry.ismainreplace");
        return stockSelectProperties.toString();
    }


    /**
     * 补料单删除后，删除对应的领料清单更新数据
     *
     * @param outBillIds 补料单ID集合
     */
    public void deleteStock(Set<Long> outBillIds, String outBillEntityType) {
        //1 确定实体
        dealEntityInfo(outBillEntityType);
        //2 查询补料单
        List<DynamicObject> outBills = queryOutBills(outBillIds);
        //2.1 筛选可以删除生产领料清单分录行
        Set<DynamicObject> deleteEntrys = queryDeleteSrcStockEntrys(outBills);

        // Entry ids are gathered before clearStockEntryInfo runs, because it nulls mainbillentryid
        // on these same row objects.
        Set<Long> stockEntryIds = new HashSet<>(16);
        for (DynamicObject deleteEntry : deleteEntrys) {
            // On a deletable row, mainbillentryid is the id of the component list entry the row
            // points to.
            stockEntryIds.add(deleteEntry.getLong("mainbillentryid"));
        }
        //3 删除生产领料清单以及领料清单变更日志分录行
        deleteStockEntrys(stockEntryIds);
        //4 清除补料单组件清单分录行信息，将其设置为空
        clearStockEntryInfo(deleteEntrys, outBills);
        // 调用算料服务
        if (StringUtils.equals(outEntity, outBillEntityType)) {
            // The same orders are recalculated with operate set to unaudit.
            calAuditCalMaterial(outBills, "unaudit");
        }
    }

    /**
     * 补料单查询
     *
     * @param outBillIds 补料单id
     */
    private List<DynamicObject> queryOutBills(Set<Long> outBillIds) {
        // Null or empty ids give an empty mutable list; otherwise the result is a fixed-size list
        // over the loaded array.
        List<DynamicObject> outBills = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(outBillIds)) {
            QFilter qFilter = new QFilter("id", "in", outBillIds);
            // The select list ends with the per-type operation-number field, so dealEntityInfo
            // must have run first. It also loads the billentry_lk rows that clearStockEntryInfo
            // edits, and ischargeoff, isadd and updatestockresult, which decide which rows are
            // written back.
            String selectProperties = "id,billno,needtime,billstatus,biztype,invscheme,qty,material,srcbillentity,srcbillid,srcbillentryid,srcbillnumber,srcbillentryseq,mainbillentity,mainbillid,mainbillentryid,mainbillnumber,mainbillentryseq,billtype,biztime,"
                + "billentry,manubill,manubillid,manuentry,manuentryid,baseqty,ischargeoff,isbackflush,isvirtualbill,org,bizorg,billcretype,auditor,bookdate,lastupdateuser,lastupdatetime,billhead_lk,billentry.stockentryid,billentry.stockno,"
                + "billentry.stockentry,billentry.stockid,billentry.material,billentry.configuredcode,billentry.lotnumber,billentry.baseunit,billentry.auxpty,billentry.outownertype,"
                + "billentry.outowner,billentry.warehouse,billentry.location,billentry.oprno,billentry.processseq," +
                "billentry.isadd,billentry.workprocedureid,billentry.operationdesc,billentry.oprworkcenter," +
                "billentry.workstation,billentry.workstation,billentry.billentry_lk,billentry.billentry_lk_stableid,billentry.billentry_lk_sbillid,billentry.billentry_lk_sid," +
                "billentry.linetype,"
                + "billentry.materialname,billentry.isrework,billentry.feedreason,billentry.lot,billentry.isrework,billentry.updatestockresult,billentry.ecostcenter,billentry.manuentryid,"
                + "billentry.baseqty,billentry.seq,billentry.srcbillentity,billentry.materialreplace,billentry.stockentryid,billentry." + outEntryOprnoEntity;
            DynamicObject[] load = BusinessDataServiceHelper.load(outEntity, selectProperties, new QFilter[] {qFilter});
            outBills = Arrays.asList(load);
        }
        return outBills;
    }

    /**
     * 根据补料申请单id 获取补料申请单数据
     *
     * @param applyBillIds 补料申请单id
     * @return 补料申请单信息
     */
    private List<DynamicObject> queryMdcApplyBills(Set<Long> applyBillIds) {
        // The entity key is fixed in the load call below and not taken from outEntity. Only the
        // header fields used by the replacement log and the entry fields updateStockReplace reads
        // are loaded.
        List<DynamicObject> outBills = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(applyBillIds)) {
            QFilter qFilter = new QFilter("id", "in", applyBillIds);
            StringBuilder selectProperties = new StringBuilder(200);
            selectProperties.append("id,billno,auditor,mainbillentity,mainbillid,mainbillentryid,mainbillnumber,mainbillentryseq,billtype,biztime,");
            selectProperties.append("billentry.stockentryid,billentry.stockno,billentry.stockentry,billentry.stockid,");
            selectProperties.append("billentry.materialreplace,billentry.stockentryid");
            DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftomreqapplybill", selectProperties.toString(), new QFilter[] {qFilter});
            outBills = Arrays.asList(load);
        }
        return outBills;
    }

    /**
     * 描述：获取ids
     *
     * @param billName 动态业务单据标识
     * @param size     id个数
     */
    private long[] getMftStockEntryIds(String billName, int size) {
        // Reserves size primary keys for the entry table of billName in one call, so
        // writeBackMftStock can assign ids before saving. For example, two writeback rows get two
        // ids, used in creation order.
        ORM orm = ORM.create();
        return orm.genLongIds(billName + "." + stockEntryEntity, size);
    }

    /**
     * 生产订单分录查询
     *
     * @param orderEntryIdSet 生产订单分录ids
     */
    private Map<Long, DynamicObject> queryOrderEntryMap(Set<Long> orderEntryIdSet) {
        // Loads the orders owning any requested tree entry and maps all of their tree entries by
        // id, so the map can hold more entries than were asked for.
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIdSet);
            String selectProperties = "treeentryentity.planbegintime,treeentryentity.baseqty,treeentryentity.id";
            DynamicObject[] orderList = BusinessDataServiceHelper.load(orderEntity, selectProperties, new QFilter[] {qFilter});
            for (DynamicObject orderBill : orderList) {
                DynamicObjectCollection orderBillEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderBillEntry : orderBillEntrys) {
                    orderEntryMap.put(orderBillEntry.getLong("id"), orderBillEntry);
                }
            }
        }
        return orderEntryMap;
    }

    /**
     * 工艺路线过滤
     *
     * @param orderEntryIdSet 生产订单分录ids
     */
    private List<DynamicObject> queryTechBills(Set<Long> orderEntryIdSet) {
        List<DynamicObject> techBillList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            // Matches routings whose mftentryseq is one of the order entries and whose billstatus
            // is C. An empty id set returns an empty list without querying.
            QFilter techQFilter = new QFilter("mftentryseq", "in", orderEntryIdSet);
            techQFilter.and(new QFilter("billstatus", "=", "C"));
            String techSelectProperties = "mftentryseq,oprentryentity,oprentryentity.oprno,oprentryentity.oprparent,oprentryentity.oprworkcenter,oprentryentity.machiningtype,oprentryentity.supplier,oprentryentity.oproperation,oprentryentity.workstation,oprentryentity.oprdescription";
            DynamicObject[] techList = BusinessDataServiceHelper.load(techEntity, techSelectProperties, new QFilter[] {techQFilter});
            techBillList = Arrays.asList(techList);
        }
        return techBillList;
    }

    /**
     * 整理集合，回写生产领料清单分录
     */
    private void writeBackMftStock(List<DynamicObject> outBills, List<DynamicObject> wBackList) {
        // One id is reserved per writeback row. Each row creates at most one entry, because it is
        // used only for the list its mainbillid names, so newEntryIdIndex never passes the
        // reserved count.
        int newEntrySize = wBackList.size();
        long[] genstockEntryIds = getMftStockEntryIds(stockEntity, newEntrySize);
        int newEntryIdIndex = 0;
        //查询待回写的领料清单id
        Set<Long> stockIdSet = new HashSet<>(16);
        //订单分录
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        //补料单分录
        Set<Long> outEntryIdSet = new HashSet<>(16);
        // mainbillid on a writeback row names the component list to extend; one list may receive
        // rows from several feed bills.
        for (DynamicObject feedBillColRow : wBackList) {
            stockIdSet.add(feedBillColRow.getLong("mainbillid"));
            orderEntryIdSet.add(feedBillColRow.getLong("manuentryid"));
            outEntryIdSet.add(feedBillColRow.getLong("id"));
        }
        //生产领料清单修改数据
        List<DynamicObject> stockList = new ArrayList<>(10);
        //订单分录
        Map<Long, DynamicObject> orderEntryMap = queryOrderEntryMap(orderEntryIdSet);
        //工艺路线分录
        List<DynamicObject> techList = queryTechBills(orderEntryIdSet);

        //生成生产领料清单变更日志集合
        List<DynamicObject> xStockLogList = new ArrayList<>(10);
        //变更日志数据追溯关系
        List<Map<String, Object>> linkList = new ArrayList<>(10);
        //生产订单分录ID
        Long orderEntryIdInStockEntry;
        Long orderEntryIdInTempTech;
        // Each distinct list is loaded in full once. A list that no longer loads is skipped, and
        // its rows stay unwritten and unlogged.
        for (Iterator<Long> iterator = stockIdSet.iterator(); iterator.hasNext();) {
            // 读取需要更新的生产领料清单数据
            DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(iterator.next(), stockEntity);
            if (stockDym == null) {
                continue;
            }

            //生产订单分录ID
            orderEntryIdInStockEntry = 0L;
            DynamicObject orderEntryDynInStockEntry = stockDym.getDynamicObject("orderentryid");
            if (null != orderEntryDynInStockEntry) {
                orderEntryIdInStockEntry = orderEntryDynInStockEntry.getLong("id");
            }
            //生产事务类型
            DynamicObject transactionType = stockDym.getDynamicObject("transactiontypeid");
            // This flag decides whether operation data from a routing is applied to the new
            // entries of this list.
            boolean isprocedure = transactionType.getBoolean("isprocedure");
            //转换的工艺路线对象
            DynamicObject techBill = null;
            // Takes the first routing whose mftentryseq entry id equals the list's order entry id.
            // Both ids default to 0 when absent, so a list and a routing that both lack an order
            // entry also match.
            if (isprocedure && null != techList) {
                for (DynamicObject tempTech : techList) {
                    orderEntryIdInTempTech = 0L;
                    DynamicObject orderEntryDynInTempTech = tempTech.getDynamicObject("mftentryseq");
                    if (null != orderEntryDynInTempTech) {
                        orderEntryIdInTempTech = orderEntryDynInTempTech.getLong("id");
                    }
                    if (orderEntryIdInStockEntry.equals(orderEntryIdInTempTech)) {
                        techBill = tempTech;
                        break;
                    }
                }
            }
            // 1:生产领料清单分录
            DynamicObjectCollection stockentrys = stockDym.getDynamicObjectCollection(stockEntryEntity);
            // 2:生产订单分录
            DynamicObject orderEntryDyn = orderEntryMap.get(stockDym.getDynamicObject("orderentryid").getLong("id"));

            // New entries are numbered after the existing ones: a list with 3 entries that
            // receives two rows gets seq 4 and 5.
            int index = stockentrys.size();
            DynamicObjectType dynamicObjectType = stockentrys.getDynamicObjectType();
            // Rows are found by scanning every bill. A row is used only when it is in the
            // writeback set and its mainbillid equals this list's id.
            for (DynamicObject outBill : outBills) {
                if (null != outBill) {
                    DynamicObjectCollection outBillEntrys = outBill.getDynamicObjectCollection(outEntryEntity);
                    for (DynamicObject feedBillColRow : outBillEntrys) {
                        Long outEntryId = feedBillColRow.getLong("id");
                        if (!outEntryIdSet.contains(outEntryId)) {
                            continue;
                        }
                        long stockidInFeedEntry = feedBillColRow.getLong("mainbillid");
                        if (stockDym.getLong("id") != stockidInFeedEntry) {
                            continue;
                        }
                        // 序号累加
                        index++;
                        // The entry is created from the collection's own type, so it has every
                        // list-entry field, including the defaults that insertEntryData reads.
                        DynamicObject newStockEntry = (DynamicObject) dynamicObjectType.createInstance();
                        //行号
                        newStockEntry.set("seq", index);
                        //分录主键
                        newStockEntry.set("id", genstockEntryIds[newEntryIdIndex]);
                        //insert生产领料行信息
                        insertEntryData(newStockEntry, feedBillColRow, outBill, orderEntryDyn, transactionType);
                        //工位委外工序委外更新清单信息
                        if (null != techBill) {
                            // When a routing operation matches, its data overrides the operation
                            // fields copied from the feed row.
                            updateMftStockEntry(newStockEntry, techBill);
                        }
                        stockentrys.add(newStockEntry);
                        //回写领料清单单据体标识
                        feedBillColRow.set("mainbillentryseq", newStockEntry.get("seq"));
                        // The row's mainbillentryid must be set before insertXmftOrderLog runs,
                        // because the log reads its entry references from the row.
                        feedBillColRow.set("mainbillentryid", newStockEntry.getLong("id"));

                        // 回写工序信息
                        feedBillColRow.set("workprocedureid", newStockEntry.get("workprocedureid"));
                        // Copied back after any routing override, so the feed row shows the
                        // operation values the entry finally holds.
                        feedBillColRow.set("operationdesc", newStockEntry.get("operationdesc"));
                        feedBillColRow.set("oprworkcenter", newStockEntry.get("oprworkcenter"));
                        feedBillColRow.set("workstation", newStockEntry.get("workstation"));
                        feedBillColRow.set("processseq", newStockEntry.get("processseq"));
                        feedBillColRow.set(outEntryOprnoEntity, newStockEntry.get("oprno"));

                        // Marks the row as written back. packageWriteBackList skips only C, but
                        // the non-zero mainbillentryid set above already keeps the row from being
                        // picked again.
                        feedBillColRow.set("updatestockresult", "B");
                        String reqApplyEntityStr = feedBillColRow.getString("srcbillentity");
                        // Rows created from the apply bill keep their source link; other rows are
                        // repointed so their source becomes the new list entry and its list.
                        if (!reqApplyEntity.equals(reqApplyEntityStr)){
                            feedBillColRow.set("srcbillentryid", newStockEntry.get("id"));
                            feedBillColRow.set("srcbillid", stockDym.get("id"));
                        }
                        // One change log per new entry, built after the row's references are set.
                        xStockLogList.add(insertXmftOrderLog(newStockEntry, feedBillColRow, stockDym, outBill));

                        //组织数据追溯关系数据
                        Map<String, Object> linkMap = new HashMap<>(16);
                        // Each link pairs the new entry as source with the feed row as target;
                        // BotpRowLinkUtils rebuilds the link rows from this list below.
                        linkMap.put("sbillid", stockDym.get("id"));
                        linkMap.put("sbillentryid", newStockEntry.get("id"));
                        linkMap.put("tbillid", null == outBill ? 0L : outBill.get("id"));
                        linkMap.put("tbillentryid", feedBillColRow.get("id"));
                        linkMap.put("tseq", feedBillColRow.get("seq"));
                        linkList.add(linkMap);
                        newEntryIdIndex++;
                    }
                }
            }
            stockList.add(stockDym);
        }
        // 更新生产领料
        OperationResult saveOperate = SaveServiceHelper.saveOperate(stockEntity, stockList.toArray(new DynamicObject[stockList.size()]), OperateOption.create());
        // 生产领料回填后的处理，若保存失败，终止后续操作
        if (!saveOperate.isSuccess()) {
            // On a failed save, the error detail is thrown, and no logs, feed bills or links are
            // saved.
            throw new KDBizException(OrderOpUtils.getErrDetail(saveOperate));
        }
        // 更新回填日志
        if (CollectionUtils.isNotEmpty(xStockLogList)) {
            // Logs, feed bills and links are saved only when at least one entry was created, which
            // is exactly when the log list is non-empty.
            SaveServiceHelper.save(xStockLogList.toArray(new DynamicObject[xStockLogList.size()]));
            // 更新补料单分录
            SaveServiceHelper.save(outBills.toArray(new DynamicObject[outBills.size()]));
            // 更新数据追溯关系
            if (CollectionUtils.isNotEmpty(linkList)) {
                // Rebuilds link rows between feed entries and list entries for every pair
                // collected above.
                BotpRowLinkUtils.batchFixRowLinkDB(outEntity, outEntryEntity, stockEntity, stockEntryEntity, linkList);
            }
        }
    }

    /**
     * 生成生产领料清单变更日志
     */
    private DynamicObject insertXmftOrderLog(DynamicObject stockentry, DynamicObject row, DynamicObject stockDym, DynamicObject feedBill) {
        // New object of the current log entity, filled for an entry that was just added.
        return dealXMftOrderChangeLog(BusinessDataServiceHelper.newDynamicObject(xstocklogEntity), stockentry, stockDym, row, feedBill);
    }

    /**
     * 处理生产领料清单的变更日志
     *
     * @param xmftstocklog 领料变更日志
     * @param stockentry   库存清单分录行
     * @param stockDym     库存清单
     * @param row          补料单分录行
     * @param feedBill     补料单
     */
    private DynamicObject dealXMftOrderChangeLog(DynamicObject xmftstocklog, DynamicObject stockentry, DynamicObject stockDym, DynamicObject row, DynamicObject feedBill) {

        xmftstocklog.set("stockchangeid", feedBill.getPkValue());
        xmftstocklog.set("stockchangeentryid", row.getPkValue());
        xmftstocklog.set("org", stockDym.get("org"));
        // Needs org set just above. The change number comes from the numbering rule for the log
        // entity in that org; without one it falls back to mo_ plus the feed row id, so row 123
        // gives mo_123.
        String number = MPDMMftGenStocksUtils.getAutoNumber(xmftstocklog, xmftstocklog.getDynamicObject("org").getPkValue().toString(), xstocklogEntity);
        if (number == null) {
            number = "mo_" + row.getPkValue();
        }
        xmftstocklog.set("changeno", number);
        xmftstocklog.set("billstatus", "C");
        //审核人员
        xmftstocklog.set("creator", feedBill.get("auditor"));

        xmftstocklog.set("reason", xStocklogReasonEntity);
        xmftstocklog.set("createtime", feedBill.get("bookdate"));
        // Entry and list references come from the feed row, whose mainbillentryid
        // writeBackMftStock has just set to the new entry.
        xmftstocklog.set("entryidf", row.getLong("mainbillentryid"));
        xmftstocklog.set("stockno", row.getString("mainbillnumber"));
        xmftstocklog.set("stockentryid", row.getLong("mainbillentryid"));
        xmftstocklog.set("stockid", row.getLong("mainbillid"));
        xmftstocklog.set("stockchangeentryseq", row.getLong("mainbillid"));
        DynamicObjectCollection entryentity = xmftstocklog.getDynamicObjectCollection(xstocklogEntryEntity);
        DynamicObject addNew = entryentity.addNew();
        createStockChangeLogEntry(addNew, stockentry);
        return xmftstocklog;
    }

    /**
     * 生成变更日志分录行
     * @param addNew 领料变更日志分录行
     * @param stockentry  组件清单分录
     */
    private void createStockChangeLogEntry(DynamicObject addNew, DynamicObject stockentry) {
        // Same rule as the replacement variant: the unit's precision, or 4 when the entry has no
        // unit.
        DynamicObject materialUnitid = stockentry.getDynamicObject("materialunitid");
        int precision = materialUnitid == null ? 4 : materialUnitid.getInt("precision");
        // Change type A marks an added entry. Here issuemode is the entry's own mode rendered by
        // replaceIssuemode, so A shows the production issue label.
        addNew.set("entrychangetype", "A");
        addNew.set("materialid", stockentry.get("materialid"));
        addNew.set("qtytype", stockentry.get("qtytype"));
        addNew.set("useratio", stockentry.get("useratio"));
        addNew.set("qtynumerator", addNewEntryValue(stockentry.get("qtynumerator"), "qtynumerator", precision));
        addNew.set("qtydenominator", addNewEntryValue(stockentry.get("qtydenominator"), "qtydenominator", precision));
        addNew.set("wastagerateformula", addNewEntryValue(stockentry.get("wastagerateformula"), "wastagerateformula", precision));
        addNew.set("fixscrap", addNewEntryValue(stockentry.get("fixscrap"), "fixscrap", precision));
        addNew.set("scraprate", addNewEntryValue(stockentry.get("scraprate"), "scraprate", precision));
        addNew.set("standqty", addNewEntryValue(stockentry.get("standqty"), "standqty", precision));
        //承接单据数量
        addNew.set("demandqty", addNewEntryValue(stockentry.get("demandqty"), "demandqty", precision));
        addNew.set("unissueqty", addNewEntryValue(stockentry.get("unissueqty"), "unissueqty", precision));
        addNew.set("useqty", addNewEntryValue(stockentry.get("useqty"), "useqty", precision));
        addNew.set("wipqty", addNewEntryValue(stockentry.get("wipqty"), "wipqty", precision));
        addNew.set("supplymode", addNewEntryValue(stockentry.get("supplymode"), "supplymode", precision));
        addNew.set("supplierid", addNewEntryValue(stockentry.get("supplierid"), "supplierid", precision));
        addNew.set("supplyorgid", addNewEntryValue(stockentry.get("supplyorgid"), "supplyorgid", precision));
        addNew.set("warehouseid", addNewEntryValue(stockentry.get("warehouseid"), "warehouseid", precision));
        //货位
        addNew.set("location", addNewEntryValue(stockentry.get("location"), "location", precision));
        addNew.set("outorgunitid", addNewEntryValue(stockentry.get("outorgunitid"), "outorgunitid", precision));
        addNew.set("outwarehouseid", addNewEntryValue(stockentry.get("outwarehouseid"), "outwarehouseid", precision));
        addNew.set("outlocation", addNewEntryValue(stockentry.get("outlocation"), "outlocation", precision));
        addNew.set("issuemode", addNewEntryValue(stockentry.get("issuemode"), "issuemode", precision));
        addNew.set("isbackflush", addNewEntryValue(stockentry.get("isbackflush"), "isbackflush", precision));
        addNew.set("isbulkmaterial", addNewEntryValue(stockentry.get("isbulkmaterial"), "isbulkmaterial", precision));
        addNew.set("iskeypart", addNewEntryValue(stockentry.get("iskeypart"), "iskeypart", precision));
        addNew.set("overissuecontrl", addNewEntryValue(stockentry.get("overissuecontrl"), "overissuecontrl", precision));
        addNew.set("issinhighlimit", addNewEntryValue(stockentry.get("issinhighlimit"), "issinhighlimit", precision));
        addNew.set("extraratioqty", addNewEntryValue(stockentry.get("extraratioqty"), "extraratioqty", precision));
        addNew.set("issinlowlimit", addNewEntryValue(stockentry.get("issinlowlimit"), "issinlowlimit", precision));
        addNew.set("lackraitioqty", addNewEntryValue(stockentry.get("lackraitioqty"), "lackraitioqty", precision));
        //承接单据需求日期
        addNew.set("demanddate", addNewEntryValue(stockentry.get("demanddate"), "demanddate", precision));
        addNew.set("processseq", addNewEntryValue(stockentry.get("processseq"), "processseq", precision));

        addNew.set("oprno", addNewEntryValue(stockentry.get("oprno"), "oprno", precision));
    }

    /**
     * 组装日志信息
     *
     * @param newValue 当前的数据
     */
    public static String addNewEntryValue(Object newValue, String colName, int precision) {
        // Turns a field value into log text. A null value, or one that renders as empty, ends as
        // the localised none label.
        String newValueString = "";
        if (null != newValue) {
            // Referenced objects render as the master's name for materialid, as the name when the
            // object's text contains ,name,, and otherwise as the primary key.
            if (newValue instanceof DynamicObject) {
                if ("materialid".equals(colName)) {
                    newValueString = ((DynamicObject)newValue).getString("masterid.name");
                } else if (newValue.toString().contains(",name,")) {
                    newValueString = ((DynamicObject)newValue).getString("name");
                } else {
                    newValueString = ((DynamicObject)newValue).getPkValue().toString();
                }
            } else if (newValue instanceof Boolean) {
                // Type checks run before the column-name checks, so the code-mapping branches only
                // see values that are not objects, booleans or dates.
                newValueString = replaceBooleanField(newValue);
            } else if (newValue instanceof Date) {
                // Dates print with slashes and a 24-hour time without seconds.
                newValueString = (new SimpleDateFormat("yyyy/MM/dd HH:mm")).format((Date)newValue);
            } else if (StringUtils.equals("supplymode", colName)) {
                newValueString = replaceSupplyMode(newValue);
            } else if (StringUtils.equals("wastagerateformula", colName)) {
                newValueString = replaceWastagerateFormula(newValue);
            } else if (StringUtils.equals("overissuecontrl", colName)) {
                newValueString = replaceOverissueContrl(newValue);
            } else if (StringUtils.equals("issuemode", colName)) {
                newValueString = replaceIssuemode(newValue);
            } else if (StringUtils.equals("isbackflush", colName)) {
                newValueString = replaceIsbackflush(newValue);
            } else if (StringUtils.equals("scraprate", colName)) {
                // scraprate drops trailing zeros and never uses exponent form, and the precision
                // cap does not apply: 5.5000 prints as 5.5, and 100.00 strips to 1E+2 but prints
                // as 100.
                newValueString = ((BigDecimal)newValue).stripTrailingZeros().toPlainString();
            } else if (newValue instanceof BigDecimal) {
                // The scale is capped at the unit precision and rounded half up. With
                // precision 4, 12.345678 becomes 12.3457, while 1.25 keeps scale 2. A negative
                // scale survives: 1E+3 has scale -3 and prints as "1E+3".
                int scale = ((BigDecimal)newValue).scale();
                int scalePrecision = scale > precision ? precision : scale;
                BigDecimal newValueBigDecimal = ((BigDecimal)newValue).setScale(scalePrecision, RoundingMode.HALF_UP);
                newValueString = newValueBigDecimal.toEngineeringString();
            } else {
                newValueString = newValue.toString();
            }
        }

        // An empty result, including an empty string value, becomes the none label.
        if (newValueString.isEmpty()) {
            newValueString = ResManager.loadKDString("无", "OutUpdateStockService_2", "scmc-mm-mdc", new Object[0]);
        }
        return newValueString;
    }

    /**
     * 组件倒冲
     */
    public static String replaceIsbackflush(Object oldValue) {
        // Replaces A, then B, then C across the whole string, so a bare code such as B becomes the
        // always-backflush label.
        return oldValue.toString().replace("A", ResManager.loadKDString("不倒冲", "OutUpdateStockService_3", "bd-mpdm-common", new Object[0])).replace("B",
            ResManager.loadKDString("始终倒冲", "OutUpdateStockService_4", "bd-mpdm-common", new Object[0])).replace("C", ResManager.loadKDString("工作中心决定是否倒冲", "OutUpdateStockService_5", "bd-mpdm-common", new Object[0]));
    }

    /**
     * 领料方式
     */
    public static String replaceIssuemode(Object oldValue) {
        // A, B and C become the production issue, direct delivery and no issue labels; the C label
        // is loaded from a different resource project than the other two.
        return oldValue.toString().replace("A", ResManager.loadKDString("生产领料", "OutUpdateStockService_6", "bd-mpdm-common", new Object[0])).replace("B",
            ResManager.loadKDString("直送", "OutUpdateStockService_7", "bd-mpdm-common", new Object[0])).replace("C", ResManager.loadKDString("不领料", "OutUpdateStockService_8", "mmc-pom-common", new Object[0]));
    }

    /**
     * 超发控制
     */
    public static String replaceOverissueContrl(Object oldValue) {
        // Only A and B are mapped; any other text passes through unchanged.
        return oldValue.toString().replace("A", ResManager.loadKDString("可超发", "OutUpdateStockService_9", "bd-mpdm-common", new Object[0])).replace("B",
            ResManager.loadKDString("不可超发", "OutUpdateStockService_10", "bd-mpdm-common", new Object[0]));
    }

    /**
     * 损耗率公式转变
     */
    public static String replaceWastagerateFormula(Object oldValue) {
        // A maps to the standard-quantity divided by one-minus-loss-rate formula text, B to
        // standard quantity times one-plus-loss-rate.
        return oldValue.toString().replace("A", ResManager.loadKDString("标准用量/（1-损耗率（%））", "OutUpdateStockService_11", "bd-mpdm-common", new Object[0])).replace("B",
            ResManager.loadKDString("标准用量*（1+损耗率（%））", "OutUpdateStockService_12", "bd-mpdm-common", new Object[0]));
    }

    /**
     * 布尔类型字段
     */
    public static String replaceBooleanField(Object oldValue) {
        // Works on the value's text, so false and true become the localised no and yes labels.
        return oldValue.toString().replace("false", ResManager.loadKDString("否", "OutUpdateStockService_13", "bd-mpdm-common", new Object[0])).replace("true",
            ResManager.loadKDString("是", "OutUpdateStockService_14", "bd-mpdm-common", new Object[0]));
    }

    /**
     * 供应模式
     */
    public static String replaceSupplyMode(Object oldValue) {
        // Supply mode holds an entity key. The customer, org and supplier keys become their
        // labels, and any other key stays as written.
        return oldValue.toString().replace("bd_customer", ResManager.loadKDString("客户", "OutUpdateStockService_15", "bd-mpdm-common", new Object[0])).replace("bos_org",
            ResManager.loadKDString("业务单元", "OutUpdateStockService_16", "bd-mpdm-common", new Object[0])).replace("bd_supplier", ResManager.loadKDString("供应商", "OutUpdateStockService_17", "bd-mpdm-common", new Object[0]));
    }

    /**
     * 根据补料单分录给新的领料清单分录赋值
     *
     * @param stockEntry      新的领料清单分录
     * @param addStockEntry   补料单分录
     * @param addBillHead     补料单
     * @param orderEntryDyn   生产订单分录
     * @param transactionType 生产事务类型
     */
    private void insertEntryData(DynamicObject stockEntry, DynamicObject addStockEntry, DynamicObject addBillHead, DynamicObject orderEntryDyn, DynamicObject transactionType
    ) {
        // isconsiderloss is passed to calculateDemadQty and decides whether loss enters the demand
        // quantity.
        boolean isconsiderloss = transactionType.getBoolean("isconsiderloss");
        DynamicObject materialInv = addStockEntry.getDynamicObject("material");
        DynamicObject mftmaterial = null;
        Long masterid = 0L;
        // Without a material or master, masterid stays 0 and materialid is set to null. Otherwise
        // the manufacturing material record for the bill's bizorg is read through the cache,
        // limited to enable 1 and status C.
        if (null != materialInv && null != materialInv.getDynamicObject("masterid")) {
            //物料主数据
            masterid = addStockEntry.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
            DynamicObject bizorg = addBillHead.getDynamicObject("bizorg");
            QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.parseLong(bizorg.getPkValue().toString()));
            mftmaterialFilter.and(new QFilter("masterid", "=", masterid));
            mftmaterialFilter.and(new QFilter("enable", "=", "1"));
            mftmaterialFilter.and(new QFilter("status", "=", "C"));

            //生产管理物料
            mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] {mftmaterialFilter});
        }
        stockEntry.set("materielmasterid", masterid);

        stockEntry.set("materialid", mftmaterial);
        stockEntry.set("entryconfiguredcode", addStockEntry.getDynamicObject("configuredcode"));
        //批号
        stockEntry.set("batchno", addStockEntry.getString("lotnumber"));
        stockEntry.set("lot", addStockEntry.get("lot"));
        //需求类型
        String qtytype = "A";
        // New entries get quantity type A and a use ratio of 100; the ratio is divided by 100 to
        // 1.0000 before calculateStandQty.
        stockEntry.set("qtytype", qtytype);
        BigDecimal useratio = new BigDecimal(100);
        stockEntry.set("useratio", useratio);
        //分子
        BigDecimal qtynumerator = addStockEntry.getBigDecimal("baseqty");
        // The fed base quantity is the numerator and the order's base quantity the denominator.
        // Feeding 5 against an order of 100 stores 5 over 100, and feedingqty also starts at 5.
        stockEntry.set("qtynumerator", qtynumerator);

        //母件生产数量
        BigDecimal orderQty = orderEntryDyn.getBigDecimal("baseqty");
        BigDecimal qtydenominator = orderQty;
        //分母
        stockEntry.set("qtydenominator", orderQty);
        //损耗率公式
        String wastagerateformula = "A";
        stockEntry.set("wastagerateformula", wastagerateformula);
        //暂时用基本单位
        DynamicObject unit = addStockEntry.getDynamicObject("baseunit");
        //单位精度
        int precision = MPDMMftGenStocksUtils.getPrecision(unit);
        stockEntry.set("materialunitid", unit);
        stockEntry.set("rejectedqty", BigDecimal.ZERO);
        stockEntry.set("feedingqty", qtynumerator);

        stockEntry.set("allotqty", BigDecimal.ZERO);
        //可用负
        stockEntry.set("iscannegative", "0");
        stockEntry.set("childauxpropertyid", addStockEntry.getDynamicObject("auxpty"));
        // Supply mode and supplier come from the row's owner type and owner; the supplying org is
        // the feed bill's org.
        stockEntry.set("supplymode", addStockEntry.getString("outownertype"));
        stockEntry.set("supplierid", addStockEntry.getDynamicObject("outowner"));
        stockEntry.set("supplyorgid", addBillHead.getDynamicObject("org"));
        stockEntry.set("warehouseid", addStockEntry.getDynamicObject("warehouse"));
        stockEntry.set("location", addStockEntry.getDynamicObject("location"));
        stockEntry.set("ecostcenter", addStockEntry.get("ecostcenter"));
        // Fixed defaults for a fed entry: issue mode A, backflush A, over-issue control B, and no
        // stock allot, bulk or key-part flag. The replace helpers render these codes in the log.
        stockEntry.set("isstockallot", "0");
        stockEntry.set("issuemode", "A");
        stockEntry.set("isbulkmaterial", "0");
        stockEntry.set("isbackflush", "A");
        stockEntry.set("iskeypart", "0");
        stockEntry.set("overissuecontrl", "B");
        stockEntry.set("leadtime", BigDecimal.ZERO);
        // The bill's need time wins, and the order entry's planned start is used only when it is
        // null.
        Date demanddate = addBillHead.getDate("needtime");
        if (null == demanddate) {
            demanddate = orderEntryDyn.getDate("planbegintime");
        }
        stockEntry.set("demanddate", demanddate);
        stockEntry.set("ismainreplace", "0");

        // Operation number and process sequence are copied from the row, and updateMftStockEntry
        // later matches routing rows on these two values.
        String oprno = addStockEntry.getString(outEntryOprnoEntity);
        stockEntry.set("oprno", oprno);

        String processseq = addStockEntry.getString("processseq");
        stockEntry.set("processseq", processseq);

        stockEntry.set("rework", addStockEntry.get("isrework"));

        stockEntry.set("sourcetype", "D");
        stockEntry.set("oprworkcenter", addStockEntry.get("oprworkcenter"));
        //标准用量公式
        BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype, useratio.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP), orderQty, qtynumerator, qtydenominator);
        stockEntry.set("standqty", standqty);

        // scraprate and fixscrap are not set above, so demand is calculated from whatever the new
        // entry holds by default.
        BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
        BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
        //需求数量
        BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
        // Over-issue limit is demand × (1 + issinhighlimit/100), and the short-issue floor is
        // demand × (1 - issinlowlimit/100), each percentage divided to four decimals. With demand
        // 50 and limits of 10, they give 55.0000 and 45.0000. Both limits keep the new entry's
        // default values.
        stockEntry.set("demandqty", demandqty);

        //超发上限=需求数量*（1+超发上限百分比）
        stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(stockEntry.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP))));
        //短发下限=需求数量*（1-短发下限百分比）
        stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(stockEntry.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP))));

        // Issued, sendable, unissued, used and WIP quantities are derived from the entry as filled
        // so far; useqty also takes the order entry id, the transaction type and the order entity.
        stockEntry.set("actissueqty", MPDMMftGenStocksUtils.aculActissueQty(stockEntry));
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        // 已用量 汇总
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntryDyn.getPkValue(), transactionType,orderEntity));
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
    }

    /**
     * 组装补料单分录与补料单的关系，并查询生产订单的事务类型是否回写领料清单
     */
    private void packageWriteBackCondition(List<DynamicObject> outBills, Map<Long, DynamicObject> feedEntryAndBillMap, Map<Long, Boolean> orderIdAndTransIsUpdateStockMap) {
        //2.2.1   组装单据编号与生产订单的关系，条件列表
        //生产订单ids
        Set<Long> orderIds = new HashSet<>(16);
        // Every entry of every bill adds its order id; the entry-to-bill map is filled only when
        // the caller passes one.
        if (CollectionUtils.isNotEmpty(outBills)) {
            for (DynamicObject outBill : outBills) {
                //通过补料单的分录行取生产订单的id，从而取到对应的生产订单的业务类型
                DynamicObjectCollection entryCol = outBill.getDynamicObjectCollection(outEntryEntity);
                for (DynamicObject eColRow : entryCol) {
                    if (null != entryCol && null != feedEntryAndBillMap) {
                        feedEntryAndBillMap.put(eColRow.getLong("id"), outBill);
                    }
                    orderIds.add(eColRow.getLong("manubillid"));
                }
            }
        }
        //2.2.2 查询生产订单下业务类型
        if (CollectionUtils.isNotEmpty(orderIds)) {
            QFilter qFilter = new QFilter("id", "in", orderIds);
            String selectFields = "id,transactiontype.isoffrequpdatestock";
            // Reads only id and the transaction type flag; try-with-resources closes the DataSet
            // even when reading fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderIdAndTransIsUpdateStockMap", orderEntity, selectFields, new QFilter[] {qFilter}, "")) {
                while (dataSet.hasNext()) {
                    Row mftRow = dataSet.next();
                    orderIdAndTransIsUpdateStockMap.put(mftRow.getLong("id"), mftRow.getBoolean("transactiontype.isoffrequpdatestock"));
                }
            }
        }
    }

    /**
     * 包装请求参数回写生产领料清单分录行
     * 2.2.3   遍历补料单的分录行,包装满足回写条件的补料单的分录行
     */
    private List<DynamicObject> packageWriteBackList(List<DynamicObject> outBills, Map<Long, Boolean> orderIdAndTransIsUpdateStockMap) {
        List<DynamicObject> writeBackList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(outBills) && null != orderIdAndTransIsUpdateStockMap) {
            for (DynamicObject outBill : outBills) {
                //冲销的补料单不进行处理
                boolean isChargeOff = outBill.getBoolean("ischargeoff");
                // Charge-off bills contribute no rows.
                if (isChargeOff) {
                    continue;
                }
                DynamicObjectCollection entryCol = outBill.getDynamicObjectCollection(outEntryEntity);
                for (DynamicObject eColRow : entryCol) {
                    boolean isUpdateStock = false;
                    // 新增的标志
                    boolean isadd = eColRow.getBoolean("isadd");
                    //获取生产订单的业务类型
                    long manubillid = eColRow.getLong("manubillid");
                    String updatestockresult = eColRow.getString("updatestockresult");
                    if (null != orderIdAndTransIsUpdateStockMap) {
                        isUpdateStock = null == orderIdAndTransIsUpdateStockMap.get(manubillid) ? false : orderIdAndTransIsUpdateStockMap.get(manubillid).booleanValue();
                    }
                    // 回写条件：领料清单分录ID为空 && 新增行 && 事务类型回写领料清单 && 回写标志不为C
                    long stockentryid = eColRow.getLong("mainbillentryid");
                    // A row qualifies when it has no list entry yet (mainbillentryid 0), isadd is
                    // set, its order's flag is true and updatestockresult is not C. An added row
                    // already written back has a non-zero mainbillentryid and is skipped.
                    if (stockentryid == 0 && isadd && isUpdateStock
                        && !"C".equals(updatestockresult)) {
                        writeBackList.add(eColRow);
                    }
                }
            }
        }
        return writeBackList;
    }

    /**
     * 修改领料清单
     * @param stockBillEntry 生产领料清单分录行
     * @param load 工艺路线
     */
    private void updateMftStockEntry(DynamicObject stockBillEntry, DynamicObject load) {
        DynamicObjectCollection workPlanEntrys = load.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject workPlanEntry : workPlanEntrys) {
            // A blank or non-numeric processseq counts as 0; oprparent is parsed strictly, and a
            // non-numeric value there throws NumberFormatException.
            String seqStr = stockBillEntry.getString("processseq");
            int seqInt = NumberUtils.toInt(seqStr);
            // A routing row matches when its oprparent equals the entry's sequence and its oprno
            // equals the entry's. Each match overwrites the operation fields, so the last matching
            // row wins.
            if (Integer.parseInt(workPlanEntry.getString("oprparent")) == seqInt && StringUtils.equals(workPlanEntry.getString("oprno"), stockBillEntry.getString("oprno"))) {
                stockBillEntry.set("oprno", workPlanEntry.get("oprno"));
                stockBillEntry.set("processseq", workPlanEntry.get("oprparent"));
                stockBillEntry.set("oprworkcenter", workPlanEntry.get("oprworkcenter"));
                stockBillEntry.set("machiningtype", workPlanEntry.get("machiningtype"));
                stockBillEntry.set("outsupplier", workPlanEntry.get("supplier"));
                stockBillEntry.set("workprocedureid", workPlanEntry.get("oproperation"));
                stockBillEntry.set("workstation", workPlanEntry.get("workstation"));
                stockBillEntry.set("operationdesc", workPlanEntry.get("oprdescription"));
            }
        }
    }

    /**
     * 清除单据行和追溯关系
     *
     * @param deleteEntrys 补料单中的领料清单分录行
     * @param reqOutBills  需求单据
     */
    private void clearStockEntryInfo(Set<DynamicObject> deleteEntrys, List<DynamicObject> reqOutBills) {
        // Does nothing without rows to clear.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deleteEntrys) && null != reqOutBills) {
            // The target type is read from the first bill, and the table ids for the feed entry,
            // list entry and both headers scope the SQL deletes below.
            String tBillType = reqOutBills.get(0).getDynamicObjectType().getName();
            // 需求辅助单据id
            Long tTableId = ConvertMetaServiceHelper.loadTableDefine(tBillType, outEntryEntity).getTableId();
            // 组件清单分录id
            Long sTableId = ConvertMetaServiceHelper.loadTableDefine(stockEntity, stockEntryEntity).getTableId();
            // 需求主单据id
            Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tBillType).getTableId();
            // 组件清单id
            Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(stockEntity).getTableId();
            List<Object[]> deleteList = new ArrayList<>(10);
            Map<Long, Set<Long>> deleteMap = new HashMap<>(16);
            for (DynamicObject reqOutBill : reqOutBills) {
                // 1:需求辅助单据行数据
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection(outEntryEntity);
                // 需求主单据ID
                Long reqOutBillId = reqOutBill.getLong("id");
                for (DynamicObject billEntry : billEntrys) {
                    // 领料清单id
                    Long mainbillid = billEntry.getLong("mainbillid");
                    // 判断是否是本次删除生产领料清单下游的补料单分录数据
                    // 新增的标志
                    boolean isadd = billEntry.getBoolean("isadd");
                    // Only added rows chosen for deletion are cleared; deleteEntrys holds row
                    // objects from these same bills. After mainbillentryid is cleared and
                    // updatestockresult reset to A, the row passes the packageWriteBackList test
                    // again on a later audit.
                    if (isadd && deleteEntrys.contains(billEntry)) {
                        // 1:清除单据体中的id号信息，并将其更新数据追溯关系
                        billEntry.set("mainbillentryid", null);
                        //生产领料清单分录行
                        billEntry.set("mainbillentryseq", null);
                        //生产领料回写标志
                        billEntry.set("updatestockresult", "A");
                        String reqApplyEntityStr = billEntry.getString("srcbillentity");
                        if (!reqApplyEntity.equals(reqApplyEntityStr)){
                            billEntry.set("srcbillentryid", null);
                        }
                        // 2:移除单据行和领料清单的体关系，并记录需要删除的数据追溯关系
                        Set<DynamicObject> deleteSet = new HashSet<>(16);
                        // Only link rows whose source table is the list entry table are removed;
                        // links to other sources stay.
                        DynamicObjectCollection tagLinkRows = (DynamicObjectCollection)billEntry.get("billentry_lk");
                        for (DynamicObject tagLinkRow : tagLinkRows) {
                            if (sTableId.equals(tagLinkRow.getLong("billentry_lk_stableid"))) {
                                deleteSet.add(tagLinkRow);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(deleteSet)) {
                            tagLinkRows.removeAll(deleteSet);
                        }
                        // 建立对应关系，方便统一删除追溯关系
                        Set<Long> temp = deleteMap.get(reqOutBillId);
                        // Groups list ids by feed bill id; for example, bill 5 with two rows
                        // pointing to list 9 yields one pair, (5, 9).
                        if (null == temp) {
                            temp = new HashSet<>(16);
                        }
                        temp.add(mainbillid);
                        deleteMap.put(reqOutBillId, temp);
                    }
                }
            }

            for (Map.Entry<Long, Set<Long>> setEntry : deleteMap.entrySet()) {
                Long key = setEntry.getKey();
                Set<Long> value = setEntry.getValue();
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(value)) {
                    for (Long aLong : value) {
                        deleteList.add(new Object[] {key, aLong});
                    }
                }
            }
            // Every bill is saved, including bills with no cleared row, before the link and
            // tracker records are deleted.
            SaveServiceHelper.save(reqOutBills.toArray(new DynamicObject[reqOutBills.size()]));
            // 3:清除数据追溯关系数据,直链关系以及拓扑关系
            if (deleteList.size() > 0) {
                // Each (feed bill id, list id) pair removes matching link records in the scm
                // database, then the header tracker records in the sys database.
                String sql = "delete from " + outTcTable + " where fttableid = " + tTableId + " and fstableid = " + sTableId + " and ftbillid = ? and fsbillid = ?";
                DBRoute scmRoute = new DBRoute("scm");
                DB.executeBatch(scmRoute, sql, deleteList);

                String trackerSql = "delete from t_botp_billtracker where fttableid = " + tMainTableId + " and fstableid = " + sMainTableId + " and ftbillid = ? and fsbillid = ?";
                DBRoute sysRoute = new DBRoute("sys");
                DB.executeBatch(sysRoute, trackerSql, deleteList);
            }
        }
    }

    /**
     * 删除对应的领料清单
     *
     * @param stockEntryIds 补料单的组件清单分录 mainbillentryids
     */
    private void deleteStockEntrys(Set<Long> stockEntryIds) {
        // Empty input skips loading, saving and log deletion.
        if (null != stockEntryIds && org.apache.commons.collections4.CollectionUtils.isNotEmpty(stockEntryIds)) {
            Set<String> deleteStockEntrySet = new HashSet<>(16);
            // 查询补料明细下的组件分录id对应的生产领料清单
            QFilter qFilter = new QFilter("stockentry.id", "in", stockEntryIds);
            // Loads lists containing any of the entries. Matching entries are removed in memory,
            // and every loaded list is saved, even one with no match.
            Map<Object, DynamicObject> pomMftstockMap = BusinessDataServiceHelper.loadFromCache(stockEntity, new QFilter[] {qFilter});
            // 3:删除生产领料清单 以及领料清单变更日志
            if (null != pomMftstockMap) {
                List<DynamicObject> saveDyn = new ArrayList<>(16);
                for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : pomMftstockMap.entrySet()) {
                    DynamicObject mftStockBill = dynamicObjectEntry.getValue();
                    List<DynamicObject> removeEntrys = new ArrayList<>(16);
                    DynamicObjectCollection stockEntrys = mftStockBill.getDynamicObjectCollection(stockEntryEntity);
                    for (DynamicObject stockEntry : stockEntrys) {
                        // The id is also kept as text, because the log filter below uses this
                        // string set.
                        if (stockEntryIds.contains(stockEntry.getLong("id"))) {
                            removeEntrys.add(stockEntry);
                            // 清单分录id
                            deleteStockEntrySet.add(stockEntry.getString("id"));
                        }
                    }
                    if (removeEntrys.size() > 0) {
                        stockEntrys.removeAll(removeEntrys);
                    }
                    saveDyn.add(mftStockBill);
                }
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(saveDyn)) {
                    SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[saveDyn.size()]));
                }
            }
            // Deletes every change log whose stockentryid is a removed entry, whether it was
            // written for an addition or a replacement.
            QFilter xLogQFilter = new QFilter("stockentryid", "in", deleteStockEntrySet);
            // 删除生产领料清单变更日志
            DeleteServiceHelper.delete(xstocklogEntity, new QFilter[] {xLogQFilter});
        }
    }

    /**
     * 查询补料单中需要删除的生产领料清单分录行
     *
     * @param reqOutBills 补料单
     * @return 可以删除的补料单分录行
     */
    private Set<DynamicObject> queryDeleteSrcStockEntrys(List<DynamicObject> reqOutBills) {
        Set<DynamicObject> result = new HashSet<>(16);
        // A null list returns an empty set.
        if (null != reqOutBills) {
            // 组件清单单据id
            Set<Long> srcStockBillIds = new HashSet<>(16);
            // 组件清单分录id
            Set<Long> srcStockEntryIds = new HashSet<>(16);
            // 是否只查询直链的数据
            boolean onlyDirtLink = false;
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    srcStockBillIds.add(billEntry.getLong("mainbillid"));
                    srcStockEntryIds.add(billEntry.getLong("mainbillentryid"));
                }
            }
            // onlyDirtLink is false, so findTrackInfo leaves the tracking option unset and returns
            // the downstream rows the tracker reports for each referenced list entry.
            Map<Long, Map<String, HashSet<Long>>> trackInfo =
                findTrackInfo(stockEntity, stockEntryEntity, srcStockBillIds, srcStockEntryIds, onlyDirtLink);
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    // Each row is judged on its own against the shared tracking map.
                    if (canBeDeleted(billEntry, trackInfo)) {
                        result.add(billEntry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断当前的单据行是否可以删除
     *
     * @param billEntry 当前单据行
     * @param trackInfo 数据追溯关系信息
     * @return boolean
     */
    private boolean canBeDeleted(DynamicObject billEntry, Map<Long, Map<String, HashSet<Long>>> trackInfo) {
        // Starts as deletable, so null input, or an added row whose entry has no tracked
        // downstream, returns true.
        boolean result = true;
        if (null != billEntry && null != trackInfo) {
            // 新增的标志
            boolean isAdd = billEntry.getBoolean("isadd");
            if (isAdd) {
                long srcStockEntryId = billEntry.getLong("mainbillentryid");
                long billEntryId = billEntry.getLong("id");
                long srcbillentryid = billEntry.getLong("srcbillentryid");
                String srcbillentity = billEntry.getString("srcbillentity");
                Map<String, HashSet<Long>> trackMap = trackInfo.get(srcStockEntryId);
                if (null != trackMap) {
                    for (Map.Entry<String, HashSet<Long>> hashSetEntry : trackMap.entrySet()) {
                        //单据标识
                        String billKey = hashSetEntry.getKey();
                        HashSet<Long> valueSet = hashSetEntry.getValue();
                        // 存在补料单下游
                        if (outEntity.equals(billKey)) {
                            // Tracked feed rows must all be this row. If entry 900 is tracked to
                            // feed rows {11}, row 11 can be deleted; if it is tracked to {11, 12},
                            // it cannot.
                            for (Long aLong : valueSet) {
                                if (!aLong.equals(billEntryId)) {
                                    // 添加其它下游，不能删除
                                    result = false;
                                    logger.info("含有其它下游补料单");
                                    break;
                                }
                            }
                        } else if (reqApplyEntity.equals(srcbillentity)) {
                            // 存在补料申请单下游
                            for (Long aLong : valueSet) {
                                // For a row taken from an apply bill, any non-feed downstream type
                                // must list only the row's own srcbillentryid.
                                if (!aLong.equals(srcbillentryid)) {
                                    // 添加其它下游，不能删除
                                    result = false;
                                    logger.info("含有其它下游领料申请单");
                                    break;
                                }
                            }
                        } else {
                            // Any other downstream type blocks deletion. The result never returns
                            // to true once it is false.
                            result = false;
                            logger.info("含有其它下游单：" + billKey);
                            break;
                        }
                    }
                }
            } else {
                // 非新增行不能删除
                result = false;
            }
        }
        return result;
    }

    /**
     * 根据源头单据体ids 查询
     *
     * @param entityNumber 动态业务数据标识
     * @param entryKey     单据体标识
     * @param billIds      单据ids
     * @param entryIds     单据体ids
     * @return 源分录id -> 下游单据标识 -> 下游分录ids
     */
    private Map<Long, Map<String, HashSet<Long>>> findTrackInfo(String entityNumber, String entryKey, Set<Long> billIds, Set<Long> entryIds, boolean onlyDirtLink) {
        Map<Long, Map<String, HashSet<Long>>> trackInfoMap = new HashMap<>(16);
        // Blank keys or empty id sets return an empty map without calling the tracker.
        if (StringUtils.isNotBlank(entityNumber) && StringUtils.isNotBlank(entryKey) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(billIds)
            && org.apache.commons.collections4.CollectionUtils.isNotEmpty(entryIds)) {
            OperateOption option = OperateOption.create();
            if (onlyDirtLink) {
                option.setVariableValue("botp_track_only_dirt_link", "true");
            }
            // Queries the downstream links of the list entries; each node gives a source entry and
            // its target nodes.
            List<BFRowLinkDownNode> bfRowLinkDownNodes =
                BFTrackerServiceHelper.loadLinkDownNodes(stockEntity, "stockentry", billIds.toArray(new Long[billIds.size()]), entryIds.toArray(new Long[entryIds.size()]), option);
            if (null != bfRowLinkDownNodes) {
                for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes) {
                    // 源头数据分录id
                    BFRowId sRowId = bfRowLinkDownNode.getRowId();
                    Long sEntryId = sRowId.getEntryId();
                    // Nodes for the same source entry merge into one inner map.
                    Map<String, HashSet<Long>> tempMap = trackInfoMap.get(sEntryId);
                    if (null == tempMap) {
                        tempMap = new HashMap<>(16);
                    }
                    // 目标节点集合
                    Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
                    for (Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> tIterator = tNodes.entrySet().iterator(); tIterator.hasNext();) {
                        Map.Entry<BFRowId, BFRowLinkDownNode> next = tIterator.next();
                        BFRowLinkDownNode value = next.getValue();
                        BFRowId rowId = value.getRowId();
                        Long entryId = rowId.getEntryId();
                        Long mainTableId = rowId.getMainTableId();
                        // Targets are grouped by the entity key found from their main table id,
                        // giving a map such as entry 900 to {feed bill key: {11}}.
                        String tEntityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();
                        HashSet<Long> tEntityIds = tempMap.get(tEntityNumber);
                        if (null == tEntityIds) {
                            tEntityIds = new HashSet<>(16);
                        }
                        tEntityIds.add(entryId);
                        tempMap.put(tEntityNumber, tEntityIds);
                    }
                    trackInfoMap.put(sEntryId, tempMap);
                }
            }
        }
        return trackInfoMap;
    }

}

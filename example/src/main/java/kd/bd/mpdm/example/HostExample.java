/*
 * Drives plug-ins and services the way the host would: main seeds a user and sets the request's
 * user and org, then runs operation plug-ins, the service factory, the version forms and the stock
 * services in turn, printing what each returns or leaves in the store. Each step saves the records
 * it needs before calling in, and later steps reuse earlier ones, as stockServices loads the org
 * 100 that operations saved, so the order of calls in main matters.
 */
package kd.bd.mpdm.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OutUpdateStockService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.formplugin.gantt.version.VersionListPlugin;
import kd.bd.mpdm.formplugin.gantt.version.VesionCreateEdit;
import kd.bd.mpdm.formplugin.gantt.version.VesionSelectEdit;
import kd.bd.mpdm.opplugin.materialplan.InterCollaborTypeSaveOp;
import kd.bd.mpdm.opplugin.prdsel.FeatureDefinitionSaveOp;
import kd.bd.mpdm.opplugin.proConfig.ConfigmatrixOp;
import kd.bd.mpdm.opplugin.proConfig.FeatureTypeOp;
import kd.bd.mpdm.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.OperationHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host: seeds a few records in the stand-in's store, runs each plug-in and service the
 * way the platform would call it, and prints what came back.
 */
public class HostExample {

    /**
     * User 1 and org 100 set here are what the code below gets as current user and org; org 100
     * itself is saved only inside operations, which must therefore run before stockServices.
     */
    public static void main(String[] args) {
        save(obj("bos_user", "id", 1L, "name", "Admin"));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        operations();
        services();
        versionForms();
        stockServices();
    }

    /**
     * Sets alternating name and value arguments on a new object of the entity; an odd count throws
     * on the missing last value.
     */
    private static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /**
     * Returns the saved object so saves can nest inside obj and rows calls.
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * Appends the rows to the bill's named entry collection and returns the bill, so a bill and
     * its rows can be built in one expression.
     */
    private static DynamicObject rows(DynamicObject bill, String entry, DynamicObject... rows) {
        bill.getDynamicObjectCollection(entry).addAll(Arrays.asList(rows));
        return bill;
    }

    /**
     * OperationHost.run maps each entity to its errors; each is printed by its number field, with
     * the word saved whenever the error list is empty, whatever the operation key.
     */
    private static void run(AbstractOperationServicePlugIn plugIn, String operationKey, DynamicObject... entities) {
        OperationHost.run(plugIn, operationKey, entities).forEach((entity, errors) ->
            System.out.println(plugIn.getClass().getSimpleName() + " " + operationKey + " " + entity.getString("number") + ": "
                + (errors.isEmpty() ? "saved" : errors)));
    }

    private static void operations() {
        DynamicObject org = save(obj("bos_org", "id", 100L, "name", "Plant"));
        // The two records differ in type and in whether supply_org is set; the supplier org is
        // saved on the spot so it can be referenced.
        run(new InterCollaborTypeSaveOp(), "save", obj("t", "number", "IC-1", "type", "A", "createorg", org),
            obj("t", "number", "IC-2", "type", "B", "createorg", org, "supply_org", save(obj("bos_org", "name", "Supplier"))));
        DynamicObject rule = save(obj("rule", "number", "R1"));
        // Feature 123 has no entry rows, while feature color has two rows sharing one config rule
        // whose values differ only in letter case.
        run(new FeatureDefinitionSaveOp(), "save", obj("f", "number", "123"), rows(obj("f", "number", "color", "featuretype", "A"),
            "treeentryentity", obj("e", "seq", 1, "entryconfigrule", rule, "entryvalue", "Red"),
            obj("e", "seq", 2, "entryconfigrule", rule, "entryvalue", "red")));
        // CM-1 has no feature entry rows and CM-2 one row with entrykey false, so the submit sees
        // both shapes.
        run(new ConfigmatrixOp(), "submit", obj("m", "number", "CM-1"),
            rows(obj("m", "number", "CM-2"), "featureentry", obj("featureentry", "entrykey", false)));
        // The feature type is not saved first; the print at 357 reads enableuser and enabletime
        // back from this same object, showing whatever the plug-in set on it.
        DynamicObject type = obj("ft", "number", "FT-1");
        run(new FeatureTypeOp(), "enable", type);
        System.out.println("FeatureTypeOp enable FT-1: enableuser " + type.getString("enableuser.name") + " at " + type.getDate("enabletime"));
    }

    private static void services() {
        // Prints the class of the object the factory returns for the registered name.
        System.out.println("ServiceFactory IMPDMOldMftGenStocksUtils: " + ServiceFactory.getService("IMPDMOldMftGenStocksUtils").getClass().getName());
        // An unknown name throws a RuntimeException, whose message is printed instead of stopping
        // main.
        try {
            ServiceFactory.getService("IUnknownService");
        } catch (RuntimeException e) {
            System.out.println("ServiceFactory IUnknownService: " + e.getMessage());
        }
    }

    /**
     * Every view gets the same two basedata fields, an OK button and a bill list, whichever
     * plug-in it hosts; the plug-in is added first and then registered with an event whose source
     * is this view.
     */
    private static FormView view(FormShowParameter parameter, FormView parent, AbstractFormPlugin plugin) {
        FormView view = new FormView(parameter, plugin.getClass().getSimpleName(), parent);
        view.addControl(new BasedataEdit("versiontype", "mpdm_gantt_versiontype"));
        view.addControl(new BasedataEdit("version", "mpdm_gantt_version"));
        view.addControl(new Control("btnok"));
        view.addControl(new BillList("billlistap"));
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        return view;
    }

    private static void versionForms() {
        // A default, enabled, status C version type resource_history_S joins the org page
        // pmpd_resourceplan to the version page pmpd_history_list, and V0001 is one existing
        // version of it.
        DynamicObject plan = save(obj("bos_formmeta", "number", "pmpd_resourceplan"));
        DynamicObject type = save(obj("mpdm_gantt_versiontype", "number", "resource_history_S", "orgpage", plan,
            "versionpage", save(obj("bos_formmeta", "number", "pmpd_history_list")), "default", true, "enable", "1", "status", "C"));
        save(obj("mpdm_gantt_version", "number", "V0001", "versiontype", type, "createtime", 1L));
        // The rule is given prefix V and one number is drawn and thrown away before any form runs.
        CodeRuleServiceHelper.setRule("mpdm_gantt_version", "V");
        CodeRuleServiceHelper.getNumber("mpdm_gantt_version", null, "");

        // The parent view has no plug-in; its filter string is cached under gantt, the name this
        // view was created with.
        FormView gantt = new FormView(new FormShowParameter(), "gantt", null);
        GanttBigObjectCache.put("gantt", "filterStr", "org=100");
        FormShowParameter createParameter = new FormShowParameter();
        // The entity parameter matches the org page number of the version type saved above.
        createParameter.setCustomParam("entity", "pmpd_resourceplan");
        VesionCreateEdit createPlugin = new VesionCreateEdit();
        FormView create = view(createParameter, gantt, createPlugin);
        // afterCreateNewData is called by hand, as no host opens the form; the view's versionno is
        // read right after it.
        createPlugin.afterCreateNewData(new EventObject(create));
        System.out.println("VesionCreateEdit shows number " + create.getModel().getValue("versionno"));
        create.setOperation("createversion", OperationResult::new); // no data side: the plug-in saves afterwards
        create.invokeOperation("createversion");
        System.out.println("VesionCreateEdit createversion returned " + create.getReturnedData() + ", closed " + create.isClosed());

        VesionSelectEdit selectPlugin = new VesionSelectEdit();
        // The select form reuses the create form's parameter and parent, so it sees the same
        // entity and cached filter.
        FormView select = view(createParameter, gantt, selectPlugin);
        selectPlugin.afterCreateNewData(new EventObject(select));
        // The OK click goes through the button control, so any listener the plug-in registered on
        // it runs.
        select.getControl("btnok").click();
        System.out.println("VesionSelectEdit OK returned " + select.getReturnedData());

        // The version type and entity condition name the records saved above; deleteVesion is
        // passed as the string true.
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setCustomParam("versionType", "resource_history_S");
        listParameter.setCustomParam("entityCond", "pmpd_resourceplan");
        listParameter.setCustomParam("deleteVesion", "true");
        VersionListPlugin listPlugin = new VersionListPlugin();
        FormView list = view(listParameter, null, listPlugin);
        // preOpenForm, beforeBindData and setFilter are called in the order a list opens, then the
        // filters the plug-in put on the event are used here to load the versions as the list
        // would.
        listPlugin.preOpenForm(new PreOpenFormEventArgs(listParameter));
        listPlugin.beforeBindData(new EventObject(list));
        SetFilterEvent filter = new SetFilterEvent();
        listPlugin.setFilter(filter);
        DynamicObject[] versions = BusinessDataServiceHelper.load("mpdm_gantt_version", "id,number", filter.getQFilters().toArray(new QFilter[0]));
        System.out.println("VersionListPlugin caption " + listParameter.getCaption() + ", lists " + versions.length + " versions");
        BillList grid = (BillList) list.getControl("billlistap");
        // Each listed version is selected on the grid with its primary key and number, which the
        // delete operation below reads.
        for (DynamicObject version : versions) {
            ListSelectedRow row = new ListSelectedRow(version.getPkValue());
            row.setNumber(version.getString("number"));
            grid.getSelectedRows().add(row);
        }
        // The operation deletes each selected version by id and records its number in the result
        // keyed by primary key.
        list.setOperation("deleteversion", () -> {
            OperationResult result = new OperationResult();
            for (ListSelectedRow row : grid.getSelectedRows()) {
                DeleteServiceHelper.delete("mpdm_gantt_version", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
                result.getBillNos().put(row.getPrimaryKeyValue(), row.getNumber());
            }
            return result;
        });
        // The confirmations queued by the invocation are printed before being answered with Yes.
        list.invokeOperation("deleteversion");
        System.out.println("VersionListPlugin asks: " + list.getConfirms());
        list.answerConfirm(MessageBoxResult.Yes);
        // Index 0 relies on a gantt log record having been written by now; an empty result would
        // throw.
        DynamicObject log = BusinessDataServiceHelper.load("mpdm_gantt_log", "id", null)[0];
        System.out.println("VersionListPlugin deleted " + log.getString("billno") + ", versions left "
            + BusinessDataServiceHelper.load("mpdm_gantt_version", "id", null).length + ", log result " + log.getString("result"));
    }

    /**
     * Reloads the stock by primary key, so the print shows what the services stored rather than
     * the object built here.
     */
    private static void printStock(String title, Object stockId) {
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(stockId, "pom_mftstock");
        StringBuilder entries = new StringBuilder();
        stock.getDynamicObjectCollection("stockentry").forEach(entry -> entries.append(" [seq ").append(entry.getInt("seq"))
            .append(", standqty ").append(entry.getBigDecimal("standqty")).append(", issuemode ").append(entry.getString("issuemode")).append("]"));
        System.out.println(title + ": " + stock.getString("billno") + entries);
    }

    private static void stockServices() {
        // Org 100 was saved in operations; loading it here relies on that step having run.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(100L, "bos_org");
        DynamicObject transaction = save(obj("mpdm_transactproduce", "isoffrequpdatestock", true, "isprocedure", false));
        // MO-1 has one entry, id 11, with quantity and base quantity 40 and task status A.
        DynamicObject order = save(rows(obj("pom_mftorder", "billno", "MO-1", "org", org, "billstatus", "C", "transactiontype", transaction),
            "treeentryentity", obj("treeentryentity", "id", 11L, "qty", new BigDecimal(40), "baseqty", new BigDecimal(40),
                "auxptyqty", BigDecimal.ZERO, "taskstatus", "A")));
        // ST-1 points at order entry 11 through a pom_mftorder_f7 object with id 11; its one entry
        // is variable (type A) with useratio 100 and 1 / 1 per unit, which
        // MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange would turn into 1 x 100 / 100 x
        // 40 / 1 = 40.
        DynamicObject stock = save(rows(obj("pom_mftstock", "billno", "ST-1", "org", org, "orderentryid", obj("pom_mftorder_f7", "id", 11L),
            "transactiontypeid", transaction), "stockentry", obj("stockentry", "seq", 1, "issuemode", "A", "qtytype", "A",
            "useratio", new BigDecimal(100), "qtynumerator", BigDecimal.ONE, "qtydenominator", BigDecimal.ONE)));
        // The material master and its enabled, status C manufacturing info in org 100 let the feed
        // row below resolve to material Steel.
        DynamicObject master = save(obj("bd_material", "name", "Steel"));
        save(obj("bd_materialmftinfo", "masterid", master, "createorg", org, "enable", "1", "status", "C", "name", "Steel"));
        // FD-1's first row adds 20 of a material tied to master Steel against MO-1 entry 11 and
        // ST-1; its second row, marked materialreplace R, points at ST-1's first entry by
        // stockentryid.
        DynamicObject feed = save(rows(obj("im_mdc_mftfeedorder", "billno", "FD-1", "bizorg", org, "org", org, "auditor", 1L),
            "billentry", obj("billentry", "isadd", true, "material", save(obj("bd_material", "masterid", master)),
                "baseqty", new BigDecimal(20), "manubillid", order.getPkValue(), "manuentryid", 11L, "mainbillid", stock.getPkValue()),
            obj("billentry", "materialreplace", "R", "manubillid", order.getPkValue(), "manuentryid", 11L, "stockentryid", stock.getDynamicObjectCollection("stockentry").get(0).getPkValue())));
        // The feed's id is read after saving, so the set holds the id the store gave it.
        Set<Long> feedIds = Collections.singleton(feed.getLong("id"));

        // updateStock and deleteStock get the same feed ids, and the stock is printed after each
        // so the two states can be compared.
        new OutUpdateStockService().updateStock(feedIds, "im_mdc_mftfeedorder");
        printStock("OutUpdateStockService updateStock", stock.getPkValue());
        new OutUpdateStockService().deleteStock(feedIds, "im_mdc_mftfeedorder");
        printStock("OutUpdateStockService deleteStock", stock.getPkValue());

        // MO-2 has one entry, id 12, with quantity 60; a pom_mftorder_f7 object with id 12 is
        // saved as ST-1 refers to one with id 11.
        DynamicObject newOrder = save(rows(obj("pom_mftorder", "billno", "MO-2", "org", org), "treeentryentity",
            obj("treeentryentity", "id", 12L, "qty", new BigDecimal(60), "baseqty", new BigDecimal(60), "auxptyqty", BigDecimal.ZERO)));
        save(obj("pom_mftorder_f7", "id", 12L));
        // All four collections are keyed by order entry ids: old entry 11 maps to its new entry
        // 12, the new order is keyed by 12 and the old order MO-1 by 11.
        Set<Object> oldEntries = new HashSet<>(Collections.singleton(11L));
        Map<Object, List<DynamicObject>> newEntries = new HashMap<>();
        newEntries.put(11L, Collections.singletonList(newOrder.getDynamicObjectCollection("treeentryentity").get(0)));
        Map<Object, DynamicObject> newOrders = new HashMap<>();
        newOrders.put(12L, newOrder);
        Map<Object, DynamicObject> oldOrders = new HashMap<>();
        oldOrders.put(11L, order);
        StockCulUtils.generateStockByOrder(oldEntries, newEntries, newOrders, oldOrders, null);
        printStock("StockCulUtils generateStockByOrder old stock", stock.getPkValue());
        // The stock made for entry 12 is found by its orderentryid; index 0 relies on
        // generateStockByOrder having saved one.
        DynamicObject newStock = BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter("orderentryid", "=", 12L).toArray())[0];
        printStock("StockCulUtils generateStockByOrder new stock", newStock.getPkValue());
        // splitLog gets the same four collections; the first split log record is then read for its
        // order number, quantities before and after the split, and line count.
        StockCulUtils.splitLog(oldEntries, newEntries, newOrders, oldOrders, null);
        DynamicObject splitLog = BusinessDataServiceHelper.load("pom_mftorder_splitlog", "id", null)[0];
        System.out.println("StockCulUtils splitLog " + splitLog.getString("orderno") + ": before " + splitLog.getBigDecimal("befsplitqty")
            + ", after " + splitLog.getBigDecimal("aftsplitqty") + ", lines " + splitLog.getDynamicObjectCollection("billentry").size());
    }
}

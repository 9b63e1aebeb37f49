/*
 * Exercises VersionListPlugin, VesionCreateEdit and VesionSelectEdit inside host-built FormViews,
 * over a store that seed() rebuilds before each test. Helpers attach a plugin to a view and
 * register it. The tests then fire events, answer confirms and invoke operations, and check
 * captions, filters, tips, shown forms, returned data, stored versions and mpdm_gantt_log records.
 */
package kd.bd.mpdm.formplugin.gantt.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VersionFormsTest {
    private DynamicObject historyType;
    private DynamicObject simuType;
    private DynamicObject otherPageType;

    /**
     * Unlike the TestData helpers, this saves immediately and sets values unchanged; the saved
     * object is returned so later records can point at it.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    @BeforeEach
    void seed() {
        // Clearing the whole store also lets a test call seed() again part way through, which
        // drops the logs and deleted versions from its earlier steps.
        DataStore.clear();
        DynamicObject plan = save("bos_formmeta", "number", "pmpd_resourceplan");
        DynamicObject historyPage = save("bos_formmeta", "number", "pmpd_history_list");
        // The history type is a default on pmpd_resourceplan and has a versionpage,
        // pmpd_history_list. The simu type on the same page has none, which is what makes the list
        // show the configure-page tip for S1.
        historyType = save("mpdm_gantt_versiontype", "number", "resource_history_S", "orgpage", plan, "versionpage", historyPage,
            "default", true, "enable", "1", "status", "C");
        simuType = save("mpdm_gantt_versiontype", "number", "resource_simu_S", "orgpage", plan, "default", false, "enable", "1", "status", "C");
        // This is a second default type, on another page. The create form still defaults to the
        // history type, so the default is expected to be chosen among the types of the form's own
        // entity.
        otherPageType = save("mpdm_gantt_versiontype", "number", "other_S", "orgpage", save("bos_formmeta", "number", "other_page"),
            "default", true, "enable", "1", "status", "C");
        // Creation times order the versions H1 1000, S1 2000, H2 3000, O1 4000, so the newest
        // history version is H2 and the only other-page version is O1.
        save("mpdm_gantt_version", "number", "H1", "versiontype", historyType, "createtime", 1000L);
        save("mpdm_gantt_version", "number", "H2", "versiontype", historyType, "createtime", 3000L);
        save("mpdm_gantt_version", "number", "S1", "versiontype", simuType, "createtime", 2000L);
        save("mpdm_gantt_version", "number", "O1", "versiontype", otherPageType, "createtime", 4000L);
    }

    private static Set<String> numbers(DynamicObject[] objects) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject object : objects) {
            numbers.add(object.getString("number"));
        }
        return numbers;
    }

    private static DynamicObject version(String number) {
        // Takes the first match, so a number with no stored version throws
        // ArrayIndexOutOfBoundsException.
        return BusinessDataServiceHelper.load("mpdm_gantt_version", "id", new QFilter("number", "=", number).toArray())[0];
    }

    /**
     * Params are alternating custom parameter keys and values; the view has no parent and a single
     * billlistap list.
     */
    private static FormView listView(String... params) {
        ListShowParameter parameter = new ListShowParameter();
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam(params[i], params[i + 1]);
        }
        FormView view = new FormView(parameter, "list", null);
        view.addControl(new BillList("billlistap"));
        VersionListPlugin plugin = new VersionListPlugin();
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        return view;
    }

    private static VersionListPlugin plugin(FormView view) {
        // A fresh plugin bound to the view but not registered, used to call one handler directly.
        // preOpenForm is called with a null view, so the caption is expected to come from the
        // event's parameter alone.
        VersionListPlugin plugin = new VersionListPlugin();
        plugin.setView(view);
        return plugin;
    }

    @Test
    void listCaptionDeleteButtonFilterAndHyperlink() {
        FormShowParameter history = listView("versionType", "resource_history_S").getFormShowParameter();
        plugin(null).preOpenForm(new PreOpenFormEventArgs(history));
        assertEquals("历史版本", history.getCaption());
        FormShowParameter simu = listView("versionType", "resource_simu_S").getFormShowParameter();
        plugin(null).preOpenForm(new PreOpenFormEventArgs(simu));
        assertEquals("模拟版本", simu.getCaption());
        // deleteVesion "true" gives the delete caption even though the version type is history.
        FormShowParameter delete = listView("versionType", "resource_history_S", "deleteVesion", "true", "entityCond", "pmpd_resourceplan").getFormShowParameter();
        plugin(null).preOpenForm(new PreOpenFormEventArgs(delete));
        assertEquals("删除版本", delete.getCaption());

        FormView plain = listView();
        plugin(plain).beforeBindData(new EventObject(plain));
        // Without deleteVesion the delete button is expected to be hidden; with "false" its
        // visibility is expected to stay unset rather than be set either way.
        assertEquals(Boolean.FALSE, plain.getVisible("tbldelversion"));
        FormView withFalse = listView("deleteVesion", "false");
        plugin(withFalse).beforeBindData(new EventObject(withFalse));
        assertNull(withFalse.getVisible("tbldelversion"));

        SetFilterEvent byPage = new SetFilterEvent();
        // The short value resourceplan still selects the three versions whose type is on
        // pmpd_resourceplan and leaves out O1.
        plugin(listView("entityCond", "resourceplan")).setFilter(byPage);
        assertEquals(new HashSet<>(Arrays.asList("H1", "H2", "S1")),
            numbers(BusinessDataServiceHelper.load("mpdm_gantt_version", "id", byPage.getQFilters().toArray(new QFilter[0]))));
        SetFilterEvent byType = new SetFilterEvent();
        // Adding versionType narrows the same page filter to the one version of the simu type.
        plugin(listView("entityCond", "pmpd_resourceplan", "versionType", "resource_simu_S")).setFilter(byType);
        assertEquals(new HashSet<>(Arrays.asList("S1")),
            numbers(BusinessDataServiceHelper.load("mpdm_gantt_version", "id", byType.getQFilters().toArray(new QFilter[0]))));

        FormView view = listView();
        BillList list = (BillList) view.getControl("billlistap");
        list.getSelectedRows().add(new ListSelectedRow(version("H1").getPkValue()));
        HyperLinkClickArgs click = new HyperLinkClickArgs(new HyperLinkClickEvent(list));
        // The click is expected to be cancelled and replaced by opening the type's versionpage,
        // with versionId as the string form of the selected primary key.
        plugin(view).billListHyperLinkClick(click);
        assertTrue(click.isCancel());
        ListShowParameter opened = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("pmpd_history_list", opened.getBillFormId());
        assertEquals(version("H1").getPkValue().toString(), opened.getCustomParam("versionId"));

        list.getSelectedRows().set(0, new ListSelectedRow(version("S1").getPkValue()));
        plugin(view).billListHyperLinkClick(new HyperLinkClickArgs(new HyperLinkClickEvent(list)));
        // S1's type has no versionpage, so only a tip appears and the shown-form count stays at
        // the 1 left by the H1 click.
        assertEquals(Arrays.asList("请先在版本类型配置中配置“页面”。"), view.getTips());
        assertEquals(1, view.getShownForms().size());

        // With openByF7 set, as the version picker sets it, a hyperlink click opens nothing and
        // shows no tip.
        FormView picker = listView("openByF7", "true");
        ((BillList) picker.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(version("H1").getPkValue()));
        plugin(picker).billListHyperLinkClick(new HyperLinkClickArgs(new HyperLinkClickEvent(picker.getControl("billlistap"))));
        assertTrue(picker.getShownForms().isEmpty() && picker.getTips().isEmpty());
    }

    /**
     * Selects H1 then S1 and registers a deleteversion operation, then invokes it. The operation
     * deletes each selected row and records its bill number, or adds one "<number> is in use."
     * error per row when fails is true.
     */
    private static FormView deleteView(boolean fails, String... params) {
        FormView view = listView(params);
        BillList list = (BillList) view.getControl("billlistap");
        for (String number : new String[] {"H1", "S1"}) {
            ListSelectedRow row = new ListSelectedRow(version(number).getPkValue());
            row.setNumber(number);
            list.getSelectedRows().add(row);
        }
        view.setOperation("deleteversion", () -> {
            OperationResult result = new OperationResult();
            // Rows are read when the operation runs, so it acts on whatever is selected after any
            // confirm.
            for (ListSelectedRow row : list.getSelectedRows()) {
                if (fails) {
                    result.addError(row.getNumber() + " is in use.");
                } else {
                    DeleteServiceHelper.delete("mpdm_gantt_version", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
                    result.getBillNos().put(row.getPrimaryKeyValue(), row.getNumber());
                }
            }
            return result;
        });
        // The plugin is expected to intercept this invocation with a confirm, and nothing is
        // deleted until answerConfirm.
        view.invokeOperation("deleteversion");
        return view;
    }

    private static DynamicObject[] logs() {
        return BusinessDataServiceHelper.load("mpdm_gantt_log", "id", null);
    }

    @Test
    void deleteVersionsAfterConfirmationAndLogTheResult() {
        FormView view = deleteView(false, "entityCond", "pmpd_resourceplan");
        // Only the first selected number, H1, is named in the confirm, even with two rows chosen.
        assertEquals(Arrays.asList("删除 H1 版本后，该版本数据将不可恢复，是否确认删除？"), view.getConfirms());
        assertEquals(4, BusinessDataServiceHelper.load("mpdm_gantt_version", "id", null).length);

        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes both selected versions are gone, and only H2 and O1 remain.
        assertEquals(new HashSet<>(Arrays.asList("H2", "O1")), numbers(BusinessDataServiceHelper.load("mpdm_gantt_version", "id", null)));
        assertEquals(1, ((BillList) view.getControl("billlistap")).getRefreshCount());
        DynamicObject log = logs()[0];
        // Bill numbers of the deleted rows are joined with commas in selection order, and the form
        // id is entityCond plus "_bench".
        assertEquals("H1,S1", log.getString("billno"));
        assertEquals("pmpd_resourceplan_bench", log.getString("billformid"));
        assertEquals("deleteversion", log.getString("opnumber"));
        assertEquals("删除版本", log.getString("opname"));
        assertEquals("1", log.getString("result"));

        view.invokeOperation("deleteversion");
        // Each new invocation asks again, so confirms accumulate.
        assertEquals(2, view.getConfirms().size());

        ((BillList) view.getControl("billlistap")).getSelectedRows().clear();
        view.invokeOperation("deleteversion");
        // With nothing selected a tip replaces the confirm, and the confirm count stays at 2.
        assertEquals(Arrays.asList("请选择要删除的版本。"), view.getTips());
        assertEquals(2, view.getConfirms().size());
    }

    @Test
    void deleteLogsFailuresOnlyWithAFormAndNoChangesNothing() {
        FormView noLog = deleteView(false);
        noLog.answerConfirm(MessageBoxResult.Yes);
        // With neither entityCond nor billFormTag no log is written, but the list is still
        // refreshed.
        assertEquals(0, logs().length);
        assertEquals(1, ((BillList) noLog.getControl("billlistap")).getRefreshCount());

        seed();
        // billFormTag is expected to be stored as the form id as given, without the "_bench"
        // suffix.
        FormView failing = deleteView(true, "billFormTag", "my_bench");
        failing.answerConfirm(MessageBoxResult.Yes);
        DynamicObject log = logs()[0];
        assertEquals("my_bench", log.getString("billformid"));
        assertEquals("0", log.getString("result"));
        // Each error is followed by CRLF, and billno stays null because no bill succeeded.
        assertEquals("H1 is in use.\r\nS1 is in use.\r\n", log.getString("failcause"));
        assertNull(log.get("billno"));

        seed();
        FormView declined = deleteView(false, "entityCond", "pmpd_resourceplan");
        declined.answerConfirm(MessageBoxResult.No);
        assertEquals(4, BusinessDataServiceHelper.load("mpdm_gantt_version", "id", null).length);
        // Declining keeps all four versions, the operation is recorded only once, and no log is
        // written.
        assertEquals(Arrays.asList("deleteversion"), declined.getInvokedOperations());
        assertEquals(0, logs().length);
    }

    private static FormView editView(AbstractFormPlugin plugin, String type) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("entity", "pmpd_resourceplan");
        parameter.setCustomParam("type", type);
        // The parent view is created with "gantt-page", the same key under which the tests put
        // filterStr in GanttBigObjectCache.
        FormView parent = new FormView(new FormShowParameter(), "gantt-page", null);
        FormView view = new FormView(parameter, "edit", parent);
        view.addControl(new BasedataEdit("versiontype", "mpdm_gantt_versiontype"));
        view.addControl(new BasedataEdit("version", "mpdm_gantt_version"));
        view.addControl(new Control("btnok"));
        // As the host sets it up: createversion has no data side; the plug-in saves afterwards.
        view.setOperation("createversion", OperationResult::new);
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        // afterCreateNewData is called by hand after registration, so the form's defaults are
        // filled before any test step.
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    @Test
    void createFormNumbersTheDefaultTypeAndSavesTheVersion() {
        CodeRuleServiceHelper.setRule("mpdm_gantt_version", "V");
        GanttBigObjectCache.put("gantt-page", "filterStr", "org=1");
        FormView view = editView(new VesionCreateEdit(), null);
        assertEquals(historyType.getPkValue(), ((DynamicObject) view.getModel().getValue("versiontype")).getPkValue());
        // readNumber shows the next number without taking it; the later check that it changed
        // after saving shows that the save took it.
        String shown = CodeRuleServiceHelper.readNumber("mpdm_gantt_version", null, "");
        assertEquals(shown, view.getModel().getValue("versionno"));

        view.changeValue("versiontype", null);
        // Clearing the type clears the number, and choosing another type brings the same number
        // back because none was taken.
        assertNull(view.getModel().getValue("versionno"));
        view.changeValue("versiontype", simuType.getPkValue());
        assertEquals(shown, view.getModel().getValue("versionno"));

        // With no type param the form saves the version itself. Its name equals the number, its
        // status is C, it is enabled and filterstr_tag comes from the parent page's cached
        // filterStr; the form then returns "success" and closes.
        view.invokeOperation("createversion");
        DynamicObject saved = version(shown);
        assertEquals(shown, saved.getString("name"));
        assertEquals("C", saved.getString("status"));
        assertTrue(saved.getBoolean("enable"));
        assertEquals("org=1", saved.getString("filterstr_tag"));
        assertEquals(simuType.getPkValue(), saved.getDynamicObject("versiontype").getPkValue());
        assertEquals("success", view.getReturnedData());
        assertTrue(view.isClosed());
        assertFalse(shown.equals(CodeRuleServiceHelper.readNumber("mpdm_gantt_version", null, "")));

        ListShowParameter picker = ((BasedataEdit) view.getControl("versiontype")).openF7();
        // The type picker is filtered to types on pmpd_resourceplan, so other_S is left out.
        assertEquals(new HashSet<>(Arrays.asList("resource_history_S", "resource_simu_S")), numbers(BusinessDataServiceHelper.load(
            "mpdm_gantt_versiontype", "id", picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]))));
    }

    @Test
    void createFormWithTypeReturnsTheFieldsInsteadOfSaving() {
        GanttBigObjectCache.put("gantt-page", "filterStr", "org=2");
        // With a type param, here "bench", the form returns the field values as a map, and the
        // version count stays at 4.
        FormView view = editView(new VesionCreateEdit(), "bench");
        view.getModel().setValue("remark", "note");
        view.invokeOperation("createversion");
        Map<?, ?> returned = (Map<?, ?>) view.getReturnedData();
        assertEquals(view.getModel().getValue("versionno"), returned.get("number"));
        assertEquals("org=2", returned.get("filterstr_tag"));
        assertEquals("note", returned.get("remark"));
        assertEquals(historyType.getPkValue(), ((DynamicObject) returned.get("versiontype")).getPkValue());
        assertEquals(4, BusinessDataServiceHelper.load("mpdm_gantt_version", "id", null).length);
        assertTrue(view.isClosed());
    }

    @Test
    void selectFormPicksTheNewestVersionAndReturnsIt() {
        FormView view = editView(new VesionSelectEdit(), null);
        // The default history type and its newest version are picked on creation: H2 at 3000 wins
        // over H1 at 1000.
        assertEquals("H2", ((DynamicObject) view.getModel().getValue("version")).getString("number"));

        view.changeValue("versiontype", otherPageType.getPkValue());
        assertEquals("O1", ((DynamicObject) view.getModel().getValue("version")).getString("number"));
        DynamicObject emptyType = save("mpdm_gantt_versiontype", "number", "empty_S");
        // A type with no versions leaves the version field empty.
        view.changeValue("versiontype", emptyType.getPkValue());
        assertNull(view.getModel().getValue("version"));

        view.getModel().setValue("versiontype", simuType.getPkValue());
        ListShowParameter versions = ((BasedataEdit) view.getControl("version")).openF7();
        // The version picker opens its list with openByF7, which keeps its hyperlinks from opening
        // pages, and filters the list to the chosen type.
        assertEquals(Boolean.TRUE, versions.getCustomParam("openByF7"));
        List<QFilter> filters = versions.getListFilterParameter().getQFilters();
        assertEquals(new HashSet<>(Arrays.asList("S1")), numbers(BusinessDataServiceHelper.load("mpdm_gantt_version", "id", filters.toArray(new QFilter[0]))));
        ListShowParameter types = ((BasedataEdit) view.getControl("versiontype")).openF7();
        assertEquals(1, types.getListFilterParameter().getQFilters().size());

        view.getModel().setValue("versiontype", historyType.getPkValue());
        view.getModel().setValue("version", version("H1").getPkValue());
        view.getControl("btnok").click();
        Map<?, ?> returned = (Map<?, ?>) view.getReturnedData();
        assertEquals(version("H1").getPkValue(), returned.get("version"));
        assertEquals("H1", returned.get("versionNumber"));
        assertEquals("pmpd_history_list", returned.get("versionTypePage"));
        assertTrue(view.isClosed());

        FormView noType = editView(new VesionSelectEdit(), null);
        noType.getModel().setValue("versiontype", null);
        noType.getModel().setValue("version", version("H1").getPkValue());
        noType.getControl("btnok").click();
        // With no type chosen, the page is expected to come from the selected version's own type.
        assertEquals("pmpd_history_list", ((Map<?, ?>) noType.getReturnedData()).get("versionTypePage"));
        FormView noVersion = editView(new VesionSelectEdit(), null);
        noVersion.getModel().setValue("version", null);
        // Without a version the OK click only shows a tip; nothing is returned and the form stays
        // open.
        noVersion.getControl("btnok").click();
        assertEquals(Arrays.asList("请选择版本。"), noVersion.getTips());
        assertNull(noVersion.getReturnedData());
        assertFalse(noVersion.isClosed());
    }
}

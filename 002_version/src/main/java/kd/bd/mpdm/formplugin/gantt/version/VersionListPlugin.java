/*
 * Drives a list of gantt versions (mpdm_gantt_version) whose caption, filter and delete button
 * depend on custom parameters from the opener: versionType, entityCond, deleteVesion, openByF7 and
 * billFormTag. preOpenForm picks the caption, beforeBindData hides the delete button and setFilter
 * narrows the rows. Clicking a row's link opens the list page configured on that version's type.
 * Deleting is a confirm-then-rerun cycle. beforeDoOperation and confirmCallBack coordinate it
 * through the page cache key "deleteSure". afterDoOperation then refreshes the list and writes a
 * gantt log entry for the delete.
 */
package kd.bd.mpdm.formplugin.gantt.version;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 版本列表插件
 */
public class VersionListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String versionType = (String) showParameter.getCustomParam("versionType");

        // The two type checks set a caption by versionType. A type that matches neither keeps the
        // caption the form already has.
        if (StringUtils.equals(versionType, "resource_history_S")) {
            showParameter.setCaption(
                ResManager.loadKDString("历史版本", "VersionListPlugin_3", "bd-mpdm-gantt", new Object[0]));
        }
        if (StringUtils.equals(versionType, "resource_simu_S")) {
            showParameter.setCaption(
                ResManager.loadKDString("模拟版本", "VersionListPlugin_4", "bd-mpdm-gantt", new Object[0]));
        }
        // The delete caption is set last, so it replaces a type caption. For example, versionType
        // resource_history_S with deleteVesion "true" and entityCond pmpd_resourceplan ends up
        // titled as the delete list.
        String deleteVesion = (String) showParameter.getCustomParam("deleteVesion");
        String entityCond = (String) showParameter.getCustomParam("entityCond");
        if (StringUtils.equals(deleteVesion, "true")
            && StringUtils.equals(entityCond, "pmpd_resourceplan")) {
            showParameter.setCaption(
                ResManager.loadKDString("删除版本", "VersionListPlugin_5", "bd-mpdm-gantt", new Object[0]));
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object deleteVesion = getView().getFormShowParameter().getCustomParam("deleteVesion");
        // Only an absent deleteVesion hides the delete button. Any value, including "false",
        // leaves tbldelversion visible.
        if (deleteVesion == null) {
            getView().setVisible(false, "tbldelversion");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String entityCond = (String) getView().getFormShowParameter().getCustomParam("entityCond");
        String versionType = (String) getView().getFormShowParameter().getCustomParam("versionType");
        // entityCond is matched with ftlike against the version type's page number, while
        // versionType must match the type number exactly. A blank parameter adds no filter, so
        // with both blank every version is listed.
        if (StringUtils.isNotBlank(entityCond)) {
            e.getQFilters().add(new QFilter("versionType.orgpage.number", "ftlike", entityCond));
        }
        if (StringUtils.isNotBlank(versionType)) {
            e.getQFilters().add(new QFilter("versionType.number", "=", versionType));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is always cancelled. When the list was opened from a version F7,
        // openByF7 is set by the selection form and the click then does nothing more.
        args.setCancel(true);
        Object openByF7 = this.getView().getFormShowParameter().getCustomParam("openByF7");
        if (Objects.nonNull(openByF7)) {
            return;
        }
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currSelectRow = billList.getCurrentSelectedRowInfo();
        Long versionId = (Long) currSelectRow.getPrimaryKeyValue();
        // The page to open is the number of the versionpage configured on the clicked version's
        // type, read under the alias "page".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_gantt_version", "id , versionType.versionpage.number page", new QFilter("id", "=", versionId).toArray());
        String versionPage = dynamicObject.getString("page");
        if (StringUtils.isBlank(versionPage)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在版本类型配置中配置“页面”。","VersionListPlugin_0", "bd-mpdm-gantt", new Object[0]));
            return;
        }
        // The target page opens as a list and receives the clicked version's id as a decimal
        // string under versionId.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(versionPage, false, 0,
            false);
        showParameter.setCustomParam("versionId", Long.toString(versionId));
        this.getView().showForm(showParameter);
    }

    /**
     * Deleting takes two passes. The first pass has no "deleteSure" flag, so it shows a Yes/No
     * prompt and cancels. confirmCallBack then sets the flag and runs "deleteversion" again, and
     * the second pass goes through. The prompt names only the first selected row; with no row
     * selected the user gets a tip and nothing runs.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        BillList grid = (BillList) this.getView().getControl("billlistap");
        // 获取选择的记录
        ListSelectedRowCollection selectedRows = grid.getSelectedRows();
        if("deleteversion".equals(operateKey)) {
            // deleteSure is the only state linking the confirm prompt to the rerun. A blank value
            // means this is the user's first click.
            String deleteSure = this.getPageCache().get("deleteSure");
            if (StringUtils.isBlank(deleteSure)) {
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的版本。","VersionListPlugin_6", "bd-mpdm-gantt", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                String versionNumber = listSelectedRow.getNumber();
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("deleteVersionConfirm");
                this.getView().showConfirm(String.format(
                    ResManager.loadKDString("删除 %s 版本后，该版本数据将不可恢复，是否确认删除？","VersionListPlugin_1", "bd-mpdm-gantt", new Object[0]), versionNumber),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
                args.setCancel(true);
            } else {
                // Clearing the flag on the confirmed pass makes the next delete click prompt
                // again.
                this.getPageCache().put("deleteSure", null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("deleteversion".equals(operateKey)) {
            BillList list = (BillList) this.getControl("billlistap");
            list.refresh();
            String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormTag");
            String entityCond = (String) this.getView().getFormShowParameter().getCustomParam("entityCond");
            // Logging needs a bill form id. billFormTag wins; otherwise only the resource plan
            // list (entityCond pmpd_resourceplan) falls back to pmpd_resourceplan_bench, and every
            // other list returns here without a log.
            if (StringUtils.isBlank(billFormId)) {
                if(!StringUtils.equals("pmpd_resourceplan", entityCond)) { //non-bench
                    return;
                }
                billFormId = "pmpd_resourceplan_bench";
            }
            ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
            // The log's bill number joins all bill numbers the operation reported with commas, so
            // V1 and V2 give "V1,V2". With no bill numbers it stays null.
            Collection<String> values = args.getOperationResult().getBillNos().values();
            String billNo = null;
            if (!CollectionUtils.isEmpty(values)) {
                billNo = String.join(",", values);
            }
            GanttLogModel ganttLogModel = new GanttLogModel("mpdm_gantt_version", billNo, null, null);
            ganttLogModel.setBillFormId(billFormId);
            ganttLogModel.setNumber("deleteversion");
            ganttLogModel.setName(ResManager.loadKDString("删除版本","VersionListPlugin_2", "bd-mpdm-gantt", new Object[0]));
            // On validation failure the result is "0" and the cause lists every error message of
            // every failed validation, each ending in CRLF. A successful run saves the log without
            // setting a result or cause here.
            if (!validateResult.isSuccess()) {
                ganttLogModel.setResult("0");
                StringBuilder stringBuilder = new StringBuilder();
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for(ValidateResult validateError : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                    for(OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        stringBuilder.append(operateErrorInfo.getMessage());
                        stringBuilder.append("\r\n");
                    }
                }
                ganttLogModel.setFailCause(stringBuilder.toString());
            }
            GanttLogUtils.saveLog(ganttLogModel);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes, or a different callback id, leaves the flag unset, so nothing
        // is deleted.
        if ("deleteVersionConfirm".equals(callBackId) && result == MessageBoxResult.Yes) {
            // The flag must be in the cache before invokeOperation, because the rerun's
            // beforeDoOperation reads it to skip the prompt.
            this.getPageCache().put("deleteSure", "true");
            this.getView().invokeOperation("deleteversion");
        }
    }
}

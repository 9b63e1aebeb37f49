/*
 * Fills in and creates a gantt version. The form preselects the entity page's default version type
 * and previews a code-rule number for it. On a successful createversion it either saves a new
 * mpdm_gantt_version record itself or hands the values back to the parent. The opener supplies the
 * custom parameters entity (the page number that scopes version types), onlyonetype and type.
 * Whenever the type changes, whether through the default lookup or the user, setVersionNo
 * recomputes the number, and the type F7 offers only types of the same page.
 */
package kd.bd.mpdm.formplugin.gantt.version;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 版本号编辑界面
 */
public class VesionCreateEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(VesionCreateEdit.class);
    private static final String VERSIONTYPE = "versiontype";
    private static final String VERSIONNO = "versionno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit versionType = (BasedataEdit)this.getView().getControl(VERSIONTYPE);
        versionType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        Boolean onlyOneType =
                (Boolean)this.getView().getFormShowParameter().getCustomParam("onlyonetype");
        // A null onlyonetype counts as false, which leaves the type field visible.
        if (onlyOneType != null && onlyOneType) {
            this.getView().setVisible(Boolean.FALSE, new String[] {VERSIONTYPE});
        }
        Object entity = this.getView().getFormShowParameter().getCustomParam("entity");
        // The default type must be marked default, enabled, in status C and bound to the entity
        // page. If several match, the first loaded is used; if none match, the type and number
        // stay empty.
        QFilter[] qfilter = new QFilter[4];
        qfilter[0] = new QFilter("default", QCP.equals, "1");
        qfilter[1] = new QFilter("enable", QCP.equals, "1");
        qfilter[2] = new QFilter("status", "=", "C");
        qfilter[3] = new QFilter("orgpage.number", QCP.equals, entity);

        DynamicObject[] dy = BusinessDataServiceHelper.load("mpdm_gantt_versiontype", "id", qfilter);
        if (dy.length > 0) {
            this.getModel().setValue(VERSIONTYPE, dy[0]);
            this.setVersionNo(dy[0]);
        }
    }

    private void setVersionNo(DynamicObject versionType) {
        // The number is cleared first, so a number from the previous type never survives a change
        // to an empty type.
        this.getModel().setValue(VERSIONNO, null);
        if (Objects.isNull(versionType)) {
            return;
        }
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_version");
        // The type is set on the scratch version before reading, so the code rule for
        // mpdm_gantt_version can base the number on it. The scratch object is not saved here.
        version.set("versiontype", versionType);
        String versionNo = CodeRuleServiceHelper.readNumber("mpdm_gantt_version", version, "");
        this.getModel().setValue(VERSIONNO, versionNo);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        if (VERSIONTYPE.equals(property.getName())) {
            DynamicObject versionType = (DynamicObject) this.getModel().getValue(VERSIONTYPE);
            this.setVersionNo(versionType);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String paramType = (String)this.getView().getFormShowParameter().getCustomParam("type");
        // Failed operations and other operations leave the form open. Both branches below close it
        // after returning data.
        if (StringUtils.equals(operateKey, "createversion") && args.getOperationResult().isSuccess()) {
            // An empty type parameter means this form saves the version itself. Any other value
            // leaves saving to the parent.
            if (StringUtils.isEmpty(paramType)) {
                DynamicObject version =
                    BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_version");
                version.set("createorg", RequestContext.get().getOrgId());
                // Number and name both take the value in versionno, so whatever the user typed
                // there becomes both.
                version.set("number", this.getView().getModel().getValue(VERSIONNO));
                version.set("name", this.getView().getModel().getValue(VERSIONNO));
                version.set("versiontype", this.getView().getModel().getValue(VERSIONTYPE));
                version.set("status", "C");
                version.set("enable", "1");
                version.set("ctrlstrategy", "5");
                // Creator, modifier and auditor are all the current user, and each time stamp is
                // the current time in milliseconds.
                version.set("creator", RequestContext.get().getCurrUserId());
                version.set("createtime", System.currentTimeMillis());
                version.set("modifier", RequestContext.get().getCurrUserId());
                version.set("modifytime", System.currentTimeMillis());
                version.set("auditor", RequestContext.get().getCurrUserId());
                version.set("audittime", System.currentTimeMillis());
                // filterStr is read from GanttBigObjectCache under the parent page id. The parent
                // must have stored it under "filterStr" before opening this form.
                String pageId = this.getView().getParentView().getPageId();
                String filterStr =
                    (String)GanttBigObjectCache.get(pageId, "filterStr");
                version.set("filterstr_tag", filterStr);
                SaveServiceHelper.save(new DynamicObject[]{version});
                CodeRuleServiceHelper.getNumber("mpdm_gantt_version", version, "");
                this.getView().returnDataToParent("success");
            } else {
                // 不直接保存，把版本信息返回给父页面
                Map<String, Object> map = new HashMap<>();
                map.put("number", this.getView().getModel().getValue(VERSIONNO));
                map.put("name", this.getView().getModel().getValue(VERSIONNO));
                map.put("versiontype", this.getView().getModel().getValue(VERSIONTYPE));
                String pageId = this.getView().getParentView().getPageId();
                String filterStr = (String) GanttBigObjectCache.get(pageId, "filterStr");
                map.put("filterstr_tag", filterStr);
                map.put("remark", this.getView().getModel().getValue("remark"));
                this.getView().returnDataToParent(map);
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(VERSIONTYPE, fieldKey)) {
            // Uses the same orgpage.number filter as the default-type lookup, so the picker offers
            // only types of the entity page.
            Object entity = this.getView().getFormShowParameter().getCustomParam("entity");
            ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("orgpage.number", QCP.equals, entity));
        }
    }

}

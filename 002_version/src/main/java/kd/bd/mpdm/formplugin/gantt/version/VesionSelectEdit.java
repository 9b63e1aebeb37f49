/*
 * Lets the user pick a version, optionally narrowed by version type, and returns the choice to the
 * parent when btnok is clicked. On a new form the entity page's default type is preselected, and
 * setVersionByType fills in that type's newest version. Any later type change runs
 * setVersionByType again, so the version field follows the type. beforeF7Select filters both
 * pickers: types by the entity page and versions by the chosen type.
 */
package kd.bd.mpdm.formplugin.gantt.version;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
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
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 版本号选择界面
 */
public class VesionSelectEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(VesionSelectEdit.class);
    private static final String VERSIONTYPE = "versiontype";
    private static final String VERSION = "version";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is handled in click, and both basedata fields route their pickers through
        // beforeF7Select.
        this.addClickListeners(BTNOK);
        BasedataEdit versionType = (BasedataEdit)this.getView().getControl(VERSIONTYPE);
        versionType.addBeforeF7SelectListener(this);
        BasedataEdit version = (BasedataEdit)this.getView().getControl(VERSION);
        version.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean onlyOneType =
            (Boolean)this.getView().getFormShowParameter().getCustomParam("onlyonetype");
        // A null onlyonetype counts as false.
        if (onlyOneType != null && onlyOneType) {
            this.getView().setVisible(Boolean.FALSE, new String[] {VERSIONTYPE});
        }
        Object entity = this.getView().getFormShowParameter().getCustomParam("entity");

        // The default-type lookup requires a type that is default, enabled, in status C and bound
        // to the entity page. The first match is taken, and no match leaves both type and version
        // empty.
        QFilter[] qfilter = new QFilter[4];
        qfilter[0] = new QFilter("default", QCP.equals, "1");
        qfilter[1] = new QFilter("enable", QCP.equals, "1");
        qfilter[2] = new QFilter("status", "=", "C");
        qfilter[3] = new QFilter("orgpage.number", QCP.equals, entity);
        DynamicObject[] dy = BusinessDataServiceHelper.load("mpdm_gantt_versiontype", "id", qfilter);
        if (dy.length > 0) {
            this.getModel().setValue(VERSIONTYPE, dy[0]);
            this.setVersionByType();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        if (VERSION.equals(fieldName)) {
            DynamicObject versionType = (DynamicObject)this.getModel().getValue(VERSIONTYPE);
            ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
            // openByF7 makes the version list's link click do nothing, so clicking a version
            // number in the picker does not open its page.
            listShowParameter.setCustomParam("openByF7", true);
            // Without a type, the version picker is unfiltered and lists versions of every type.
            if (Objects.nonNull(versionType)) {
                listShowParameter.getListFilterParameter().getQFilters().add(
                    new QFilter("versiontype", QCP.equals, versionType.getLong("id")));
            }
        } else if (VERSIONTYPE.equals(fieldName)) {
            Object entity = this.getView().getFormShowParameter().getCustomParam("entity");
            ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("orgpage.number", QCP.equals, entity));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control)evt.getSource();
        // The control key is lowercased before comparing, so a key stored in another case still
        // matches btnok.
        String srcCtrlKey = con.getKey().toLowerCase();
        if (BTNOK.equals(srcCtrlKey)) {
            Map<String, Object> map = new HashMap<>(2);
            DynamicObject versionType = (DynamicObject)this.getModel().getValue(VERSIONTYPE);
            DynamicObject version = (DynamicObject)this.getModel().getValue(VERSION);
            // Without a version the user gets a tip and the form stays open. With the type left
            // empty, the page comes from the version's own type. The parent receives the keys
            // "version", "versionNumber" and "versionTypePage".
            if (Objects.isNull(version)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择版本。", "VesionSelectEdit_0", "bd-mpdm-gantt", new Object[0]));
                return;
            }
            map.put(VERSION, version.getLong("id"));
            map.put(VERSION + "Number", version.getString("number"));
            // When a type is selected, the returned page is that type's versionpage number.
            map.put("versionTypePage", Objects.isNull(versionType) ? version.getString("versiontype.versionpage.number")
                : versionType.getString("versionpage.number"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a type change resets the version. Choosing a version by hand leaves the type as it
        // is.
        String name = e.getProperty().getName();
        if (VERSIONTYPE.equals(name)) {
            setVersionByType();
        }
    }

    private void setVersionByType() {
        // The version is cleared first, so an emptied type, or a type with no versions, leaves the
        // field empty rather than holding a version of the old type.
        this.getModel().setValue(VERSION, null);
        DynamicObject versionType =
            (DynamicObject)this.getModel().getValue(VERSIONTYPE);
        if (Objects.isNull(versionType)) {
            return;
        }
        // 取该版本类型下最新创建的版本
        QFilter qFilter = new QFilter("versiontype", QCP.equals, versionType.getLong("id"));
        // Only one row is fetched, ordered by createtime descending, and its id is set directly on
        // the basedata field.
        DynamicObjectCollection query = QueryServiceHelper.query("mpdm_gantt_version", "id",
            new QFilter[] {qFilter}, "createtime desc", 1);

        if(Objects.nonNull(query) && query.size() > 0) {
            this.getModel().setValue(VERSION, query.get(0).get("id"));
        }
    }

}

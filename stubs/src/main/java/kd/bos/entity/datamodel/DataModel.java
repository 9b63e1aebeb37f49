// Stand-in of the host platform's API: a form's values by key. A basedata field set to an id
// holds the referenced object from the store.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel {
    private final FormView view;
    private final Map<String, Object> values = new HashMap<>();

    public DataModel(FormView view) {
        this.view = view;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        if (value != null && !(value instanceof DynamicObject) && view.getControl(key) instanceof BasedataEdit) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataEdit) view.getControl(key)).getBaseEntityId());
        }
        values.put(key, value);
    }
}

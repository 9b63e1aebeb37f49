// Stand-in of the host platform's API: a basedata field, knowing its basedata entity; the host
// opens its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final String baseEntityId;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Gives the picker's list parameters after each listener has seen them. */
    public ListShowParameter openF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(baseEntityId);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this::getKey, parameter));
        }
        return parameter;
    }
}

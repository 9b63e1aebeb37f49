// Stand-in of the host platform's API: the view a form plug-in gets from the host. It holds the
// show parameter, the model, the page cache, the controls, the parent view and the page id, and
// keeps what the plug-ins asked of it so that the host can read it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView {
    private final FormShowParameter formShowParameter;
    private final String pageId;
    private final FormView parentView;
    private final DataModel model = new DataModel(this);
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Supplier<OperationResult>> operations = new HashMap<>();
    private final Map<String, Boolean> visibility = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private Object returnedData;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, String pageId, FormView parentView) {
        this.formShowParameter = formShowParameter;
        this.pageId = pageId;
        this.parentView = parentView;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** What the host does when the operation passes its plug-ins' checks. */
    public void setOperation(String operateKey, Supplier<OperationResult> operation) {
        operations.put(operateKey, operation);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getPageId() {
        return pageId;
    }

    public FormView getParentView() {
        return parentView;
    }

    public DataModel getModel() {
        return model;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // Visibility is only recorded for the host to read here, and no control is hidden or
            // shown.
            visibility.put(key, visible);
        }
    }

    public Boolean getVisible(String key) {
        return visibility.get(key);
    }

    public void showTipNotification(String message) {
        // The tip is only recorded for the host to read. The platform shows it to the user.
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The options and the confirm type are ignored here, whereas the platform uses them for
        // the dialog's buttons and kind.
        confirms.add(message);
        confirmListener = listener;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    /** The user answers the last confirm. */
    public void answerConfirm(MessageBoxResult result) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.confirmCallBack(new MessageBoxClosedEvent(confirmListener.getCallBackId(), result));
        }
    }

    /** The user changes a field. */
    public void changeValue(String key, Object value) {
        model.setValue(key, value);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(new PropertyChangedArgs(() -> key));
        }
    }

    /** Runs the operation unless a plug-in cancels it, then tells the plug-ins its result. */
    public void invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return;
        }
        OperationResult result = operations.getOrDefault(operateKey, () -> notSetUp(operateKey)).get();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result));
        }
    }

    /** An operation the host did not set up on this form fails. */
    private static OperationResult notSetUp(String operateKey) {
        OperationResult result = new OperationResult();
        result.addError("The operation " + operateKey + " is not set up on this form.");
        return result;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public void close() {
        // Only a flag is set here, and no page is actually closed.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}

// Stand-in for the host platform: a form view without a screen. It holds the model and page cache and keeps what
// the code asks of the screen (notifications, confirms, shown forms, operations, enabled keys) for a run to read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Hands back the model, show parameter and entity id given to the constructor, a page id drawn at
 * random for each view, and only the controls registered through addControl.
 */
public class FormView implements IFormView {
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final FormShowParameter formShowParameter;
    private final String entityId;
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, Control> controls = new HashMap<>();
    /** Each notification and confirm as "kind: message", kind being success, error, tip or confirm. */
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    public final List<String> operations = new ArrayList<>();
    public final Map<String, Boolean> enabled = new HashMap<>();

    public FormView(String entityId, IDataModel model, FormShowParameter formShowParameter) {
        this.entityId = entityId;
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only records the question; the listener is never called back here, whereas on the
        // platform it receives the user's answer.
        messages.add("confirm: " + message);
        confirms.add(listener);
    }

    @Override
    public void invokeOperation(String operationKey) {
        operations.add(operationKey);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /**
     * Empty here, whereas the platform's updateView sends the view's current state to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }
}

// Stand-in for the host platform's form view: a page id, its page cache, a data model and controls, and a record of what it was asked to show, refresh or run.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

/**
 * Only records what it is asked to show, refresh, run, confirm, enable or download, in lists read
 * back through its getters, where the real view drives the client page.
 */
public class FormView implements IFormView {

    private final String pageId;
    private final IPageCache pageCache;
    private final IDataModel model;
    private IFormView parentView;
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, Object> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();

    public FormView(String pageId) {
        this(pageId, (IDataModel) null);
    }

    public FormView(String pageId, IFormView parentView) {
        this(pageId, (IDataModel) null);
        this.parentView = parentView;
    }

    public FormView(String pageId, IDataModel model) {
        this.pageId = pageId;
        this.pageCache = new PageCache(pageId);
        this.model = model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void putControl(String key, Object control) {
        if (control instanceof Control) {
            ((Control) control).setKey(key);
        }
        controls.put(key, control);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        // Records the key and returns an empty result without running anything, where the real
        // view runs the operation and returns its outcome.
        invokedOperations.add(operationKey);
        return new OperationResult();
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
        successNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
        errorNotifications.add(message);
    }

    /** The keys updateView was called with, in order. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    /** Views whose actions this view was asked to send to the client. */
    public List<IFormView> getSentActions() {
        return sentActions;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    private final Map<String, Boolean> enabled = new HashMap<>();

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** The enabled state set through setEnable ("key#row" for an entry row); null when never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    private final List<String> successNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();

    /** The success notifications only, in order. */
    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    /** The error notifications only, in order. */
    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Records the confirm instead of showing a message box; the listener is kept only as its
        // callback id, so no answer ever reaches it.
        confirms.add(new Object[] {message, null, options, listener.getCallBackId()});
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, detail, options, listener.getCallBackId()});
    }

    /** Each confirm asked for, as {message, detail, options, callBackId}. */
    public List<Object[]> getConfirms() {
        return confirms;
    }

    private final List<String> downloads = new ArrayList<>();

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** The urls sent to the client by download, in order. */
    public List<String> getDownloads() {
        return downloads;
    }
}

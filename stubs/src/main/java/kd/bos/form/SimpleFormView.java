// Stand-in for the host platform's form view: a page cache, a show parameter, controls and a model, recording what it was asked to show or update.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public class SimpleFormView implements IFormView {

    private final String pageId;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, Object> controls = new LinkedHashMap<>();
    private IDataModel model;

    /** What the view was asked to do, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> operations = new ArrayList<>();
    public final List<String> successNotifications = new ArrayList<>();
    public final List<String> errorNotifications = new ArrayList<>();
    public final List<String> updatedViews = new ArrayList<>();
    /** "key#row" to the last enable flag set. */
    public final Map<String, Boolean> enables = new LinkedHashMap<>();
    /** Each confirm as {message, detail, options, callBackId}. */
    public final List<Object[]> confirms = new ArrayList<>();

    public SimpleFormView(String pageId) {
        this.pageId = pageId;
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

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        operations.add(operationKey);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, null, options, listener.getCallBackId()});
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, detail, options, listener.getCallBackId()});
    }
}

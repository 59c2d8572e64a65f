// Stand-in for a live form view: holds a data model, controls and a page cache, and records what it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.bos.form.control.Control;

public class RecordingFormView implements IFormView {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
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
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private FormShowParameter formShowParameter = new FormShowParameter();

    public RecordingFormView(DynamicObject dataEntity) {
        this.model = new SimpleDataModel(dataEntity);
    }

    /** Puts a control on the form. */
    public RecordingFormView addControl(Control control) {
        controls.put(control.getKey(), control);
        return this;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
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
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** Enabled state set through setEnable, null when never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }
}

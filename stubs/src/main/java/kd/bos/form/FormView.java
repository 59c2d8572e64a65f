// Stand-in for the host platform's form view: holds a data model, a page cache and controls, and records the keys it was asked to refresh.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private final String pageId;
    private final IDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(String pageId, IDataModel model) {
        this.pageId = pageId;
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
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    /** The keys updateView was called with, in order. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public void addControl(String key, Control control) {
        control.setKey(key);
        controls.put(key, control);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }
}

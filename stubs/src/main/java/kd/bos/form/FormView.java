// Stand-in for the host platform's form view: a page with a page cache that records the forms, notifications and actions it was asked to show or send.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormView implements IFormView {

    private final String pageId;
    private final IFormView parentView;
    private final Map<String, String> cache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();

    public FormView(String pageId, IFormView parentView) {
        this.pageId = pageId;
        this.parentView = parentView;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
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
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    /** Forms this view was asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Views whose actions this view was asked to send to the client. */
    public List<IFormView> getSentActions() {
        return sentActions;
    }
}

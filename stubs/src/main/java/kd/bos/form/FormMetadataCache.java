// Stand-in for the host platform's form metadata cache: no form metadata is designed here, so a form edits the entity of its own number and has no filter panel or toolbar items.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {

    public static Map<String, Object> getFilterMeta(String formId) {
        return null;
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        return config;
    }

    public static Map<String, Object> getListToolBar(String formId) {
        Map<String, Object> toolBar = new HashMap<>(2);
        toolBar.put("items", new ArrayList<>());
        return toolBar;
    }
}

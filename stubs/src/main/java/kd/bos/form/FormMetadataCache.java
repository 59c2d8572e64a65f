// Stand-in for the host platform's form metadata cache: reads metadata/form/<formId>.json ({"entityTypeId", "filterContainer", "listToolBar"}).
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormMetadataCache {

    /** {"FilterContainer": json of the filter panel}, or null when the form has none. */
    public static Map<String, Object> getFilterMeta(String formId) {
        JSONObject form = read(formId);
        if (form == null || !form.containsKey("filterContainer")) {
            return null;
        }
        Map<String, Object> meta = new HashMap<>(2);
        meta.put("FilterContainer", JSON.toJSONString(form.get("filterContainer")));
        return meta;
    }

    /** The form's config; a form without a file (or without "entityTypeId") edits the entity of its own number. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject form = read(formId);
        FormConfig config = new FormConfig();
        String entityTypeId = form == null ? null : form.getString("entityTypeId");
        config.setEntityTypeId(entityTypeId == null ? formId : entityTypeId);
        return config;
    }

    /** The list toolbar ({"items": [..]}); empty when the form has none. */
    public static Map<String, Object> getListToolBar(String formId) {
        JSONObject form = read(formId);
        JSONObject toolBar = form == null ? null : form.getJSONObject("listToolBar");
        return toolBar == null ? new HashMap<>(0) : toolBar;
    }

    private static JSONObject read(String formId) {
        String resource = "metadata/form/" + formId + ".json";
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}

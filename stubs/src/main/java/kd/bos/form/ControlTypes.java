// Stand-in for the host platform's control (de)serializer: {"type": .., "key": .., "items": [..]} JSON to controls.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ControlTypes {

    public static Object fromJsonString(String json) {
        return toControl(JSON.parseObject(json));
    }

    private static Control toControl(JSONObject json) {
        String type = json.getString("type");
        Control control;
        if ("FilterContainer".equals(type)) {
            control = new FilterContainer();
        } else if ("FilterGridView".equals(type)) {
            control = new FilterGridView();
        } else if (json.containsKey("items")) {
            control = new Container();
        } else {
            control = new Control();
        }
        control.setKey(json.getString("key"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; control instanceof Container && items != null && i < items.size(); i++) {
            ((Container) control).getItems().add(toControl(items.getJSONObject(i)));
        }
        return control;
    }
}

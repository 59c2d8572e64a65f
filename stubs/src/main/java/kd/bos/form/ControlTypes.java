// Stand-in for the host platform's control serializer: reads a filter container from its JSON.
package kd.bos.form;

import com.alibaba.fastjson.JSON;

import kd.bos.filter.FilterContainer;

public class ControlTypes {

    public static Object fromJsonString(String json) {
        return JSON.parseObject(json, FilterContainer.class);
    }
}

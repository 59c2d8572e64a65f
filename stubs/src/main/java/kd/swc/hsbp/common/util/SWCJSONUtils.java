// Stand-in for the base library's JSON helper: a bean turned into a map of its properties (fastjson).
package kd.swc.hsbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    public static Map<String, Object> convertObjectToMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object));
    }
}

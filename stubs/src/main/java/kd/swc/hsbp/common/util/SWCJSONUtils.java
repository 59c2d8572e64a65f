// Stand-in for the salary base library's JSON helper, on fastjson.
package kd.swc.hsbp.common.util;

import java.util.Map;
import com.alibaba.fastjson.JSON;


public class SWCJSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }


    private SWCJSONUtils() {
    }

    public static Map<String, Object> convertObjectToMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object));
    }

    /** Parses the JSON text into an object of the class. */
    public static <T> T cast(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}

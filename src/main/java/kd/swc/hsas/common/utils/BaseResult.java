/*
 * Result of one service call: whether it succeeded, its data, a message and a status code. The map
 * form (toMap, packageResult) is what the module's remote services hand back, with the keys
 * success, status, message and data.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

public class BaseResult<T> {

    private final boolean success;

    private T data;

    private final String message;

    private Integer status;

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data, null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, null, message);
    }

    /** The map form of a result, with every key present. */
    public static Map<String, Object> packageResult(boolean success, Integer status, String message, Object data) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("success", success);
        map.put("status", status);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    public BaseResult<T> ofStatus(Integer status) {
        this.status = status;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Integer getStatus() {
        return status;
    }

    /** The map form of this result; null values are left out unless keepNull is true. */
    public Map<String, Object> toMap(boolean keepNull) {
        Map<String, Object> map = packageResult(success, status, message, data);
        if (!keepNull) {
            map.values().removeIf(value -> value == null);
        }
        return map;
    }
}

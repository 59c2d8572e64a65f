/*
 * Result of a call on many items: the items that succeeded, the items that failed (with the reason
 * of each), and the call's own message and status.
 */
package kd.swc.hsas.common.utils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class BatchResult<T> {

    private final List<T> successResult = new ArrayList<>(10);

    private final List<T> failResult = new ArrayList<>(10);

    private final Map<T, String> failMessages = new IdentityHashMap<>(10);

    private String message;

    private Integer status;

    /** The items go to the success list when success is true, to the fail list otherwise. */
    public BatchResult(boolean success, List<T> items) {
        if (items != null) {
            (success ? successResult : failResult).addAll(items);
        }
    }

    public void addSuccessItem(T item) {
        successResult.add(item);
    }

    public void addFailItem(T item, String msg) {
        failResult.add(item);
        failMessages.put(item, msg);
    }

    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BatchResult<T> ofStatus(Integer status) {
        this.status = status;
        return this;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> getFailResult() {
        return failResult;
    }

    public Map<T, String> getFailMessages() {
        return failMessages;
    }

    public String getMessage() {
        return message;
    }

    public Integer getStatus() {
        return status;
    }
}

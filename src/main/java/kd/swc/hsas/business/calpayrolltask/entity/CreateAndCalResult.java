/*
 * Mutable, Serializable result bean with union id, task id and message; values are only stored and
 * returned, never checked.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;

/**
 * 接口创建核算任务并核算的结果
 */
public class CreateAndCalResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    private Long taskId;
    private String message;

    public CreateAndCalResult() {
    }

    /**
     * All-fields constructor; the no-argument one leaves each field null, and taskId is a boxed
     * Long, so it can stay null rather than zero.
     */
    public CreateAndCalResult(String unionId, Long taskId, String message) {
        this.unionId = unionId;
        this.taskId = taskId;
        this.message = message;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

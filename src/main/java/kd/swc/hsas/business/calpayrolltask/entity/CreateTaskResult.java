/*
 * Mutable, Serializable result bean of union id, task id and person id list, with no checks on any
 * value.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 接口创建核算任务的结果
 */
public class CreateTaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    private Long taskId;
    private List<Long> personIdList;

    public CreateTaskResult() {
    }

    /**
     * Sets only the union id; taskId and personIdList stay null until their setters run, and
     * setPersonIdList keeps the list by reference.
     */
    public CreateTaskResult(String unionId) {
        this.unionId = unionId;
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

    public List<Long> getPersonIdList() {
        return personIdList;
    }

    public void setPersonIdList(List<Long> personIdList) {
        this.personIdList = personIdList;
    }
}

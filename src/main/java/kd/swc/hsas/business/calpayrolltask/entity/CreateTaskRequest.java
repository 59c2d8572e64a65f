/*
 * Mutable request bean with the inputs for creating a task and adding salary files to it: the same
 * group, scene, period, type, name and tracker values as the other create request plus a hide
 * flag, a salary file id list and two further flags. Fields start null and are stored and returned
 * unchanged, with no validation.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 接口创建（隐藏）核算任务并添加薪资档案的请求
 */
public class CreateTaskRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    /**
     * Ids are boxed Longs, null when unset.
     */
    private Long payrollGroupId;
    private Long payrollSceneId;
    private Long periodId;
    private String taskType;
    private String taskName;
    private List<Long> tracker;
    /**
     * The three Boolean flags are boxed, so each has three states; an unset one is null, and code
     * that unboxes it directly throws NullPointerException.
     */
    private Boolean hide;
    /**
     * Held by reference; the getter hands back the caller's own list, which may be null or empty.
     */
    private List<Long> salaryFileIdList;
    private Boolean updateExistPerson;
    private Boolean excAdd;

    public CreateTaskRequest() {
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getPayrollGroupId() {
        return payrollGroupId;
    }

    public void setPayrollGroupId(Long payrollGroupId) {
        this.payrollGroupId = payrollGroupId;
    }

    public Long getPayrollSceneId() {
        return payrollSceneId;
    }

    public void setPayrollSceneId(Long payrollSceneId) {
        this.payrollSceneId = payrollSceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public List<Long> getTracker() {
        return tracker;
    }

    public void setTracker(List<Long> tracker) {
        this.tracker = tracker;
    }

    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    public List<Long> getSalaryFileIdList() {
        return salaryFileIdList;
    }

    public void setSalaryFileIdList(List<Long> salaryFileIdList) {
        this.salaryFileIdList = salaryFileIdList;
    }

    public Boolean getUpdateExistPerson() {
        return updateExistPerson;
    }

    public void setUpdateExistPerson(Boolean updateExistPerson) {
        this.updateExistPerson = updateExistPerson;
    }

    public Boolean getExcAdd() {
        return excAdd;
    }

    public void setExcAdd(Boolean excAdd) {
        this.excAdd = excAdd;
    }
}

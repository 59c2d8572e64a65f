/*
 * Mutable request bean holding the inputs for creating a task: pay group, scene and period ids,
 * task type and name, a tracker id list and two flags. Each getter returns exactly what its setter
 * stored, with no defaults, so unset fields read as null.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 接口创建核算任务（可自动添加人员）的请求
 */
public class CreateTaskAddPersonRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    /**
     * The ids are boxed Longs, so an absent id is null rather than 0.
     */
    private Long payrollGroupId;
    private Long payrollSceneId;
    private Long periodId;
    private String taskType;
    /**
     * The flags are boxed Booleans: an unset flag is null, not false, and unboxing it in a
     * condition throws NullPointerException.
     */
    private Boolean repeat;
    private Boolean autoAddPerson;
    private String taskName;
    /**
     * Stored by reference through setTracker, so later changes to the caller's list show up in
     * this request.
     */
    private List<Long> tracker;

    public CreateTaskAddPersonRequest() {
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

    public Boolean getRepeat() {
        return repeat;
    }

    public void setRepeat(Boolean repeat) {
        this.repeat = repeat;
    }

    public Boolean getAutoAddPerson() {
        return autoAddPerson;
    }

    public void setAutoAddPerson(Boolean autoAddPerson) {
        this.autoAddPerson = autoAddPerson;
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
}

// Stand-in for the salary base library's calculation-task VO: a task's id, name, number, type, status, person count and persons.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalPayRollTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calPayRollTaskId;
    private String name;
    private String number;
    private String taskType;
    private String taskStatus;
    private int calpersoncount;
    private List<Long> calPersons = new ArrayList<>();

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public int getCalpersoncount() {
        return calpersoncount;
    }

    public void setCalpersoncount(int calpersoncount) {
        this.calpersoncount = calpersoncount;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }
}

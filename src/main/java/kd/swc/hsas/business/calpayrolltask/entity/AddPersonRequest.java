/*
 * Mutable request bean for adding salary files to a task: it has a no-argument constructor and
 * plain getters and setters, checks nothing, and leaves every field null until set.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 接口向已有核算任务添加薪资档案的请求
 */
public class AddPersonRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    private Long taskId;
    private List<Long> salaryFiles;

    public AddPersonRequest() {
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

    public List<Long> getSalaryFiles() {
        return salaryFiles;
    }

    /**
     * The list is stored as given, so the caller and the request share it.
     */
    public void setSalaryFiles(List<Long> salaryFiles) {
        this.salaryFiles = salaryFiles;
    }
}

package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * One task's entry on the calculation progress page.
 */
public class CalProcessVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calType;
    private Integer calCount;
    private Long calRecordId;
    private Long calTaskId;
    private String calPayRollTaskName;

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Integer getCalCount() {
        return calCount;
    }

    public void setCalCount(Integer calCount) {
        this.calCount = calCount;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getCalPayRollTaskName() {
        return calPayRollTaskName;
    }

    public void setCalPayRollTaskName(String calPayRollTaskName) {
        this.calPayRollTaskName = calPayRollTaskName;
    }
}

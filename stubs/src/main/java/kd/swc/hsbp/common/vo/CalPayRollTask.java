// Stand-in for the salary base library's payroll-task value object: carries the cancel mark set by checks.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;


public class CalPayRollTask implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CancelEnum {
        Cancel
    }

    private CancelEnum cancelEnum;

    public CancelEnum getCancelEnum() {
        return cancelEnum;
    }

    public void setCancelEnum(CancelEnum cancelEnum) {
        this.cancelEnum = cancelEnum;
    }


    private Long calPayRollTaskId;
    private String number;
    private String name;
    private Long countryId;
    private String openTaxCal;
    private String handleProration;
    private Map<String, String> operationParam;
    private List<Long> calPersons;
    private int sumFailCount;
    private String calPayRollTaskValidatorErrorMsg;
    private String taskType;
    private String taskStatus;
    private int calpersoncount;

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public String getHandleProration() {
        return handleProration;
    }

    public void setHandleProration(String handleProration) {
        this.handleProration = handleProration;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    /** Number of persons of the task in this operation (0 when none were set). */
    public int getCountCalPersons() {
        return calPersons == null ? 0 : calPersons.size();
    }

    public int getSumFailCount() {
        return sumFailCount;
    }

    public void setSumFailCount(int sumFailCount) {
        this.sumFailCount = sumFailCount;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setCalpersoncount(int calpersoncount) {
        this.calpersoncount = calpersoncount;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public int getCalpersoncount() {
        return calpersoncount;
    }
}

/*
 * Why one salary file's pay setting was not updated (or was updated with a warning): the file and
 * person it concerns, the level, the reason text and the reason constant.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class UpdateErrorResult implements Serializable {

    /**
     * Instances travel inside the cached PaySettingUpdateProgressInfo, so this class must stay
     * serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * UpdateStrategyService fills the id, number and the person's name and number from the salary
     * file.
     */
    private Long salaryFileId;

    private String salaryFileNumber;

    private String personName;

    private String personNumber;

    /**
     * UpdateCoverStrategy uses Warning only for bank-card problems on a setting that is still
     * saved; its other reasons are at Error level.
     */
    private ErrorLevel errorLevel;

    /**
     * Either the constant's description as is, or the MessageFormat text built from it with org,
     * region, item, currency or precision values.
     */
    private String errorReason;

    private UpdatePaySettingErrorEnum errorEnum;

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public UpdateErrorResult() {
    }

    /**
     * Level, reason and constant are not set here; UpdateStrategyService sets them right after
     * construction.
     */
    public UpdateErrorResult(Long salaryFileId, String salaryFileNumber, String personName, String personNumber) {
        this.salaryFileId = salaryFileId;
        this.salaryFileNumber = salaryFileNumber;
        this.personName = personName;
        this.personNumber = personNumber;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public UpdatePaySettingErrorEnum getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(UpdatePaySettingErrorEnum errorEnum) {
        this.errorEnum = errorEnum;
    }
}

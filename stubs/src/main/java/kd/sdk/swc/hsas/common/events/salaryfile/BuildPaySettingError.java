// Stand-in for the SDK error of one salary file's pay setting, as extension plugins see it.
package kd.sdk.swc.hsas.common.events.salaryfile;

import kd.bos.entity.validate.ErrorLevel;

public class BuildPaySettingError {

    private final Long salaryFileId;
    private final String salaryFileNumber;
    private final String personName;
    private final String personNumber;
    private ErrorLevel errorLevel;
    private String errorReason;

    public BuildPaySettingError(Long salaryFileId, String salaryFileNumber, String personName, String personNumber,
                                ErrorLevel errorLevel, String errorReason) {
        this.salaryFileId = salaryFileId;
        this.salaryFileNumber = salaryFileNumber;
        this.personName = personName;
        this.personNumber = personNumber;
        this.errorLevel = errorLevel;
        this.errorReason = errorReason;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorReason() {
        return errorReason;
    }
}

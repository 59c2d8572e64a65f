/*
 * A pay detail that the bank-offer export left out, with the salary file it belongs to and the
 * reason.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 报盘导出失败信息
 */
public class BankOfferExportErrorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    private Long payDetailId;
    private String errorMsg;
    /**
     * The salary file's number and name are filled apart from the error and may stay null, so
     * readers must allow for that.
     */
    private String salaryFileNumber;
    private String salaryFileName;

    /**
     * Leaves all four fields null; each is then filled through its setter.
     */
    public BankOfferExportErrorDTO() {
    }

    /**
     * Sets only the detail id and the message; salaryFileNumber and salaryFileName stay null until
     * their setters run.
     */
    public BankOfferExportErrorDTO(Long payDetailId, String errorMsg) {
        this.payDetailId = payDetailId;
        this.errorMsg = errorMsg;
    }

    public Long getPayDetailId() {
        return payDetailId;
    }

    public void setPayDetailId(Long payDetailId) {
        this.payDetailId = payDetailId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }

    public String getSalaryFileName() {
        return salaryFileName;
    }

    public void setSalaryFileName(String salaryFileName) {
        this.salaryFileName = salaryFileName;
    }
}

/*
 * Outcome of one batch of a pay-setting update: counts, the ids of the saved pay settings and of
 * their salary files, and the per-file errors.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

public class UpdatePaySettingResult {

    private int successNum;

    private int finishNum;

    private int failNum;

    /**
     * Not final, because setErrorList can replace it; the two id lists below are final and only
     * grow.
     */
    private List<UpdateErrorResult> errorList = new ArrayList<>(10);

    private final List<Long> successIdList = new ArrayList<>(10);

    private final List<Long> successSalaryFileIdList = new ArrayList<>(10);

    /**
     * Each call returns a new instance with zero counts and empty lists.
     */
    public static UpdatePaySettingResult getInstance() {
        return new UpdatePaySettingResult();
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getFinishNum() {
        return finishNum;
    }

    public void setFinishNum(int finishNum) {
        this.finishNum = finishNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    /** Never null: an empty list until errors are set. */
    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }

    /**
     * A non-null list is kept by reference, so later changes the caller makes to it show up here.
     */
    public void setErrorList(List<UpdateErrorResult> errorList) {
        this.errorList = errorList == null ? new ArrayList<>(10) : errorList;
    }

    public void addSuccessId(Long id) {
        successIdList.add(id);
    }

    /**
     * Appends in the given order and keeps duplicates; a null list throws NullPointerException
     * from ArrayList.addAll.
     */
    public void addSuccessIds(List<Long> ids) {
        successIdList.addAll(ids);
    }

    /**
     * Returns the live list, so changes made through it change this result.
     */
    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    /**
     * Kept next to successIdList; each list grows only through its own add methods.
     */
    public void addSuccessSalaryFileId(Long salaryFileId) {
        successSalaryFileIdList.add(salaryFileId);
    }

    public List<Long> getSuccessSalaryFileIdList() {
        return successSalaryFileIdList;
    }
}

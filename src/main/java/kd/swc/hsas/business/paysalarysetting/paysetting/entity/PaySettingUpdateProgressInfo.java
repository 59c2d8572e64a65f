/*
 * Progress of a whole pay-setting update as kept in the app cache under
 * paySettingUpdateProgress_<recordId>: totals, status (1 running, 2 done), the saved pay-setting
 * ids and the errors so far.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaySettingUpdateProgressInfo implements Serializable {

    /**
     * Fixed so that an instance put in the app cache reads back as the same class version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The starting service sets this to the number of salary-file ids before any batch runs.
     */
    private int total;

    private int finish;

    private int success;

    private int fail;

    /**
     * A new instance holds 0 here until setStatus is called.
     */
    private int status;

    /**
     * Starts empty rather than null, so callers can add to it without a setter call.
     */
    private List<Long> successIdList = new ArrayList<>(10);

    private List<UpdateErrorResult> errorResultList = new ArrayList<>(10);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    /**
     * Stores the given list itself, including null, unlike UpdatePaySettingResult.setErrorList.
     */
    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public List<UpdateErrorResult> getErrorResultList() {
        return errorResultList;
    }

    /**
     * Stores the given list itself; a null argument is kept as null.
     */
    public void setErrorResultList(List<UpdateErrorResult> errorResultList) {
        this.errorResultList = errorResultList;
    }
}

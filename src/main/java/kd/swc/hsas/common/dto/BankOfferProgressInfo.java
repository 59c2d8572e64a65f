/*
 * Progress of one bank-offer export (status 0 running, 1 in progress, 2 finished) in pay-detail
 * counts.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 报盘导出进度
 */
public class BankOfferProgressInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps a serialized copy readable after recompiling, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A new instance starts with status 0 and every count 0, since int fields default to 0.
     */
    private int status;
    private int total;
    private int success;
    private int fail;
    private int finish;
    /**
     * No count is derived from another: with total 100 and finish 40, remain still reads 0 until
     * setRemain(60) is called.
     */
    private int remain;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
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

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    /**
     * Returns the stored value only; it is not computed as total minus finish.
     */
    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }
}

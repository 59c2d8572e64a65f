/*
 * Holds the counts of a calculation-person operation and its failure messages as a Serializable
 * bean, so it can be stored and read back whole; every field is plain, and no setter checks or
 * derives another.
 */
package kd.swc.hsas.business.progress;

import java.io.Serializable;
import java.util.List;

/**
 * 核算人员操作（如删除）进度信息，存于应用缓存
 */
public class CalPersonOPProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing ties the counts together: setting finish does not update remain, so the caller must
     * set each count itself.
     */
    private int total;
    private int success;
    private int fail;
    private int finish;
    private int remain;
    private List<String> failList;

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

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }
}

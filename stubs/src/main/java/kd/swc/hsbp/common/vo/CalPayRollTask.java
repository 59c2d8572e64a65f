// Stand-in for the salary base library's payroll-task value object: carries the cancel mark set by checks.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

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
}

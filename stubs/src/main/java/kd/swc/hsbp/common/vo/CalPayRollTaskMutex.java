// Stand-in for the salary base library's record of an operation holding a payroll task.
package kd.swc.hsbp.common.vo;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex {

    private final String pkId;
    private final CalPersonOperationEnum calPersonOperationEnum;

    public CalPayRollTaskMutex(String pkId, CalPersonOperationEnum calPersonOperationEnum) {
        this.pkId = pkId;
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }
}

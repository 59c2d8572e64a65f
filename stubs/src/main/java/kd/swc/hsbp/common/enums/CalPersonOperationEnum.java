// Stand-in for the salary base library's operations on calculation persons.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {

    OP_CAL("cal", "计算"), CANCEL_CAL("cancelcal", "取消计算"), OP_DELCALPERSON("delcalperson", "删除核算人员");

    private final String operationKey;
    private final String operationName;

    CalPersonOperationEnum(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }
}

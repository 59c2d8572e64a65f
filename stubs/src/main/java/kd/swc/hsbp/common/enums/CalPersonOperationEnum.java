// Stand-in for the salary base library's operations on calculation persons.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {

    OP_DELCALPERSON("删除核算人员");

    private final String operationName;

    CalPersonOperationEnum(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }
}

// Stand-in for the salary base library's calculation-list locks, each held as one task operation.
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {

    UPDATE(CalPersonOperationEnum.OP_REFRESH),
    DELETE(CalPersonOperationEnum.OP_DELCALPERSON);

    private final CalPersonOperationEnum operation;

    CalPersonLockEnum(CalPersonOperationEnum operation) {
        this.operation = operation;
    }

    public CalPersonOperationEnum getOperation() {
        return operation;
    }
}

// Stand-in for the salary base library's operations on payroll tasks and calculation persons (key, name, permission item).
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {

    OP_CAL("cal", "计算", "0=KX5+OVHMJ3"),
    CANCEL_CAL("cancelcal", "计算回滚", "0=KX5+OVHMJ4"),
    OP_DELETE("delete", "删除", "0=KX5+OVHMJ5"),
    OP_ABANDON("abandon", "废弃", "0=KX5+OVHMJ6"),
    OP_REFRESH("refresh", "更新名单", "0=KX5+OVHMJ7"),
    OP_DELCALPERSON("delcalperson", "删除核算人员", "0=KX5+OVHMJ8"),
    OP_IMPORT("import", "导入", "0=KX5+OVHMJ9"),
    OP_IMPORT_PRORATION("importproration", "分段导入", "0=KX5+OVHMJA"),
    OP_CAL_RESULT_COVER("calresultcover", "结果覆盖", "0=KX5+OVHMJB");

    private final String operationKey;
    private final String operationName;
    private final String permission;

    CalPersonOperationEnum(String operationKey, String operationName, String permission) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.permission = permission;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getPermission() {
        return permission;
    }

    /** The operation of this key, or null. */
    public static CalPersonOperationEnum getByOperationKey(String operationKey) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(operationKey)) {
                return value;
            }
        }
        return null;
    }
}

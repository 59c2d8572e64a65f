// Stand-in for the salary base library's payroll-task status codes.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"),
    DISUSED("9");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

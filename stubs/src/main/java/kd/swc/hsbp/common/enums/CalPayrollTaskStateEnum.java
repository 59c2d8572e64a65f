// Stand-in for the salary base library's payroll task states.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {

    CREATE("1"), UNCAL("2"), CALPROCESSING("3"), DISUSED("4"), APPROVALING("5"), APPROVALED("6"), AUDIT("7"), CALED("9");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the salary base library's calculation-person states.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {

    UNCAL("1"), CALING("2"), PRECAL_CALED("3"), PARTIAL_CALED("4"), ALL_CALED("5"), TAX_CALED("6"),
    AUDIT("7"), APPROVALED("8"), APPROVALED_NOT_PASS("9"), CANCELCALING("10"), PRECAL_ERROR("11"),
    AFTERCAL_ERROR("12"), TAXCAL_ERROR("13"), PUSHTAX_ERROR("14"), PULLTAX_ERROR("15"), CANCELCAL_ERROR("16");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

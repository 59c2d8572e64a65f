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

    /** The description of the state with this code; an empty text for an unknown code. */
    public static String getDesc(String code) {
        String[] descs = {"待核算", "核算中", "预核算完成", "部分核算完成", "全部核算完成", "算税完成", "审核中", "审批通过",
            "审批不通过", "撤销核算中", "预核算失败", "后核算失败", "算税失败", "推送算税失败", "拉取算税失败", "撤销核算失败"};
        for (CalStateEnum value : values()) {
            if (value.code.equals(code)) {
                return descs[value.ordinal()];
            }
        }
        return "";
    }
}

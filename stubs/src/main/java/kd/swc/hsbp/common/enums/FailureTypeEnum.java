// Stand-in for the salary base library's failure types of a calculation detail row.
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {

    CHECK_FAIL("1", "校验失败"), CAL_FAIL("2", "计算失败"), SYSTEM_ERROR("3", "系统错误"), FORMULA_ERROR("4", "公式错误"),
    DATA_ERROR("5", "数据错误");

    private final String code;
    private final String desc;

    FailureTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The description of the code; null when no type has it. */
    public static String getDescByCode(String code) {
        for (FailureTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.desc;
            }
        }
        return null;
    }
}

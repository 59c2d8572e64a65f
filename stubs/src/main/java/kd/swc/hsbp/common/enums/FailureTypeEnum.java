// Stand-in for the salary base library's calculation failure types.
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {

    FORMULA_ERROR("1", "公式错误"), DATA_ERROR("2", "数据错误"), SYSTEM_ERROR("3", "系统错误");

    private final String code;
    private final String desc;

    FailureTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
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

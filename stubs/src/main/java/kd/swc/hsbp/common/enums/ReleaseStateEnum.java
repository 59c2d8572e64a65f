// Stand-in for the salary base library's salary release states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {

    UNRELEASE("0", "未发布"),
    RELEASED("1", "已发布");

    private final String code;
    private final String desc;

    ReleaseStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** The description of the state with this code; an empty text for an unknown code. */
    public static String getDesc(String code) {
        for (ReleaseStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}

// Stand-in for the salary base library's tax states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum TaxStateEnum {

    UNTAX("0", "未算税"),
    TAXING("1", "算税中"),
    TAXED("2", "已算税"),
    PULLED("3", "已拉取"),
    GOBACK("4", "已退回"),
    CONFIRM("5", "已确认");

    private final String code;
    private final String desc;

    TaxStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The description of the state with this code; an empty text for an unknown code. */
    public static String getDesc(String code) {
        for (TaxStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}

// Stand-in for the salary base library's pay states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {

    UNPAY("0", "未发放"),
    PAYING("1", "发放中"),
    PAID("2", "已发放"),
    PAYFAIL("3", "发放失败"),
    PREPAREPAY("4", "准备发放"),
    UNCREATE("5", "未生成发放明细");

    private final String code;
    private final String desc;

    PayStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The description of the state with this code; an empty text for an unknown code. */
    public static String getDesc(String code) {
        for (PayStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }

}

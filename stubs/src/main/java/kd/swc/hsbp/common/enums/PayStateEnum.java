// Stand-in for the salary base library's pay-state codes of pay details and calculation persons.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("4"),
    UNPAY("0"),
    PREPAREPAY("3"),
    PAYING("2"),
    PAID("1"),
    PAYFAIL("-1");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

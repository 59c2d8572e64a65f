// Stand-in for the salary base library's pay states of calculation persons and payslips.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {

    PAYING("2"), PAID("3"), PAYFAIL("4");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package kd.swc.hsas.common.enums;

/**
 * Pay state of a payslip (hsas_paydetail.paystate): saved, or waiting to be paid.
 */
public enum PayDetailPayEnum {

    SAVE("1"), OBLIGATION("2");

    private final String code;

    PayDetailPayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

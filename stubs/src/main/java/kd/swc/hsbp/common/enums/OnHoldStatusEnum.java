// Stand-in for the salary base library's on-hold (stop/hold pay) states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {

    STATUS_HOLD("1"), STATUS_RELEASE("2"), STATUS_STOPPAY("3"), STATUS_ABANDON("4");

    private final String code;

    OnHoldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the salary base library's on-hold status codes of pay details.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_RELEASE(1),
    STATUS_ONHOLD(2),
    STATUS_TOPAY(3),
    STATUS_STOPPAY(4),
    ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

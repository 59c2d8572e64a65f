/*
 * Status codes put into service results built by BaseResult.packageResult.
 */
package kd.swc.hsas.common.enums;

public enum ResultStatusEnum {

    /** The request could not be handled: missing or wrong parameters, or a failed check. */
    ERROR(500);

    private final Integer code;

    ResultStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}

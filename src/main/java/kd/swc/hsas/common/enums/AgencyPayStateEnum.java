/*
 * Agency-pay states of a pay detail: whether an agency-pay bill has been generated for it.
 */
package kd.swc.hsas.common.enums;

/**
 * 代发单生成状态
 */
public enum AgencyPayStateEnum {
    NOT_GENERATE("0"),
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

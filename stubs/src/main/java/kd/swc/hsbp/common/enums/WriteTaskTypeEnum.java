// Stand-in for the salary base library's import-task write types: "0" common data, "1" historical data import.
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {

    COMMON("0"),
    HISDATAIMPORT("1");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the salary base library's enum of history data states.
package kd.swc.hsbp.common.enums;

public enum DataStatusEnum {

    DELETE("-2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

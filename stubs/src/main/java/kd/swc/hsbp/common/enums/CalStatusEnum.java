// Stand-in for the salary base library's result states of one calculation detail row.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {

    SUCCESS("1"), FAIL("2"), STOP("3"), CANCEL("4");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

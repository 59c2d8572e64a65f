// Stand-in for the salary base library's failure types of a calculation detail row.
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {

    CHECK_FAIL("1", "校验失败"), CAL_FAIL("2", "计算失败");

    private final String code;
    private final String desc;

    FailureTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }
}

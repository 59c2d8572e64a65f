// Stand-in for the base library's enum of where a calculation-rule item takes its value from.
package kd.swc.hsbp.common.enums;

public enum CalRuleDataSourceEnum {

    FORMULA("1"), FETCH("2"), INPUT("3");

    private final String code;

    CalRuleDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

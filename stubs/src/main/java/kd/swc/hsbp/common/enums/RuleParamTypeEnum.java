// Stand-in for the salary base library's parameter value types of rule configuration.
package kd.swc.hsbp.common.enums;

public enum RuleParamTypeEnum {

    STRING("1"), NUMBER("2"), DATE("3"), BOOLEAN("4"), ENUM("5"), DYNAMICOBJECT("6");

    private final String value;

    RuleParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for the salary base library's rule parameter types of calculation-list fields.
package kd.swc.hsbp.common.enums;

public enum RuleParamTypeEnum {

    DYNAMICOBJECT("dynamicobject"), STRING("string"), DATE("date"), ENUM("enum"), BOOLEAN("boolean"), NUMBER("number");

    private final String value;

    RuleParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * The condition keywords that split a formula into blocks. The name is the keyword as written (in
 * upper case) and is also the unique key given to the keyword's token.
 */
package kd.swc.hsas.common.formula.enums;

public enum ConditionEnum {

    IF("IF"),
    THEN("THEN"),
    ELSEIF("ELSEIF"),
    ELSE("ELSE"),
    ENDIF("ENDIF");

    private final String name;

    ConditionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

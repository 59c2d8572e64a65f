/*
 * Operators and punctuation of the formula language. The alias is the symbol as written in a
 * formula; full-width parentheses and commas have their own entries. The name is the operator's
 * own name, and for EXIT it is the keyword itself.
 */
package kd.swc.hsas.common.formula.enums;

public enum OperatorEnum {

    /** Joins a business item to one of its properties: BS[item].[property]. */
    FULLSTOP("FULLSTOP", "."),
    LPARENTHESES("LPARENTHESES", "("),
    LPARENTHESES_CN("LPARENTHESES_CN", "（"),
    RPARENTHESES("RPARENTHESES", ")"),
    RPARENTHESES_CN("RPARENTHESES_CN", "）"),
    COMMA("COMMA", ","),
    COMMA_CN("COMMA_CN", "，"),
    PLUS("PLUS", "+"),
    MINUS("MINUS", "-"),
    MULTIPLY("MULTIPLY", "*"),
    DIVIDE("DIVIDE", "/"),
    GREATER("GREATER", ">"),
    GREATEREQUAL("GREATEREQUAL", ">="),
    LESS("LESS", "<"),
    LESSEQUAL("LESSEQUAL", "<="),
    EQUAL("EQUAL", "="),
    UNEQUAL("UNEQUAL", "!="),
    /** The other way of writing "not equal". */
    UNEQUAL_OTHER("UNEQUAL_OTHER", "<>"),
    AND("AND", "AND"),
    OR("OR", "OR"),
    LIKE("LIKE", "LIKE"),
    EXIT("EXIT", "EXIT");

    private final String name;

    private final String alias;

    OperatorEnum(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The operator written as the given text, or null. Words (AND, OR, LIKE) are matched in any
     * case; EXIT and the full stop are not operators of an expression and are never returned.
     */
    public static OperatorEnum getByAlias(String text) {
        if (text == null) {
            return null;
        }
        for (OperatorEnum operator : values()) {
            if (operator == EXIT || operator == FULLSTOP) {
                continue;
            }
            if (operator.alias.equalsIgnoreCase(text)) {
                return operator;
            }
        }
        return null;
    }
}

/*
 * Keywords of the formula language, as shown in the editor's hints. The code is the keyword text.
 */
package kd.swc.hsas.common.formula.enums;

public enum FormulaKeyEnum {

    IF("IF"),
    ELSEIF("ELSEIF"),
    ELSE("ELSE"),
    THEN("THEN"),
    LIKE("LIKE"),
    RESULT("RESULT"),
    AND("AND"),
    OR("OR"),
    ENDIF("ENDIF"),
    /** Data type of a temporary variable: number. */
    NUM("NUM"),
    /** Data type of a temporary variable: date. */
    DATE("DATE"),
    /** Data type of a temporary variable: text. */
    TEXT("TEXT"),
    EXIT("EXIT"),
    NULL("NULL");

    private final String code;

    FormulaKeyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

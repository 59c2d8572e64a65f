/*
 * What a statement or its leading token does: a RESULT statement, an assignment (ASS) to a
 * support item or variable, a bare variable definition (DEFINE), EXIT, a message output call
 * (OUTPUT) or a condition keyword (CONDITION).
 */
package kd.swc.hsas.common.formula.enums;

public enum ExpressionNodeTypeEnum {

    RESULT,
    ASS,
    DEFINE,
    EXIT,
    OUTPUT,
    CONDITION
}

/*
 * A number literal, such as 0.1.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class NumExpression extends Expression {

    public NumExpression(OriginalNode node) {
        super(node);
    }

    /**
     * Returns the token itself, so the literal keeps its written text, such as 0.1, and is not
     * converted to a number here.
     */
    public OriginalNode getValue() {
        return node;
    }
}

/*
 * An operator or a parenthesis inside an expression.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class OperatorExpression extends Expression {

    public OperatorExpression(OriginalNode node) {
        super(node);
    }

    public OriginalNode getOperation() {
        return node;
    }
}

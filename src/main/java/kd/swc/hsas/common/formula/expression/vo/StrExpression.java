/*
 * A text literal in double quotes, or a text result of a data grade.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class StrExpression extends Expression {

    public StrExpression(OriginalNode node) {
        super(node);
    }

    public OriginalNode getValue() {
        return node;
    }
}

/*
 * A call of a message output function: a statement of its own that adds a message while the
 * formula runs, and gives no value.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class OutputFunExpression extends FunExpression {

    public OutputFunExpression(OriginalNode node) {
        super(node);
    }
}

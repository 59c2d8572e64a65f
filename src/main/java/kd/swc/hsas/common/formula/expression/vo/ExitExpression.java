/*
 * The EXIT keyword: stores the current section's value and moves on to the next section.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class ExitExpression extends Expression {

    public ExitExpression(OriginalNode node) {
        super(node);
    }

}

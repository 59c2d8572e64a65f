/*
 * The NULL keyword, compared with = or != in a condition.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class NullExpression extends Expression {

    public NullExpression(OriginalNode node) {
        super(node);
    }

}

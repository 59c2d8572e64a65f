/*
 * A date value: a date result of a data grade.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class DateExpression extends Expression {

    public DateExpression(OriginalNode node) {
        super(node);
    }

}

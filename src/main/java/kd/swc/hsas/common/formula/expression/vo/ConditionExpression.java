/*
 * One block of a formula: the tokens after a condition keyword (IF, THEN, ELSEIF, ELSE, ENDIF), or
 * a run of plain statements when the keyword is null. Blocks nested inside a THEN or ELSE body are
 * its children, each standing in the body as a placeholder token.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

public class ConditionExpression extends Expression {

    private ConditionEnum conditionEnum;

    private List<OriginalNode> expressions = new ArrayList<>(10);

    private Boolean isResult = Boolean.FALSE;

    private List<ConditionExpression> childConditionExpressionList;

    public ConditionExpression(OriginalNode condition) {
        super(condition);
    }

    /** The keyword token, or null for a block of plain statements. */
    public OriginalNode getCondition() {
        return node;
    }

    public ConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(ConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }

    public List<OriginalNode> getExpressions() {
        return expressions;
    }

    public void addExpression(OriginalNode expression) {
        expressions.add(expression);
    }

    public void setExpressionNodes(List<OriginalNode> expressionNodes) {
        this.expressions = expressionNodes;
    }

    public void setIsResult(Boolean isResult) {
        this.isResult = isResult;
    }

    public List<ConditionExpression> getChildConditionExpressionList() {
        return childConditionExpressionList;
    }

    public void setChildConditionExpressionList(List<ConditionExpression> childConditionExpressionList) {
        this.childConditionExpressionList = childConditionExpressionList;
    }
}

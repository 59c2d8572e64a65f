/*
 * Base of the typed pieces a formula statement is parsed into. Most kinds stand for one token,
 * held here; CalExpression and ConditionExpression stand for several.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public abstract class Expression {

    /** The token this expression stands for; null for kinds made of several tokens. */
    protected OriginalNode node;

    protected Expression(OriginalNode node) {
        this.node = node;
    }

    public OriginalNode getNode() {
        return node;
    }

    public String getNodeText() {
        return node == null ? null : node.getNodeText();
    }
}

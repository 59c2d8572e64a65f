/*
 * The target of an assignment: a support item (SP) or temporary variable (VR) on the left of "=".
 * The key type tells an assignment (ASS) from a bare variable definition (DEFINE).
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.Map;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

public class AssExpression extends Expression {

    private ExpressionNodeTypeEnum keyType;

    private String itemType;

    private Map<String, Object> itemInfoMap;

    public AssExpression(OriginalNode node) {
        this(ExpressionNodeTypeEnum.ASS, node);
    }

    public AssExpression(ExpressionNodeTypeEnum keyType, OriginalNode node) {
        super(node);
        this.keyType = keyType == null ? ExpressionNodeTypeEnum.ASS : keyType;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public OriginalNode getItem() {
        return node;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Map<String, Object> getItemInfoMap() {
        return itemInfoMap;
    }

    public void setItemInfoMap(Map<String, Object> itemInfoMap) {
        this.itemInfoMap = itemInfoMap;
    }
}

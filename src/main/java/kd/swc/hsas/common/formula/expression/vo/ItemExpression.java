/*
 * A value read from an item: a salary item (SL), fetch item (FT), business item or property (BS),
 * support item (SP), accumulator (AC) or temporary variable (VR). The info map is the item's
 * catalogue entry.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class ItemExpression extends Expression {

    private String itemType;

    private Map<String, Object> itemInfoMap;

    public ItemExpression(OriginalNode node) {
        super(node);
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

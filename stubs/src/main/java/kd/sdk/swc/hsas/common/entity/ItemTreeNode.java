// Stand-in for the SDK's node of the salary item tree in the formula editor: an item under its parent (the item type).
package kd.sdk.swc.hsas.common.entity;

public class ItemTreeNode {

    private Long itemId;
    private String itemName;
    private String itemNumber;
    private String parentName;
    private String parentNumber;

    public ItemTreeNode(Long itemId, String itemName, String itemNumber) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}

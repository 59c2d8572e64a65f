// Stand-in for the SDK's event carrying the salary item tree nodes before the formula editor builds its tree.
package kd.sdk.swc.hsas.common.events.formula;

import java.util.List;

import kd.sdk.swc.hsas.common.entity.ItemTreeNode;

public class BeforeBuildItemTreeEvent {

    private List<ItemTreeNode> itemTreeNodeList;

    public BeforeBuildItemTreeEvent(List<ItemTreeNode> itemTreeNodeList) {
        this.itemTreeNodeList = itemTreeNodeList;
    }

    public List<ItemTreeNode> getItemTreeNodeList() {
        return itemTreeNodeList;
    }
}

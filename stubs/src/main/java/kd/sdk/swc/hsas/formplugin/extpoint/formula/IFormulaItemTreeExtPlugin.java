// Stand-in for the SDK's extension point that may regroup the salary item tree of the formula editor; the default leaves it.
package kd.sdk.swc.hsas.formplugin.extpoint.formula;

import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEvent;

public interface IFormulaItemTreeExtPlugin {

    default void resetSalaryItemParentNode(BeforeBuildItemTreeEvent event) {
    }
}

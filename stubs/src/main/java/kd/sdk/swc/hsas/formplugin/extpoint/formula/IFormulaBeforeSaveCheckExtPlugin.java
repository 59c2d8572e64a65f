// Stand-in for the SDK's extension point that checks a formula's function calls before it is saved; the default accepts them.
package kd.sdk.swc.hsas.formplugin.extpoint.formula;

import kd.sdk.swc.hsas.common.events.formula.BeforeSaveCheckEvent;

public interface IFormulaBeforeSaveCheckExtPlugin {

    default void functionCheck(BeforeSaveCheckEvent event) {
    }
}

/*
 * Default implementation of the salary item tree extension of the formula editor: it keeps the
 * interface default, which leaves each item under its salary item type.
 */
package kd.swc.hsas.business.formula;

import kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaItemTreeExtPlugin;

public class FormulaItemTreeExtPlugin implements IFormulaItemTreeExtPlugin {
}

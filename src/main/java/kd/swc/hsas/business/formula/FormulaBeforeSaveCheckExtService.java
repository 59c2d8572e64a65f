/*
 * Implements the formula before-save check extension interface, adding nothing beyond its
 * defaults.
 */
package kd.swc.hsas.business.formula;

import kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaBeforeSaveCheckExtPlugin;

public class FormulaBeforeSaveCheckExtService implements IFormulaBeforeSaveCheckExtPlugin{
}

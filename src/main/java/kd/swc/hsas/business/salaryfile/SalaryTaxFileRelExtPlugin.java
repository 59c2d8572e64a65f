package kd.swc.hsas.business.salaryfile;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryTaxFileRelExtPlugin;

/**
 * 默认空实现
 *
 */
public class SalaryTaxFileRelExtPlugin implements ISalaryTaxFileRelExtPlugin {
}

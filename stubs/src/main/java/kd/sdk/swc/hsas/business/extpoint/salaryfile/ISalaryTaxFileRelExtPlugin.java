// Stand-in for the SDK extension point called after salary-to-tax-file relations are saved.
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalTaxFileRelEvent;

public interface ISalaryTaxFileRelExtPlugin {

    default void afterSaveSalTaxFileRel(SalTaxFileRelEvent event) {
    }
}

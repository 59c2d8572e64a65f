// Stand-in for the payroll SDK's result-cover salary-item extension interface.
package kd.sdk.swc.hsas.formplugin.extpoint.resultcover;

import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;

public interface ICalResultCoverSalaryItemExtPlugin {

    void fillExtSalaryItem(CalResultCoverSalaryItemEvent event);
}

/*
 * Built-in handler of the result-cover salary-item extension point: it excludes no salary item
 * and leaves the event's task as it is.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.ArrayList;

import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin;

public class CalResultCoverSalaryItemExtPlugin implements ICalResultCoverSalaryItemExtPlugin {

    @Override
    public void fillExtSalaryItem(CalResultCoverSalaryItemEvent event) {
        event.setExcludeItemIdList(new ArrayList<>(0));
    }
}

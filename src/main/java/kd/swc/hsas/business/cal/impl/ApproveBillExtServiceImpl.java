/*
 * Placeholder implementation of the approve-bill extension point in which both hooks are empty, so
 * the event passed to either hook is received and left unchanged.
 */
package kd.swc.hsas.business.cal.impl;

import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSetValueEvent;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEvent;

public class ApproveBillExtServiceImpl implements IApproveBillExtService {

    @Override
    public void afterSetApproveBillData(CreateApproveBillSetValueEvent event) {

    }

    @Override
    public void splitCalPersonToBill(CreateApproveBillSplitEvent createApproveBillSplitEvent) {

    }
}

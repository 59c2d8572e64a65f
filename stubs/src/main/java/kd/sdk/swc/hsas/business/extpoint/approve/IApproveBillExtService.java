// Stand-in for the SDK's approval-bill extension point.
package kd.sdk.swc.hsas.business.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSetValueEvent;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEvent;

public interface IApproveBillExtService {

    void afterSetApproveBillData(CreateApproveBillSetValueEvent event);

    void splitCalPersonToBill(CreateApproveBillSplitEvent event);
}

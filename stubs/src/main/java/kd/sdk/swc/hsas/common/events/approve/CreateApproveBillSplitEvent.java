// Stand-in for the SDK's approval-bill split event: the calculation persons to split into bills, and the split made.
package kd.sdk.swc.hsas.common.events.approve;

import java.util.ArrayList;
import java.util.List;

public class CreateApproveBillSplitEvent {

    private List<Long> calPersonIds = new ArrayList<>();
    private List<List<Long>> splitCalPersonIds = new ArrayList<>();

    public List<Long> getCalPersonIds() {
        return calPersonIds;
    }

    public void setCalPersonIds(List<Long> calPersonIds) {
        this.calPersonIds = calPersonIds;
    }

    public List<List<Long>> getSplitCalPersonIds() {
        return splitCalPersonIds;
    }
}

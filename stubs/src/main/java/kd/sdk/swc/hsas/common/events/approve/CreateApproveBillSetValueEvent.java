// Stand-in for the SDK's approval-bill set-value event: the bill, its task ids and the bill key.
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CreateApproveBillSetValueEvent {

    private DynamicObject approveBillDy;
    private List<Long> calTaskIdList;
    private String billKey;

    public void setApproveBillDy(DynamicObject approveBillDy) {
        this.approveBillDy = approveBillDy;
    }

    public void setCalTaskIdList(List<Long> calTaskIdList) {
        this.calTaskIdList = calTaskIdList;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }
}

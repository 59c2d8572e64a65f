// Stand-in for the payroll SDK's result-cover salary-item event: the task and the salary items an extension excludes from cover.
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.List;

public class CalResultCoverSalaryItemEvent {

    private Long calTaskId;
    private List<Long> excludeItemIdList;

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public List<Long> getExcludeItemIdList() {
        return excludeItemIdList;
    }

    public void setExcludeItemIdList(List<Long> excludeItemIdList) {
        this.excludeItemIdList = excludeItemIdList;
    }
}

package kd.swc.hsas.business.cal.vo;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Context of one multi-task calculation operation: its batch (trace) id and the tasks found valid
 * and invalid for it.
 */
public class CalPayRollTaskContext {

    private String traceId;
    private List<CalPayRollTask> validDatas = new ArrayList<>(10);
    private List<CalPayRollTask> invalidDatas = new ArrayList<>(10);

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    public void setValidDatas(List<CalPayRollTask> validDatas) {
        this.validDatas = validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }

    public void setInvalidDatas(List<CalPayRollTask> invalidDatas) {
        this.invalidDatas = invalidDatas;
    }
}

/*
 * Bundles one batch operation's trace id, operation and the split of tasks into valid and invalid
 * ones for passing between steps. Every value is fixed in the constructor with no null checks, and
 * the getters return the stored list objects, so changes made to a list by its builder or any
 * reader are seen by every holder of the context.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.List;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 一次多任务操作的上下文：批次号（traceId）、操作、可操作与不可操作的核算任务
 */
public class CalPayRollTaskContext {

    private final String traceId;
    private final CalPersonOperationEnum calPersonOperationEnum;
    private final List<CalPayRollTask> validDatas;
    private final List<CalPayRollTask> invalidDatas;

    public CalPayRollTaskContext(String traceId, CalPersonOperationEnum calPersonOperationEnum,
                                 List<CalPayRollTask> validDatas, List<CalPayRollTask> invalidDatas) {
        this.traceId = traceId;
        this.calPersonOperationEnum = calPersonOperationEnum;
        this.validDatas = validDatas;
        this.invalidDatas = invalidDatas;
    }

    public String getTraceId() {
        return traceId;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }

    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }
}

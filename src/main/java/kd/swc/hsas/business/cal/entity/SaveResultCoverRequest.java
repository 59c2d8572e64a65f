/*
 * Serializable request bean for the save-and-cover call, carrying a calculation task id, summary
 * data, proration data, a calculation type and an operation type. Both data maps use the same
 * shape: each Long key maps to a list of rows, and each row is a map from field name to string
 * value.
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 保存覆盖接口参数
 *
 */
public class SaveResultCoverRequest implements Serializable {
    private static final long serialVersionUID = 1531811615845972132L;

    /**
     * 核算任务id
     */
    private Long calTaskId;

    /**
     * 汇总数据
     */
    private Map<Long, List<Map<String, String>>> sumData;

    /**
     * 分摊项
     */
    private Map<Long, List<Map<String, String>>> prorationData;

    /**
     * 核算类型
     */
    private String calType;

    /**
     * 业务类型
     */
    private String opType;

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it alter this request.
     */
    public Map<Long, List<Map<String, String>>> getSumData() {
        return sumData;
    }

    public void setSumData(Map<Long, List<Map<String, String>>> sumData) {
        this.sumData = sumData;
    }

    public Map<Long, List<Map<String, String>>> getProrationData() {
        return prorationData;
    }

    /**
     * Nothing checks that the proration keys match the summary keys.
     */
    public void setProrationData(Map<Long, List<Map<String, String>>> prorationData) {
        this.prorationData = prorationData;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}

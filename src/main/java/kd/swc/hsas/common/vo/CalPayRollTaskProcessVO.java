package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Payload of the calculation progress page: the batch (trace) id, one entry per task, the start
 * time and the page that opened it.
 */
public class CalPayRollTaskProcessVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String traceId;
    private List<CalProcessVO> calProcessVOs;
    private Date startTime;
    private String rootPageId;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public List<CalProcessVO> getCalProcessVOs() {
        return calProcessVOs;
    }

    public void setCalProcessVOs(List<CalProcessVO> calProcessVOs) {
        this.calProcessVOs = calProcessVOs;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }
}

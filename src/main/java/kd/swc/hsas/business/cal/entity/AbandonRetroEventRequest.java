/*
 * Serializable request bean for abandoning retro events, carrying a type string plus lists of
 * retro event ids and salary file ids; all fields stay null until set, and nothing here validates
 * them.
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 弃置追溯事件接口参数
 *
 */
public class AbandonRetroEventRequest implements Serializable {


    /**
     * A fixed serial version keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1501023347036204113L;
    private String type;
    private List<Long> retroEventIdList;
    private List<Long> salaryFileIdList;


    public AbandonRetroEventRequest() {
    }



    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Long> getRetroEventIdList() {
        return retroEventIdList;
    }

    public void setRetroEventIdList(List<Long> retroEventIdList) {
        this.retroEventIdList = retroEventIdList;
    }

    public List<Long> getSalaryFileIdList() {
        return salaryFileIdList;
    }

    public void setSalaryFileIdList(List<Long> salaryFileIdList) {
        this.salaryFileIdList = salaryFileIdList;
    }
}

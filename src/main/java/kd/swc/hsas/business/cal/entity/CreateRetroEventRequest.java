/*
 * Serializable request bean for creating one retro event for a salary file: a union id, retro
 * date, reason id, business item id, description, scene id list and consume task type. Callers
 * fill it through the setters and readers take values back through the getters, with no defaults
 * or checks.
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;
import java.util.List;

public class CreateRetroEventRequest implements Serializable {
    private static final long serialVersionUID = 365811619837011847L;
    private  String unionId;
    private Long salaryFileId;

    /**
     * The date is carried as a String and is never parsed here, so its format is whatever the
     * caller and the consumer agree on.
     */
    private String retroDate;

    private Long retroReasonId;

    private Long bizItemId;

    private String description; //说明

    /**
     * Null until set; the getter returns this same list reference, so a caller's later edits to it
     * are visible to every reader.
     */
    private List<Long> sceneIdList;

    /**
     * Free string with no checked set of values in this class.
     */
    private String consumeTaskType;

    public List<Long> getSceneIdList() {
        return sceneIdList;
    }

    public void setSceneIdList(List<Long> sceneIdList) {
        this.sceneIdList = sceneIdList;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }


    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public String getRetroDate() {
        return retroDate;
    }

    public void setRetroDate(String retroDate) {
        this.retroDate = retroDate;
    }

    public Long getRetroReasonId() {
        return retroReasonId;
    }

    public void setRetroReasonId(Long retroReasonId) {
        this.retroReasonId = retroReasonId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConsumeTaskType() {
        return consumeTaskType;
    }

    public void setConsumeTaskType(String consumeTaskType) {
        this.consumeTaskType = consumeTaskType;
    }
}

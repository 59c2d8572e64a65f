/*
 * Serializable bean for one business-data modification record: the salary file, business item
 * group and item, the business data numbers, the changed field with its values before and after,
 * a description, the data source, the operation, the changed data id and the model type.
 * BizDataModifyRecHelper.saveBizDataModifyRec turns each bean into one hsas_bizdatamodifyrecord row.
 */
package kd.swc.hsas.business.bizdata.entity;

import java.io.Serializable;

/**
 * 变动数据修改记录
 */
public class BizDataModifyRecEntity implements Serializable {

    /**
     * The stream id compared when a serialized record is read back; changing it makes earlier
     * serialized copies unreadable.
     */
    private static final long serialVersionUID = 6032871734562519302L;

    /**
     * All ids are wrapper Longs, so an id that was never set stays null rather than reading as 0.
     */
    private Long salaryFileId;
    private Long bizItemGroupId;
    /**
     * bizDataNum and opBizDataNum are kept as two separate strings, and the bean never checks one
     * against the other.
     */
    private String bizDataNum;
    private String opBizDataNum;
    private Long bizItemId;
    private String updateField;
    /**
     * The before and after values are held as text whatever the changed field's type, so callers
     * must turn numbers or dates into strings before setting them.
     */
    private String beforeUpdate;
    private String afterUpdate;
    private String description;
    private String dataSources;
    private String operate;
    private Long dataId;
    private String modelType;

    /**
     * The accessors only read and write the field, with no check or copy; setting null clears a
     * value.
     */
    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public Long getBizItemGroupId() {
        return bizItemGroupId;
    }

    public void setBizItemGroupId(Long bizItemGroupId) {
        this.bizItemGroupId = bizItemGroupId;
    }

    public String getBizDataNum() {
        return bizDataNum;
    }

    public void setBizDataNum(String bizDataNum) {
        this.bizDataNum = bizDataNum;
    }

    public String getOpBizDataNum() {
        return opBizDataNum;
    }

    public void setOpBizDataNum(String opBizDataNum) {
        this.opBizDataNum = opBizDataNum;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getUpdateField() {
        return updateField;
    }

    public void setUpdateField(String updateField) {
        this.updateField = updateField;
    }

    public String getBeforeUpdate() {
        return beforeUpdate;
    }

    public void setBeforeUpdate(String beforeUpdate) {
        this.beforeUpdate = beforeUpdate;
    }

    public String getAfterUpdate() {
        return afterUpdate;
    }

    public void setAfterUpdate(String afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataSources() {
        return dataSources;
    }

    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getModelType() {
        // modelType is stored exactly as given, with no check against a fixed list.
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}

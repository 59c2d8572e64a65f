/*
 * Plain serializable base of item results, extended by StItemResultDTO; each field has a getter
 * and setter, and nothing is checked or derived. The value is a String beside a dataType String,
 * so readers convert it by dataType themselves. extendData takes any Object, which must itself be
 * serializable for the whole result to serialize.
 */
package kd.swc.hsas.common.dto.calitem;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields common to every item result: the result table, the item, its stored data type, the value
 * and the period it covers.
 */
public class BaseItemResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calTableId;
    private Long itemId;
    private String dataType;
    private String value;
    private Date startDate;
    private Date endDate;
    private Object extendData;

    public Long getCalTableId() {
        return calTableId;
    }

    public void setCalTableId(Long calTableId) {
        this.calTableId = calTableId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the held Date, not a copy, so changing it changes this result's period.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Object getExtendData() {
        return extendData;
    }

    public void setExtendData(Object extendData) {
        this.extendData = extendData;
    }
}

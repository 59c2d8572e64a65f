/*
 * One column of a bank-offer template: its title (fieldName), where its value comes from
 * (fieldSource "1" fixed value, "2" pay-detail field, "4" custom field), the pay-detail field
 * or custom-field id (fieldSelect), the entity a custom field is read from (fieldQueryTable),
 * fixed length and padding (fixWay "1" left, "2" right, with fixContent), thousand separators,
 * and whether it may be empty (isNull).
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 报盘模板字段
 */
public class BankOfferExportFiledDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String fieldSource;
    private final String fieldValue;
    private final String fieldSelect;
    private final int fieldLength;
    private final String fixWay;
    private final String fixContent;
    private final Boolean isShowThousandth;
    private final Boolean isNull;
    private final AtomicInteger errorCount;
    private int seq;
    private long id;
    private String fieldQueryTable;

    public BankOfferExportFiledDTO(String fieldName, String fieldSource, String fieldValue, String fieldSelect,
            int fieldLength, String fixWay, String fixContent, Boolean isShowThousandth, Boolean isNull,
            AtomicInteger errorCount) {
        this.fieldName = fieldName;
        this.fieldSource = fieldSource;
        this.fieldValue = fieldValue;
        this.fieldSelect = fieldSelect;
        this.fieldLength = fieldLength;
        this.fixWay = fixWay;
        this.fixContent = fixContent;
        this.isShowThousandth = isShowThousandth;
        this.isNull = isNull;
        this.errorCount = errorCount;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldSource() {
        return fieldSource;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldSelect() {
        return fieldSelect;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public String getFixWay() {
        return fixWay;
    }

    public String getFixContent() {
        return fixContent;
    }

    public Boolean getIsShowThousandth() {
        return Boolean.TRUE.equals(isShowThousandth);
    }

    public Boolean getIsNull() {
        return Boolean.TRUE.equals(isNull);
    }

    public AtomicInteger getErrorCount() {
        return errorCount;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFieldQueryTable() {
        return fieldQueryTable;
    }

    public void setFieldQueryTable(String fieldQueryTable) {
        this.fieldQueryTable = fieldQueryTable;
    }
}

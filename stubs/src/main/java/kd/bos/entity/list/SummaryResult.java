// Stand-in for the host platform's list footer summary of one column.
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    private final String fieldKey;
    private final Object value;
    private final int summaryType;
    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldKey, Object value, int summaryType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.summaryType = summaryType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}

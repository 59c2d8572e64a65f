/*
 * Adds salary-item fields to the base result and nests child results of the same type, so the
 * slices of one item form a tree under it. Values, differences and proportions stay Strings, so
 * nothing here adds, compares or checks them.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a salary item: the value plus its calibration difference, the calculated value, where
 * the value came from, the entry row, the proration slice, the currency, the proportion and the
 * results of the item's other slices.
 */
public class StItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;

    private String diffValue;
    private String calValue;
    private String dataSource;
    /**
     * entryId, prorationIndex and currencyId are primitives, so when unset they read 0, which
     * cannot be told apart from a 0 that was set.
     */
    private long entryId;
    private int prorationIndex;
    private long currencyId;
    private String proportion;
    /**
     * Final and created empty for each instance, so it is never null; getChildItemResults returns
     * this same list, so changes made through it or through addChildItemResult both land here.
     */
    private final List<StItemResultDTO> childItemResults = new ArrayList<>(2);

    public String getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(String diffValue) {
        this.diffValue = diffValue;
    }

    public String getCalValue() {
        return calValue;
    }

    public void setCalValue(String calValue) {
        this.calValue = calValue;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getProportion() {
        return proportion;
    }

    public void setProportion(String proportion) {
        this.proportion = proportion;
    }

    public List<StItemResultDTO> getChildItemResults() {
        return childItemResults;
    }

    /**
     * Appends in call order and accepts duplicates and null.
     */
    public void addChildItemResult(StItemResultDTO child) {
        childItemResults.add(child);
    }
}

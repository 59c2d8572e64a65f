// Stand-in for the salary base library's dynamic date-time column description.
package kd.swc.hsbp.common.dynamic.grid;

public class DateTimeParamContainer extends EntryParamContainer {

    private int regionType;

    @Override
    public String getFieldType() {
        return "datetime";
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}

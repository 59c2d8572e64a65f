// Stand-in for the salary base library's dynamic date column description.
package kd.swc.hsbp.common.dynamic.grid;

public class DateParamContainer extends DateTimeParamContainer {

    @Override
    public String getFieldType() {
        return "date";
    }
}

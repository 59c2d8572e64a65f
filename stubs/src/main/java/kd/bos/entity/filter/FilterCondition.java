// Stand-in for the host platform's saved filter condition: its rows, read from JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<Object> filterRow = new ArrayList<>();

    public List<Object> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Object> filterRow) {
        this.filterRow = filterRow;
    }
}

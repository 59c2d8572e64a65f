// Stand-in for the host platform's batch row builder: field names, then one value array per row in the same order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String fieldName) {
        fields.add(fieldName);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field in a row. */
    public Object get(String field, int row) {
        int index = fields.indexOf(field);
        Object[] values = rows.get(row);
        return index < 0 || index >= values.length ? null : values[index];
    }
}

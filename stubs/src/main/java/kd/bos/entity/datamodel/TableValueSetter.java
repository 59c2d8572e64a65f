// Stand-in for the host platform's batch-fill helper of an entry grid: field names and rows of values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String... names) {
        fields.addAll(Arrays.asList(names));
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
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

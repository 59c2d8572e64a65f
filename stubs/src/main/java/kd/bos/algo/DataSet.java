// Stand-in for the host platform's data set: a read-once cursor over rows already fetched.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** Rows of a flat query result, one column per value name. */
    public static DataSet of(DynamicObjectCollection objects) {
        List<Row> rows = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            List<String> names = new ArrayList<>(object.getValueMap().keySet());
            rows.add(new Row(names, new ArrayList<>(object.getValueMap().values())));
        }
        return new DataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        position = rows.size();
    }
}

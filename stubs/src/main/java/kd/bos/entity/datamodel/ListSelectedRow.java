// Stand-in for the host platform's selected list row: the primary key of the picked record.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}

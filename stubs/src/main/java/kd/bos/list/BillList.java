// Stand-in for the host platform's bill list control: holds the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Replaces the selected rows with the given ones. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows.clear();
        this.selectedRows.addAll(selectedRows);
    }
}

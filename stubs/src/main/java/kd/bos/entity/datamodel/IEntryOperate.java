// Stand-in for the host platform's entry-row operations of a form data model.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);
}

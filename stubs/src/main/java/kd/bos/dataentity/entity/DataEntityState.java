// Stand-in for the host platform's object state: entry paging figures kept by entry name.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Paging figures by entry name; only the row count reads back, 0 when unset.
 */
public class DataEntityState {

    private final Map<String, Integer> entryPageSize = new HashMap<>();
    private final Map<String, Integer> entryRowCount = new HashMap<>();
    private final Map<String, Integer> entryStartRowIndex = new HashMap<>();

    public void setEntryPageSize(String entryKey, int pageSize) {
        entryPageSize.put(entryKey, pageSize);
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        entryRowCount.put(entryKey, rowCount);
    }

    public int getEntryRowCount(String entryKey) {
        return entryRowCount.getOrDefault(entryKey, 0);
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        entryStartRowIndex.put(entryKey, startRowIndex);
    }
}

// Stand-in for the host platform's form data model: holds one data object and its entry rows; a sub-entry is read under the current row of its parent entry.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel, IEntryOperate {

    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private boolean initializing;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** The rows of the entry: a top-level entry, or a sub-entry of the current row of another entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!(dataEntity.getRaw(entryKey) instanceof DynamicObjectCollection)) {
            for (Map.Entry<String, Integer> current : currentRows.entrySet()) {
                DynamicObjectCollection parentRows = dataEntity.getDynamicObjectCollection(current.getKey());
                if (current.getValue() >= 0 && current.getValue() < parentRows.size()) {
                    return parentRows.get(current.getValue()).getDynamicObjectCollection(entryKey);
                }
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Appends one row per setter row, each field set to the value at its position. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
    }

    /** Sets a field of the data object. */
    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** A field of the data object. */
    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }
}

// Stand-in for the host platform's form data model: holds one DynamicObject with its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SimpleDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public SimpleDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }
}

// Stand-in for a form's data model: holds one DynamicObject; a value set by id on a reference field becomes an object with that id.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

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
}

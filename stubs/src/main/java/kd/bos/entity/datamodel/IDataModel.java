// Stand-in for the host platform's form data model contract: one data object with its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);
}

// Stand-in for the host platform's form data model contract.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryKey);

    kd.bos.dataentity.entity.DynamicObject getDataEntity();

    void setValue(String key, Object value);

    Object getValue(String key);

    void deleteEntryData(String entryKey);

    /** The model's data object; the flag asks the host to include its paged entry state. */
    kd.bos.dataentity.entity.DynamicObject getDataEntity(boolean includeEntry);
}

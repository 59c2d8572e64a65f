// Stand-in for the host platform's form data model contract: one data object whose values the form sets.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);
}

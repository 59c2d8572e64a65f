/*
 * Turns a DynamicObject into a map from property name to its raw value, leaving out properties
 * whose names end in "_id", any name in the caller's filter set, and any property whose string
 * form is null or blank; a null object yields null rather than an empty map.
 */
package kd.swc.hsas.business.utils;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectHelper {


    public static Map<String, Object> dynmicObjectToMap(DynamicObject targetDyn, Set<String> filterFields){
        if (targetDyn == null) {
            return null;
        }
        // A null filter is treated as an empty set, so every property not ending in "_id" is still
        // considered.
        if (filterFields == null) {
            filterFields = new HashSet<>(0);
        }

        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        DataEntityPropertyCollection targetPros = targetDyn.getDataEntityType().getProperties();

        for(IDataEntityProperty property : targetPros) {
            String fieldName = property.getName();
            if (!fieldName.endsWith("_id") && !filterFields.contains(fieldName)) {
                String value = targetDyn.getString(fieldName);
                // The blank test uses the string form, but the map stores the untouched value from
                // get, so a value whose text is only spaces is dropped.
                if (value != null && value.trim().length() != 0) {
                    dataMap.put(fieldName, targetDyn.get(fieldName));
                }
            }
        }

        return dataMap;
    }

}

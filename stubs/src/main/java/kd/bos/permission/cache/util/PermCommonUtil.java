// Stand-in for the host platform's permission utilities: filter-grid JSON to a query filter.
package kd.bos.permission.cache.util;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    /**
     * Reads {"filterRow":[{"fieldName":..,"compareType":..,"value":[..]}]}; rows are joined with AND.
     * Returns null when the JSON holds no row.
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterGridJson) {
        JSONObject json = JSON.parseObject(filterGridJson);
        JSONArray rows = json == null ? null : json.getJSONArray("filterRow");
        QFilter result = null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray values = row.getJSONArray("value");
            String compareType = row.getString("compareType");
            Object value = "in".equals(compareType) || "not in".equals(compareType) ? values
                    : (values == null || values.isEmpty() ? null : values.get(0));
            QFilter filter = new QFilter(row.getString("fieldName"), compareType, value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    /**
     * The condition's rows joined with AND; a row whose field path the entity type does not know
     * (through base data and entries) throws KDException.
     */
    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType,
                                                        kd.bos.entity.filter.FilterCondition condition) {
        QFilter result = null;
        for (kd.bos.entity.filter.SimpleFilterRow row : condition.getFilterRow()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = entityType;
            for (String segment : row.getFieldName().split("\\.")) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property =
                        type == null ? null : type.getProperty(segment);
                if (property == null) {
                    throw new kd.bos.exception.KDException("Field " + row.getFieldName() + " does not exist in "
                            + entityType.getName() + ".");
                }
                if (property instanceof kd.bos.entity.property.IBasedataField) {
                    type = ((kd.bos.entity.property.IBasedataField) property).getComplexType();
                } else if (property instanceof kd.bos.entity.property.EntryProp) {
                    type = ((kd.bos.entity.property.EntryProp) property).getDynamicCollectionItemPropertyType();
                }
            }
            String compareType = row.getCompareType();
            List<Object> values = new java.util.ArrayList<>();
            row.getValue().forEach(filterValue -> values.add(filterValue.getValue()));
            Object value = "in".equals(compareType) || "not in".equals(compareType) ? values
                    : (values == null || values.isEmpty() ? null : values.get(0));
            QFilter filter = new QFilter(row.getFieldName(), compareType, value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
}

// Stand-in for the host platform's permission utilities: filter-grid JSON to a query filter.
package kd.bos.permission.cache.util;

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

    /** The same for a parsed filter condition. */
    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType,
            kd.bos.entity.filter.FilterCondition filterCondition) {
        return getQFilterFromFilterGridJsonStr(entityType, JSON.toJSONString(filterCondition));
    }
}

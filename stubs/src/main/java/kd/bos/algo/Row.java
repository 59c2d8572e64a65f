// Stand-in for the host platform's data-set row: values by column name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values sit in a case-insensitive map by column name; typed getters give null for absent values,
 * else convert with DynamicObject's static helpers.
 */
public class Row {

    private final List<String> fieldNames;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(List<String> fieldNames, List<Object> rowValues) {
        this.fieldNames = new ArrayList<>(fieldNames);
        for (int i = 0; i < fieldNames.size(); i++) {
            values.put(fieldNames.get(i), rowValues.get(i));
        }
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toBigDecimal(value);
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }
}

// Stand-in for the host platform's query engine: flat rows named by a select list, with order-by and top.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class QueryEngine {

    private QueryEngine() {
    }

    /** One flat row per matching record, or per combination of rows of the entries that the select list reads. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        Map<String, String> columns = columns(selectFields);
        List<String> entries = new ArrayList<>();
        List<DynamicObject> records = EntityStore.select(entity, null);
        for (String path : columns.values()) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            for (DynamicObject record : records) {
                if (record.getRaw(head) instanceof DynamicObjectCollection && dot > 0 && !entries.contains(head)) {
                    entries.add(head);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            List<Map<String, DynamicObject>> combinations = new ArrayList<>();
            combinations.add(new HashMap<>());
            for (String entry : entries) {
                if (!(record.getRaw(entry) instanceof DynamicObjectCollection)
                        || ((DynamicObjectCollection) record.getRaw(entry)).isEmpty()) {
                    continue;
                }
                List<Map<String, DynamicObject>> expanded = new ArrayList<>();
                for (Map<String, DynamicObject> combination : combinations) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) record.getRaw(entry)) {
                        Map<String, DynamicObject> bound = new HashMap<>(combination);
                        bound.put(entry, entryRow);
                        expanded.add(bound);
                    }
                }
                combinations = expanded;
            }
            for (Map<String, DynamicObject> bound : combinations) {
                if (QFilter.matchesAll(filters, record, bound)) {
                    rows.add(new Object[] {record, bound});
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(type);
            for (Map.Entry<String, String> column : columns.entrySet()) {
                flat.set(column.getKey(), flatValue(value((DynamicObject) row[0], column.getValue(), row[1])));
            }
            result.add(flat);
        }
        return result;
    }

    /** Copies of the matching records, ordered and cut to top. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : EntityStore.select(entity, filters)) {
            rows.add(new Object[] {record, null});
        }
        sort(rows, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(sortEntries(blankAsEmpty(((DynamicObject) row[0]).copyDeep()), orderBy));
        }
        return result;
    }

    /** The host keeps empty text as a blank in its tables and reads it back as empty text. */
    private static DynamicObject blankAsEmpty(DynamicObject object) {
        for (Map.Entry<String, Object> entry : object.getValueMap().entrySet()) {
            if (isBlankText(entry.getValue())) {
                object.set(entry.getKey(), "");
            } else if (entry.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    blankAsEmpty(row);
                }
            }
        }
        return object;
    }

    private static boolean isBlankText(Object value) {
        return (value instanceof String || value instanceof Character) && value.toString().trim().isEmpty();
    }

    /** The rows of each entry that the order-by reads are put in its order. */
    @SuppressWarnings("unchecked")
    private static DynamicObject sortEntries(DynamicObject object, String orderBy) {
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            int dot = part.trim().indexOf('.');
            String head = dot < 0 ? "" : part.trim().substring(0, dot);
            if (object.getRaw(head) instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) object.getRaw(head);
                List<Object[]> rows = new ArrayList<>();
                for (DynamicObject entryRow : entry) {
                    rows.add(new Object[] {object, Collections.singletonMap(head, entryRow)});
                }
                sort(rows, orderBy);
                entry.clear();
                for (Object[] row : rows) {
                    entry.add(((Map<String, DynamicObject>) row[1]).get(head));
                }
            }
        }
        return object;
    }

    /** Select list "a, b.c, d as e" to column name -> property path. */
    public static Map<String, String> columns(String selectFields) {
        Map<String, String> columns = new LinkedHashMap<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return columns;
        }
        for (String part : selectFields.split(",")) {
            String field = part.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] words = field.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                columns.put(words[2], words[0]);
            } else if (words.length == 2) {
                columns.put(words[1], words[0]);
            } else {
                columns.put(field, field);
            }
        }
        return columns;
    }

    @SuppressWarnings("unchecked")
    private static Object value(DynamicObject record, String path, Object bound) {
        List<Object> found = record.resolve(path, (Map<String, DynamicObject>) bound);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A query row holds plain values: a reference reads as its id, a multi-language text as its value, blank text as empty. */
    public static Object flatValue(Object value) {
        if (isBlankText(value)) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<Object[]> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<Comparator<Object[]>> comparators = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> comparator = (a, b) -> {
                Comparable left = comparable(flatValue(value((DynamicObject) a[0], path, a[1])));
                Comparable right = comparable(flatValue(value((DynamicObject) b[0], path, b[1])));
                if (left == null || right == null) {
                    return left == right ? 0 : (left == null ? -1 : 1);
                }
                return left.compareTo(right);
            };
            comparators.add(desc ? comparator.reversed() : comparator);
        }
        Collections.sort(rows, (a, b) -> {
            for (Comparator<Object[]> comparator : comparators) {
                int order = comparator.compare(a, b);
                if (order != 0) {
                    return order;
                }
            }
            return 0;
        });
    }

    @SuppressWarnings("rawtypes")
    private static Comparable comparable(Object value) {
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        if (value instanceof Comparable) {
            return (Comparable) value;
        }
        return value == null ? null : value.toString();
    }
}

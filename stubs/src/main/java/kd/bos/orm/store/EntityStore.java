// Stand-in for the host platform's database of entities: one in-memory store per JVM, keyed by entity number.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final Object LOCK = new Object();
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private EntityStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Gives the object and its entry rows ids where they have none, then stores a copy. */
    public static DynamicObject save(DynamicObject object) {
        assignIds(object);
        String entity = object.getDataEntityType().getName();
        synchronized (LOCK) {
            DATA.computeIfAbsent(entity, key -> new LinkedHashMap<>())
                    .put(DynamicObject.toLong(object.getPkValue()), object.copyDeep());
        }
        return object;
    }

    private static void assignIds(DynamicObject object) {
        if (DynamicObject.toLong(object.getPkValue()) == 0L) {
            object.setPkValue(nextId());
        }
        for (Object value : object.getValueMap().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** The stored record itself (not a copy), for reads through references; null when absent. */
    public static DynamicObject peek(String entity, Object pk) {
        if (entity == null || pk == null) {
            return null;
        }
        synchronized (LOCK) {
            Map<Long, DynamicObject> table = DATA.get(entity);
            return table == null ? null : table.get(DynamicObject.toLong(pk));
        }
    }

    /** The stored record with this id in whichever entity holds it (ids come from one sequence). */
    public static DynamicObject peekAnyEntity(Object pk) {
        long id = DynamicObject.toLong(pk);
        synchronized (LOCK) {
            for (Map<Long, DynamicObject> table : DATA.values()) {
                DynamicObject row = table.get(id);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Stored records of an entity that match all filters (the records themselves, in id order). */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows;
        synchronized (LOCK) {
            Map<Long, DynamicObject> table = DATA.get(entity);
            rows = table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        }
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (QFilter.matchesAll(filters, row, null)) {
                // Adds the stored object itself, so changing a returned row changes the store with
                // no save, whereas a database query hands back freshly loaded objects.
                result.add(row);
            }
        }
        return result;
    }

    public static int delete(String entity, Collection<?> pks) {
        int count = 0;
        synchronized (LOCK) {
            Map<Long, DynamicObject> table = DATA.get(entity);
            if (table == null) {
                return 0;
            }
            for (Object pk : pks) {
                if (table.remove(DynamicObject.toLong(pk)) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : select(entity, filters)) {
            pks.add(row.getPkValue());
        }
        return delete(entity, pks);
    }

    /** A deep copy of every table, for a transaction to restore on rollback. */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        synchronized (LOCK) {
            Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
            for (Map.Entry<String, Map<Long, DynamicObject>> table : DATA.entrySet()) {
                Map<Long, DynamicObject> rows = new LinkedHashMap<>();
                for (Map.Entry<Long, DynamicObject> row : table.getValue().entrySet()) {
                    rows.put(row.getKey(), row.getValue().copyDeep());
                }
                copy.put(table.getKey(), rows);
            }
            return copy;
        }
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        synchronized (LOCK) {
            DATA.clear();
            DATA.putAll(snapshot);
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            DATA.clear();
        }
    }
}

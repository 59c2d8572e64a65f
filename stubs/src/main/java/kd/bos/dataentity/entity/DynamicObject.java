// Stand-in for the host platform's data object: a type and its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.store.EntityStore;

/**
 * Holds values by property name in a synchronized insertion-ordered map, and set calls the type's
 * ensureProperty for every name written. Reads go through resolve, which follows dotted paths
 * through referenced objects and entry rows and falls back to a case-insensitive match among this
 * object's own keys. A main-entity object with a nonzero id that lacks a name resolves it against
 * the record EntityStore holds under that id, unless that record is the object itself. Setting
 * "x_id" while x holds an object repoints x to a fresh object of x's type carrying only that id.
 * Typed getters turn null into 0, zero, false or null through the static to* converters.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        List<Object> found = resolve(name);
        return found.isEmpty() ? null : found.get(0);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        Object reference = name.endsWith("_id") ? values.get(name.substring(0, name.length() - 3)) : null;
        if (reference instanceof DynamicObject) {
            // "x_id" is the id of reference x: the reference now points at that record
            DynamicObject target = new DynamicObject(((DynamicObject) reference).getDataEntityType());
            target.setPkValue(value);
            values.put(name.substring(0, name.length() - 3), target);
        }
        values.put(name, value);
        type.ensureProperty(name);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        DynamicProperty property = type.getProperty(name);
        if (value instanceof Number && property instanceof BasedataProp) {
            // a basedata property holding a bare id reads as the referenced record (null when there is none)
            DynamicObject stored = EntityStore.peek(((BasedataProp) property).getComplexType().getName(), value);
            return stored == null ? null : stored.copyDeep();
        }
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && name.indexOf('.') < 0) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, rows);
            return rows;
        }
        return new DynamicObjectCollection(new DynamicObjectType(name), this);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    /** Raw value under exactly this name, without path resolution. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Map<String, Object> getValueMap() {
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }

    /**
     * Every value a property path reaches: "a.b" reads through a referenced object (the stored
     * record where one exists) or through each row of an entry collection; "x_id" reads the id
     * of reference x. Rows of an entry named in boundRows stand alone for that entry.
     */
    public List<Object> resolve(String path) {
        return resolve(path, null);
    }

    public List<Object> resolve(String path, Map<String, DynamicObject> boundRows) {
        List<Object> result = new ArrayList<>(1);
        synchronized (values) {
            if (values.containsKey(path)) {
                result.add(values.get(path));
                return result;
            }
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object value;
        if (boundRows != null && boundRows.containsKey(head)) {
            value = boundRows.get(head);
        } else if (values.containsKey(head)) {
            value = values.get(head);
        } else if (head.endsWith("_id") && rest == null) {
            Object ref = values.get(head.substring(0, head.length() - 3));
            if (ref instanceof DynamicObject) {
                result.add(((DynamicObject) ref).getPkValue());
            } else if (ref != null && !(ref instanceof DynamicObjectCollection)) {
                result.add(ref);
            }
            return result;
        } else if (rest != null && values.containsKey(head + "_id")) {
            value = values.get(head + "_id");
        } else if (keyIgnoringCase(path) != null) {
            // property names are case-insensitive on the host
            return resolve(keyIgnoringCase(path), boundRows);
        } else if (keyIgnoringCase(head) != null) {
            return resolve(keyIgnoringCase(head) + path.substring(head.length()), boundRows);
        } else {
            DynamicObject stored = storedRecord();
            return stored == null ? result : stored.resolve(path, boundRows);
        }
        if (rest == null) {
            result.add(value);
            return result;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : new ArrayList<>((DynamicObjectCollection) value)) {
                result.addAll(row.resolve(rest));
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if ("id".equals(rest)) {
                result.add(ref.getPkValue());
            } else {
                if (!ref.values.containsKey(rest.indexOf('.') < 0 ? rest : rest.substring(0, rest.indexOf('.')))) {
                    DynamicObject stored = EntityStore.peek(ref.getDataEntityType().getName(), ref.getPkValue());
                    if (stored != null) {
                        ref = stored;
                    }
                }
                result.addAll(ref.resolve(rest));
            }
        } else if (value != null && "id".equals(rest)) {
            result.add(value);
        } else if (value instanceof Number) {
            // a reference kept as a bare id: ids are unique across entities, so the record is found by id
            DynamicObject stored = EntityStore.peekAnyEntity(value);
            if (stored != null) {
                result.addAll(stored.resolve(rest));
            }
        }
        return result;
    }

    private String keyIgnoringCase(String name) {
        synchronized (values) {
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name) && !key.equals(name)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * The stored record of an entity object that lacks a property, as a reference loaded by id
     * reads through to its record; null for query rows and entry rows, and for the record itself.
     */
    private DynamicObject storedRecord() {
        if (!(type instanceof MainEntityType) || toLong(getPkValue()) == 0L) {
            return null;
        }
        DynamicObject stored = EntityStore.peek(type.getName(), getPkValue());
        return stored == this ? null : stored;
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** A deep copy: entry rows and referenced objects are copied too. */
    public DynamicObject copyDeep() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : getValueMap().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject copyRow = row.copyDeep();
                    copyRow.setParent(copy);
                    copyRows.add(copyRow);
                }
                value = copyRows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copyDeep();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(entry.getKey(), value);
        }
        copy.parent = parent;
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + getValueMap();
    }
}

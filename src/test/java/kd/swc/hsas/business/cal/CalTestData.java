package kd.swc.hsas.business.cal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;

/**
 * Records for the store, written as key/value pairs.
 */
public final class CalTestData {

    private CalTestData() {
    }

    /** A new, unsaved object of the entity with the given values. */
    public static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /** Saves a new object of the entity; it gets an id when it has none. */
    public static DynamicObject save(String entity, Object... keyValues) {
        return EntityStore.save(row(entity, keyValues));
    }

    /** An entry row added to the parent's collection. */
    public static DynamicObject entry(DynamicObject parent, String entryName, Object... keyValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entryName).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** A reference to a stored record: reads through it go to the store. */
    public static DynamicObject ref(String entity, long id) {
        return row(entity, "id", id);
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void user(long userId) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        context.setTenantId("t1");
        context.setAccountId("a1");
        RequestContext.set(context);
    }
}

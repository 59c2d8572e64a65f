/*
 * Test helper that empties the EntityStore and fills it with payroll records for calculation-job
 * tests. Call reset first in each test, because it clears the store and sets user 1001 as the
 * current user. Records are built bottom-up: item ids feed rule, the rule version id feeds task,
 * and the task and salary-file ids feed person. load returns a deep copy of the stored record, and
 * update writes changes back by saving that copy.
 */
package kd.swc.hsas.business;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;

/** Records of the calculation jobs' tests, put into the store the way the host's data would be. */
public final class CalFixture {

    public static final long USER = 1001L;

    private CalFixture() {
    }

    /** Empty store and user 1001 as the current user. */
    public static void reset() {
        EntityStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(USER);
        RequestContext.set(context);
    }

    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject object = obj(entity, namesAndValues);
        return EntityStore.save(object);
    }

    public static DynamicObject obj(String entity, Object... namesAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // The arguments alternate a property name and its value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    /** A reference to a record of the entity. */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Only the primary key is set. This is why task copies the stored rule's name onto its
        // rule reference by hand.
        object.setPkValue(id);
        return object;
    }

    public static Date date(String text) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The result is midnight in the JVM's default time zone, and lenient parsing turns
            // 2026-02-30 into 2026-03-02.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static long item(String number, String name, String calblock, String taxtag) {
        return save("hsbs_salaryitem", "number", number, "name", name, "calblock", calblock, "taxtag", taxtag)
                .getLong("id");
    }

    /** A calculation-rule version (history row) with one entry per salary item. */
    public static long rule(String name, String openTaxCal, long... itemIds) {
        DynamicObject rule = obj("hsas_calrule", "name", name, "opentaxcal", openTaxCal, "iscurrentversion", "0");
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("calruleitementry");
        int seq = 0;
        for (long itemId : itemIds) {
            DynamicObject entry = entries.addNew();
            entry.set("salaryitem", ref("hsbs_salaryitem", itemId));
            // seq runs from 1 in the order of itemIds. A repeated id gives a repeated entry.
            entry.set("seq", ++seq);
        }
        return EntityStore.save(rule).getLong("id");
    }

    /** A payroll task "T001" in January 2026 on the rule version (a loaded reference carries the rule's name). */
    public static long task(long ruleVid, String taskStatus) {
        DynamicObject rule = ref("hsas_calrule", ruleVid);
        // If no rule with that id is stored, the name stays null instead of failing.
        DynamicObject storedRule = EntityStore.peek("hsas_calrule", ruleVid);
        rule.set("name", storedRule == null ? null : storedRule.getString("name"));
        return save("hsas_calpayrolltask", "number", "T001", "name", "一月工资", "taskstatus", taskStatus,
                "tasktype", "0", "startdate", date("2026-01-01"), "enddate", date("2026-01-31"),
                "calrulev", rule, "country", ref("bd_country", 1000001L),
                "org", ref("bos_org", 100L), "payrollgroup", ref("hsas_payrollgrp", 500L), "calversionno", "")
                .getLong("id");
    }

    public static long person(long taskId, long fileId, String calStatus) {
        // caltask and salaryfile are stored as raw long ids, not as references.
        return save("hsas_calperson", "caltask", taskId, "salaryfile", fileId, "calstatus", calStatus,
                "onholdstatus", " ", "calmainid", 0L).getLong("id");
    }

    public static DynamicObject load(String entity, long id) {
        DynamicObject stored = EntityStore.peek(entity, id);
        // Returns null when no record of that entity and id is stored.
        return stored == null ? null : stored.copyDeep();
    }

    public static String status(long calPersonId) {
        // Throws NullPointerException when the person is not stored, because load returns null.
        return load("hsas_calperson", calPersonId).getString("calstatus");
    }

    /** Sets values on a stored record. */
    public static void update(String entity, long id, Object... namesAndValues) {
        // A missing record fails here with NullPointerException. With no pairs, the record is
        // saved back unchanged.
        DynamicObject stored = load(entity, id);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            stored.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        EntityStore.save(stored);
    }
}

/*
 * CalRecordViewHelper is exercised over one calculation record: its header with the referenced
 * task and creator, failed details grouped by fail type, calculation messages and tip messages
 * grouped with counts, and formula names looked up through a calculation version. Rows reach the
 * store both through CalTestData.save and through raw SQL on the "swc" route. The store is cleared
 * before each test, so ids and rows from one test never reach another.
 */
package kd.swc.hsas.business.cal.calreport;

import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.store.EntityStore;

class CalRecordViewHelperTest {

    private final CalRecordViewHelper helper = new CalRecordViewHelper();

    @BeforeEach
    void setUp() {
        EntityStore.clear();
    }

    /** The record header, failure groups, message groups, tip groups and formula names of a record. */
    @Test
    void recordViewerData() {
        DynamicObject task = save("hsas_calpayrolltask", "number", "T1", "name", "May", "isenableretro", true);
        DynamicObject creator = save("bos_user", "name", "Admin");
        DynamicObject record = save("hsas_calrecord", "caltask", ref("hsas_calpayrolltask", task.getLong("id")),
                "creator", ref("bos_user", creator.getLong("id")), "totalcount", 3, "calversionno", "V1");
        // The dotted paths resolve only if the helper loads the caltask and creator references
        // along with the record's own fields.
        DynamicObject info = helper.getCalReportInfoById(record.getLong("id"));
        assertEquals("T1", info.getString("caltask.number"));
        assertEquals("Admin", info.getString("creator.name"));
        assertEquals(3, info.getInt("totalcount"));

        long id = record.getLong("id");
        String detail = "insert into t_hsas_caldetail (fid, frecordid, fcalstatus, ffailtype, ferrorelement, ffailmsg) "
                + "values (?, ?, ?, ?, ?, ?)";
        // Three details have status "2" and one has "1". Grouping by status "2" yields fail type
        // "1" with two rows and fail type "2" with one, so the status "1" row must be left out or
        // the first count would be 3.
        DB.execute("swc", detail, EntityStore.nextId(), id, "2", "2", "F2", "bad data");
        DB.execute("swc", detail, EntityStore.nextId(), id, "2", "1", "F1", "bad formula");
        DB.execute("swc", detail, EntityStore.nextId(), id, "2", "1", "F1", "bad formula");
        DB.execute("swc", detail, EntityStore.nextId(), id, "1", "1", "F1", "bad formula");
        List<Map<String, Object>> fails = helper.getCalFailGroupInfo(id, "2");
        assertEquals(2, fails.size());
        // Groups come back ordered by fail type, so type "1" comes before type "2" whatever the
        // insert order.
        assertEquals("1", fails.get(0).get("failType"));
        assertEquals(2, fails.get(0).get("count"));
        assertEquals("bad data", fails.get(1).get("failMsg"));

        String message = "insert into t_hsas_calmessage (frecordid, fcalpersonid, fformulaid, fmessage) values (?, ?, ?, ?)";
        // Message "m" has three rows but only persons 7 and 8, so its expected count of 2 counts
        // distinct persons, not rows; "n" has one.
        DB.execute("swc", message, id, 7L, 5L, "m");
        DB.execute("swc", message, id, 7L, 5L, "m");
        DB.execute("swc", message, id, 8L, 5L, "m");
        DB.execute("swc", message, id, 8L, 6L, "n");
        List<Map<String, Object>> messages = helper.getCalMessageGroupData(id);
        assertEquals(2, messages.size());
        for (Map<String, Object> group : messages) {
            assertEquals("m".equals(group.get("fmessage")) ? 2 : 1, group.get("count"));
        }

        String tip = "insert into t_hsas_caltipmessage (frecordid, ftype, fmessage) values (?, ?, ?)";
        // Tips group by type and count rows, duplicates included: type "A" has x, x and y, which
        // gives 3.
        DB.execute("swc", tip, id, "A", "x");
        DB.execute("swc", tip, id, "A", "x");
        DB.execute("swc", tip, id, "A", "y");
        DB.execute("swc", tip, id, "B", "z");
        List<Map<String, Object>> tips = helper.getCalTipMessageGroupData(id);
        assertEquals(2, tips.size());
        for (Map<String, Object> group : tips) {
            assertEquals("A".equals(group.get("type")) ? 3 : 1, group.get("count"));
        }
        // A record with no tips yields an empty list rather than null.
        assertTrue(helper.getCalTipMessageGroupData(EntityStore.nextId()).isEmpty());

        DynamicObject f1 = save("hsas_formula", "name", "Base", "boid", 501L);
        DynamicObject f2 = save("hsas_formula", "name", "Bonus", "boid", 502L);
        // Within version "V1", Bonus has index 1 and Base has index 2, so the keys come back as
        // boids 502 then 501. The "V0" row with index 0 must be ignored, or Base would come first.
        save("hsas_calversion", "calversionno", "V1", "index", 2, "formulav", ref("hsas_formula", f1.getLong("id")));
        save("hsas_calversion", "calversionno", "V1", "index", 1, "formulav", ref("hsas_formula", f2.getLong("id")));
        save("hsas_calversion", "calversionno", "V0", "index", 0, "formulav", ref("hsas_formula", f1.getLong("id")));
        Map<Long, String> formulas = helper.getFormulaMap(new HashSet<>(Arrays.asList(501L, 502L)), "V1");
        assertEquals(Arrays.asList(502L, 501L), Arrays.asList(formulas.keySet().toArray()));
        assertEquals("Base", formulas.get(501L));
    }
}

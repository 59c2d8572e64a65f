/*
 * Tests several one-off upgrade tasks against the store, which is reset before each test, and
 * against raw swc tables. Each test seeds rows in the old shape, runs one task with an empty
 * parameter map and a null context, then checks the rewritten rows and, where asserted, that the
 * task disabled its schedule. Some tasks get a registered task id; two of the others are checked
 * against a fixed schedule id instead.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.TestStore;

class UpgradeTasksTest {

    private final ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Runs sql and maps each row's fid to the named column; try-with-resources closes the data
     * set.
     */
    private static Map<Long, Object> column(String sql, String column) {
        Map<Long, Object> values = new HashMap<>();
        try (DataSet rows = DB.queryDataSet("test", "swc", sql)) {
            for (Row row : rows) {
                values.put(row.getLong("fid"), row.get(column));
            }
        }
        return values;
    }

    @Test
    void presetCalcStylesGetTheirCreatingOrgAsUseRangeAndTaskDisablesItself() {
        DynamicObject org = TestStore.save("bos_org", "name", "HQ");
        // Only the preset style should get a use-range row; the non-preset style with the same org
        // is ignored.
        DynamicObject preset = TestStore.save("hsas_salarycalcstyle", "issyspreset", "1", "createorg", org);
        TestStore.save("hsas_salarycalcstyle", "issyspreset", "0", "createorg", org);
        ScheduleServiceHelper.registerTask("t-h02", "job-h02", "sch-h02");
        PresetCtrlOrgUseRangDataUpdateTask task = new PresetCtrlOrgUseRangDataUpdateTask();
        task.setTaskId("t-h02");
        task.execute(null, new HashMap<>());
        List<DynamicObject> ranges = EntityStore.select("bos_basedatausereg", null);
        assertEquals(1, ranges.size());
        // The row links the preset style to its creating org.
        assertEquals(preset.getLong("id"), ranges.get(0).getLong("dataid"));
        assertEquals(org.getLong("id"), ranges.get(0).getLong("useorg"));
        assertTrue(scheduleManager.getDisabledJobIds().contains("job-h02"));
        assertTrue(scheduleManager.getDisabledScheduleIds().contains("sch-h02"));
    }

    @Test
    void presetUpdateFailureOnlyLogsAndLeavesTheTaskScheduled() {
        // This preset style has no createorg, and the task id was never registered. The use-range
        // row is still written, but nothing is disabled, so the disabled job count stays as
        // before.
        TestStore.save("hsas_salarycalcstyle", "issyspreset", "1");
        int disabledBefore = scheduleManager.getDisabledJobIds().size();
        PresetCtrlOrgUseRangDataUpdateTask task = new PresetCtrlOrgUseRangDataUpdateTask();
        task.setTaskId("t-unknown");
        task.execute(null, new HashMap<>());
        assertEquals(1, EntityStore.select("bos_basedatausereg", null).size());
        assertEquals(disabledBefore, scheduleManager.getDisabledJobIds().size());
    }

    @Test
    void redundantNonCurrentVersionsAreDeletedButTheSourceVersion() {
        DB.update("swc", "delete from t_hsas_salaryfile", null);
        String insert = "insert into t_hsas_salaryfile (fid, fboid, fnumber, fsourcevid, fiscurrentversion, "
                + "fdatastatus, fstatus) values (?, ?, ?, ?, ?, ?, ?)";
        List<Object[]> rows = new ArrayList<>();
        // File 10 is current with source version 12, and 11 to 13 are non-current rows of the same
        // boid. File 20 is current with source 21.
        rows.add(new Object[] {10L, 10L, "F10", 12L, "1", "1", "C"});
        rows.add(new Object[] {11L, 10L, "F10", 0L, "0", "1", "C"});
        rows.add(new Object[] {12L, 10L, "F10", 0L, "0", "1", "C"});
        rows.add(new Object[] {13L, 10L, "F10", 0L, "0", "1", "C"});
        rows.add(new Object[] {20L, 20L, "F20", 21L, "1", "1", "C"});
        rows.add(new Object[] {21L, 20L, "F20", 0L, "0", "1", "C"});
        DB.executeBatch("swc", insert, rows);
        // Runs with no task id set.
        new SalaryfileClearMultiEffectingVerDataTask().execute(null, new HashMap<>());
        // Non-current versions are deleted unless the current version names them as its source, so
        // 11 and 13 go while 12 and 21 stay.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(10L, 12L, 20L, 21L)),
                column("select fid, fnumber from t_hsas_salaryfile", "fnumber").keySet());
    }

    @Test
    void depempRowsWithUnsetFieldsAndPositionRowsWithOtherNumbersAreResynced() {
        DB.update("swc", "delete from t_hsas_depemp", null);
        DB.update("swc", "delete from t_hsas_empposorgrelhr", null);
        long depempId = EntityStore.nextId();
        // The hsas_depemp row shares its id with the hrpi_depemp row but has a blank number and
        // laborrelrecord 0, the unset values the task replaces.
        TestStore.save("hrpi_depemp", "id", depempId, "number", "E1", "assignno", "A1", "laborrelrecord", 9L);
        TestStore.save("hsas_depemp", "id", depempId, "iscurrentversion", "1", "number", " ", "laborrelrecord", 0L);
        long relId = EntityStore.nextId();
        // The position row differs from its source only in number, OLD against E1.
        TestStore.save("hrpi_empposorgrel", "id", relId, "number", "E1", "apositiontype", "1", "adminorgvid", 8L);
        TestStore.save("hsas_empposorgrelhr", "id", relId, "iscurrentversion", "1", "number", "OLD",
                "apositiontype", "1", "adminorgvid", 8L);
        // Matching raw rows are inserted too, with the position row pointing at the depemp.
        DB.update("swc", "insert into t_hsas_depemp (fid, fnumber, fiscurrentversion) values (?, ?, '1')",
                new Object[] {depempId, "E1"});
        DB.update("swc", "insert into t_hsas_empposorgrelhr (fid, fboid, fdepempid, fnumber, fiscurrentversion) "
                + "values (?, ?, ?, ?, '1')", new Object[] {relId, relId, depempId, "OLD"});
        new DepempDataUpgradeTask().execute(null, new HashMap<>());
        DynamicObject depemp = TestStore.load("hsas_depemp", depempId);
        // Both rows now carry E1 from their sources, and laborrelrecord is 9.
        assertEquals("E1", depemp.getString("number"));
        assertEquals(9L, depemp.getLong("laborrelrecord"));
        assertEquals("E1", TestStore.load("hsas_empposorgrelhr", relId).getString("number"));
        // With no task id set, the check is made against a fixed schedule id.
        assertTrue(scheduleManager.getDisabledScheduleIds().contains("2R40OCRJI4BO"));
    }

    @Test
    void titleAndEducationTablesAreFullyResyncedForCurrentVersions() {
        long titleId = EntityStore.nextId();
        TestStore.save("hrpi_perprotitle", "id", titleId, "name", "Engineer");
        // The title row is current and takes the source name; the education row is non-current and
        // keeps Old.
        TestStore.save("hsas_perprotitlehr", "id", titleId, "iscurrentversion", "1", "name", "Old");
        long oldVersionId = EntityStore.nextId();
        TestStore.save("hrpi_pereduexp", "id", oldVersionId, "school", "New");
        TestStore.save("hsas_pereduexp", "id", oldVersionId, "iscurrentversion", "0", "school", "Old");
        new PerprotitleDataUpgradeTask().execute(null, new HashMap<>());
        assertEquals("Engineer", TestStore.load("hsas_perprotitlehr", titleId).getString("name"));
        assertEquals("Old", TestStore.load("hsas_pereduexp", oldVersionId).getString("school"));
        assertTrue(scheduleManager.getDisabledScheduleIds().contains("48E6H33WE+OV"));
    }

    @Test
    void billEntriesGetTheRelationOfTheirSalaryFilePersonOrMinusOne() {
        DB.update("swc", "delete from t_hsas_acctmodifybillent", null);
        DynamicObject person = TestStore.save("hrpi_person", "name", "Wang");
        DynamicObject other = TestStore.save("hrpi_person", "name", "Zhao");
        DynamicObject relation = TestStore.save("hrpi_percontact", "person", person, "iscurrentversion", "1");
        DynamicObject file = TestStore.save("hsas_salaryfile", "person", person);
        DynamicObject otherFile = TestStore.save("hsas_salaryfile", "person", other);
        String insert = "insert into t_hsas_acctmodifybillent (fentryid, fsalaryfilevid, fpercontactid) values (?, ?, ?)";
        List<Object[]> rows = new ArrayList<>();
        // Entry 1 points at Wang's file. Entry 2 points at Zhao's file with a null contact. Entry
        // 3 points at id 999, which has no file.
        rows.add(new Object[] {1L, file.getLong("id"), 0L});
        rows.add(new Object[] {2L, otherFile.getLong("id"), null});
        rows.add(new Object[] {3L, 999L, 0L});
        DB.executeBatch("swc", insert, rows);
        ScheduleServiceHelper.registerTask("t-h09", "job-h09", "sch-h09");
        AcctModifyBillPerContactUpdateTask task = new AcctModifyBillPerContactUpdateTask();
        task.setTaskId("t-h09");
        task.execute(null, new HashMap<>());
        Map<Long, Object> ids = new HashMap<>();
        try (DataSet set = DB.queryDataSet("test", "swc", "select fentryid, fpercontactid from t_hsas_acctmodifybillent")) {
            for (Row row : set) {
                ids.put(row.getLong("fentryid"), row.getLong("fpercontactid"));
            }
        }
        // Wang's current contact fills entry 1. Zhao has none, so entry 2 gets -1, and entry 3
        // stays 0.
        assertEquals(relation.getLong("id"), ids.get(1L));
        assertEquals(-1L, ids.get(2L));
        assertEquals(0L, ids.get(3L));
        assertTrue(scheduleManager.getDisabledJobIds().contains("job-h09"));
        // Confirms no salary file 999 exists, so entry 3 had nothing to resolve.
        assertEquals(0, EntityStore.select("hsas_salaryfile", new QFilter[] {new QFilter("id", "=", 999L)}).size());
    }
}

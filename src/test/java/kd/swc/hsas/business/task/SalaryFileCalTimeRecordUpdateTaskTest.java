/*
 * Tests the scheduled task that makes sure current salary files have a calculation time record
 * carrying a retro start date. setUp rewrites the raw salary file table with five files that
 * differ in status, current-version flag and first date. run executes the task and always asserts
 * that it disabled itself. The tests cover creating, filling and keeping records, and a failing
 * batch that is rolled back.
 */
package kd.swc.hsas.business.task;

import static kd.swc.hsas.business.RetroFixture.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.TestStore;

class SalaryFileCalTimeRecordUpdateTaskTest {

    private final ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);

    @BeforeEach
    void setUp() {
        TestStore.reset();
        DB.update("swc", "delete from t_hsas_salaryfile", null);
        // Files 21 to 23 are current and in status C, 24 is a non-current version, and 25 is in
        // status A; the last column is each file's first date.
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {21L, "C", "1", d("2023-01-01")});
        rows.add(new Object[] {22L, "C", "1", d("2023-02-01")});
        rows.add(new Object[] {23L, "C", "1", d("2023-03-01")});
        rows.add(new Object[] {24L, "C", "0", d("2023-04-01")});
        rows.add(new Object[] {25L, "A", "1", d("2023-05-01")});
        DB.executeBatch("swc", "insert into t_hsas_salaryfile (fid, fstatus, fiscurrentversion, ffirstbsed) "
                + "values (?, ?, ?, ?)", rows);
    }

    private static List<DynamicObject> records(long fileId) {
        return EntityStore.select("hsas_caltimerecord", new QFilter[] {new QFilter("salaryfile", "=", fileId)});
    }

    private void run(String taskId) {
        ScheduleServiceHelper.registerTask(taskId, "job-" + taskId, "sch-" + taskId);
        SalaryFileCalTimeRecordUpdateTask task = new SalaryFileCalTimeRecordUpdateTask();
        task.setTaskId(taskId);
        // The task runs with a null context, yet the creator check below still finds the store's
        // user.
        task.execute(null, new HashMap<>());
        assertTrue(scheduleManager.getDisabledJobIds().contains("job-" + taskId));
        assertTrue(scheduleManager.getDisabledScheduleIds().contains("sch-" + taskId));
    }

    @Test
    void currentAuditedFilesGetTheirFirstStartDateAsRetroStartDateAndTheTaskDisablesItself() {
        // File 22 starts with a record that has no date, and file 23 with a record already dated
        // 2020.
        TestStore.save("hsas_caltimerecord", "salaryfile", 22L);
        TestStore.save("hsas_caltimerecord", "salaryfile", 23L, "retrostartdate", d("2020-01-01"));
        run("t-h05");

        // File 21 gets a new record with its first date, status C, enable "1" and the store's user
        // as creator.
        DynamicObject created = records(21L).get(0);
        assertEquals(d("2023-01-01"), created.getDate("retrostartdate"));
        assertEquals("C", created.getString("status"));
        assertEquals("1", created.getString("enable"));
        assertEquals(TestStore.USER_ID, created.getLong("creator"));
        // File 22's existing record is filled in, file 23's earlier date is kept, and files 24 and
        // 25 get nothing.
        assertEquals(d("2023-02-01"), records(22L).get(0).getDate("retrostartdate"));
        assertEquals(d("2020-01-01"), records(23L).get(0).getDate("retrostartdate"));
        assertTrue(records(24L).isEmpty());
        assertTrue(records(25L).isEmpty());
    }

    @Test
    void aFailingBatchIsRolledBackAndTheTaskStillDisablesItself() {
        // Two records for file 22 make its batch fail. File 21's new record rolls back with it and
        // both records for 22 stay, while run still sees the task disabled.
        TestStore.save("hsas_caltimerecord", "salaryfile", 22L);
        TestStore.save("hsas_caltimerecord", "salaryfile", 22L);
        run("t-h05-fail");
        assertTrue(records(21L).isEmpty());
        assertEquals(2, records(22L).size());
    }
}

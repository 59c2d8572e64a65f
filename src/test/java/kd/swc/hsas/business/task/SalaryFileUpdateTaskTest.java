/*
 * Tests the scheduled task that refreshes salary files from linked person data and builds their
 * rows in t_hsas_salaryfile_b, then disables its job and schedule. The test saves hrpi_person,
 * hrpi_laborrelrecord, hsas_depemp, hsas_pernontsprop, hrpi_employee and hsas_empentrel rows. It
 * inserts two raw salary file rows, one pointing at those rows and one using id 9, which matches
 * nothing, and runs the task. It then checks the file's name and salary code, the two extension
 * rows and the disabled schedule ids.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

import kd.swc.hsas.business.TestStore;

class SalaryFileUpdateTaskTest {

    /**
     * Shorthand for saving a row of an entity from key-value pairs.
     */
    static DynamicObject obj(String entity, Object... kv) {
        return TestStore.save(entity, kv);
    }

    @Test
    void refreshesNamesExtensionRowsAndCodesThenDisablesItself() {
        EntityStore.clear();
        // Both raw tables are emptied so the extension table ends up holding only the rows this
        // run writes.
        DB.execute("swc", "DELETE FROM t_hsas_salaryfile");
        DB.execute("swc", "DELETE FROM t_hsas_salaryfile_b");
        DynamicObject person = obj("hrpi_person", "name", "Li Si");
        DynamicObject file = obj("hsas_salaryfile", "name", "old", "number", "SF-1", "person", person);
        DynamicObject labor = obj("hrpi_laborrelrecord");
        DynamicObject depemp = obj("hsas_depemp", "laborrelrecord", labor);
        DynamicObject prop = obj("hsas_pernontsprop", "person", person, "iscurrentversion", "1");
        DynamicObject employee = obj("hrpi_employee");
        DynamicObject empentrel = obj("hsas_empentrel", "employee", employee, "iscurrentversion", "1");
        long fid = file.getLong("id");
        long other = EntityStore.nextId();
        // The raw row links the file to the saved depemp, person and employee. The second row uses
        // id 9 for all three, which no saved row has.
        DB.execute("swc", "INSERT INTO t_hsas_salaryfile(fid, fdepempid, fpersonid, femployeeid) VALUES(?,?,?,?)",
            fid, depemp.getLong("id"), person.getLong("id"), employee.getLong("id"));
        DB.execute("swc", "INSERT INTO t_hsas_salaryfile(fid, fdepempid, fpersonid, femployeeid) VALUES(?,?,?,?)",
            other, 9L, 9L, 9L);
        ScheduleServiceHelper.registerTask("t-h01", "job-h01", "sch-h01");
        RequestContext.set(new RequestContext());

        SalaryFileUpdateTask task = new SalaryFileUpdateTask();
        task.setTaskId("t-h01");
        task.execute(RequestContext.get(), new HashMap<>());

        DynamicObject stored = EntityStore.peek("hsas_salaryfile", fid);
        // The file takes the person's name, and its own number as salarycode.
        assertEquals("Li Si", stored.getString("name"));
        assertEquals("SF-1", stored.getString("salarycode"));
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("t", "swc", "SELECT * FROM t_hsas_salaryfile_b ORDER BY fid").forEach(rows::add);
        assertEquals(2, rows.size());
        // The first row by fid is read as the linked file's. It carries the labour record reached
        // through depemp, the person's current property row and the employee's current relation
        // row.
        assertEquals(labor.getLong("id"), rows.get(0).getLong("flaborrelrecordid"));
        assertEquals(prop.getLong("id"), rows.get(0).getLong("fpernontspropid"));
        assertEquals(empentrel.getLong("id"), rows.get(0).getLong("fempentrelid"));
        // A zero sum checks the unmatched file's four reference columns in one assertion.
        assertEquals(0L, rows.get(1).getLong("flaborrelrecordid") + rows.get(1).getLong("fpernontspropid")
            + rows.get(1).getLong("fempentrelid") + rows.get(1).getLong("fchangereasonid"));
        ScheduleManager manager = ServiceFactory.getService(ScheduleManager.class);
        assertTrue(manager.getDisabledJobIds().contains("job-h01"));
        assertTrue(manager.getDisabledScheduleIds().contains("sch-h01"));
    }
}

/*
 * Builds linked base data for the import-guide tests in the test store: org, monthly period type
 * and period, calculation rule, payroll scene, payroll group, employee, salary file and an import
 * task. Each versioned entity (rule, scene, group, salary file) gets a current head row with
 * iscurrentversion "1" and a version row with iscurrentversion "0", boid set to the head id and
 * bsed 2020-01-01, which carries the detail fields. The field initialisers run before the
 * constructor body, so the records they save already exist when the constructor links to them.
 */
package kd.swc.hsas.business.importtaskguide;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.StoreRows;

/** Base data of the import-guide tests: org, period type 月 and period 2026-01, group G with scene S, employee E001 with file F001. */
final class ImportGuideFixture {

    final DynamicObject org = StoreRows.save("bos_org", "name", "HQ");
    final DynamicObject periodType = StoreRows.save("hsbs_calperiodtype", "name", "月", "status", "C", "enable", "1");
    final DynamicObject period;
    final DynamicObject rule = StoreRows.save("hsas_calrule", "name", "R", "iscurrentversion", "1");
    final DynamicObject scene;
    final DynamicObject group;
    final DynamicObject employee = StoreRows.save("hsas_employee", "empnumber", "E001", "iscurrentversion", "1",
            "datastatus", "1");
    final DynamicObject file;
    /**
     * Saved with an org reference of id 0; the constructor sets the real org and saves again.
     */
    final DynamicObject importTask = StoreRows.save("hsas_importtask", "org", StoreRows.ref("bos_org", 0L),
            "taskstatus", "0", "count", 0);

    ImportGuideFixture() {
        // The user the tests pass as operator and expect as the task tracker.
        StoreRows.save("bos_user", "id", kd.swc.hsas.business.TestStore.USER_ID, "name", "user");
        importTask.set("org", StoreRows.ref(org));
        kd.bos.orm.store.EntityStore.save(importTask);
        // Linked to the period type by plain id; staged rows name it "2026-01".
        period = StoreRows.save("hsbs_calperiod", "name", "2026-01", "status", "C", "enable", "1",
                "periodtypeid", periodType.getLong("id"), "startdate", CalFixture.date("2026-01-01"),
                "enddate", CalFixture.date("2026-01-31"), "perioddate", CalFixture.date("2026-01-31"));
        StoreRows.save("hsas_calrule", "boid", rule.getLong("id"), "iscurrentversion", "0", "datastatus", "1",
                "bsed", CalFixture.date("2020-01-01"));
        scene = StoreRows.save("hsas_payrollscene", "name", "S", "status", "C", "enable", "1", "iscurrentversion", "1",
                "datastatus", "1", "periodtype", StoreRows.ref(periodType));
        // The scene version carries the calculation rule and the scene settings.
        StoreRows.save("hsas_payrollscene", "boid", scene.getLong("id"), "iscurrentversion", "0", "datastatus", "1",
                "calrule", StoreRows.ref(rule), "groupcontent", "[]", "islimitadd", Boolean.FALSE,
                "isenableatt", Boolean.FALSE, "aftercal", "0");
        // Built with rec so the scene row can be added before the save.
        group = StoreRows.rec("hsas_payrollgrp", "name", "G", "status", "C", "enable", "1", "iscurrentversion", "1",
                "datastatus", "1", "org", StoreRows.ref(org));
        StoreRows.row(group, "payrollsceneentry", "payrollscene", StoreRows.ref(scene));
        kd.bos.orm.store.EntityStore.save(group);
        // The group version's scene row sets ishandleproration, the flag the created task is
        // expected to carry.
        DynamicObject groupV = StoreRows.rec("hsas_payrollgrp", "boid", group.getLong("id"), "iscurrentversion", "0",
                "datastatus", "1", "bsed", CalFixture.date("2020-01-01"), "country", StoreRows.ref("bd_country", 1L));
        StoreRows.row(groupV, "payrollsceneentry", "payrollscene", StoreRows.ref(scene),
                "ishandleproration", Boolean.TRUE);
        kd.bos.orm.store.EntityStore.save(groupV);
        // File F001 ties employee E001 to group G; the version row adds paystatus "1".
        file = StoreRows.save("hsas_salaryfile", "number", "F001", "status", "C", "iscurrentversion", "1",
                "datastatus", "1", "payrollgroup", StoreRows.ref(group), "employee", StoreRows.ref(employee));
        StoreRows.save("hsas_salaryfile", "number", "F001", "boid", file.getLong("id"), "iscurrentversion", "0",
                "datastatus", "1", "paystatus", "1", "payrollgroup", StoreRows.ref(group),
                "employee", StoreRows.ref(employee), "bsed", CalFixture.date("2020-01-01"));
    }

    /** A staged history row of the import task (no task name, no file number), with ids as the import stages them. */
    DynamicObject staged(String periodTypeName, String empNumber) {
        // Group and scene are plain ids while period type and period are names, and caltaskname
        // and empgroupname are a single space.
        return StoreRows.save("hsas_temporarydata", "importtask", importTask.getLong("id"), "datastatus", "0",
                "caltaskname", " ", "payrollgroup", group.getLong("id"), "payrollscene", scene.getLong("id"),
                "periodtypename", periodTypeName, "periodname", "2026-01", "empnumber", empNumber, "empname", "张三",
                "empgroupname", " ", "calcount", 1);
    }
}

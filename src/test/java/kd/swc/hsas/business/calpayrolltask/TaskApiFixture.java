/*
 * Seeds linked base rows in the test store for the task-API tests. The field initializers run
 * first and create the organization, period type, period, rule and rule version. The constructor
 * then lists the period in the type's entry and creates the scene and its version on that rule and
 * type. It also creates the group, with the scene in its entry, and the group version. Each
 * current record has iscurrentversion "1", and each version points back through boid with
 * iscurrentversion "0" and datastatus "1". The instance methods build salary files, requests and
 * task rows that reference these rows, and persons reads back the calc persons of a task.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;

/** Base data of the task-API tests: group G with scene S on rule R, period 2026-01 of type 月, files in G. */
final class TaskApiFixture {

    final DynamicObject org = StoreRows.save("bos_org", "name", "HQ");
    /**
     * Its id is already read by the period below; the row is stored with EntityStore.save in the
     * constructor, after its entryentity gets the period row.
     */
    final DynamicObject periodType = StoreRows.rec("hsbs_calperiodtype", "name", "月", "status", "C", "enable", "1");
    /**
     * The period name 2026-01 is the last part of generated task names such as G-S-2026-01.
     */
    final DynamicObject period = StoreRows.save("hsbs_calperiod", "name", "2026-01", "status", "C", "enable", "1",
            "periodtypeid", periodType.getLong("id"), "startdate", CalFixture.date("2026-01-01"),
            "enddate", CalFixture.date("2026-01-31"), "perioddate", CalFixture.date("2026-01-31"));
    final DynamicObject rule = StoreRows.save("hsas_calrule", "name", "R", "iscurrentversion", "1");
    /**
     * Created tasks record this version's id as their calrulev.
     */
    final DynamicObject ruleV = StoreRows.save("hsas_calrule", "name", "R", "boid", rule.getLong("id"),
            "iscurrentversion", "0", "datastatus", "1", "bsed", CalFixture.date("2020-01-01"));
    final DynamicObject scene;
    final DynamicObject sceneV;
    final DynamicObject group;
    final DynamicObject groupV;

    TaskApiFixture() {
        // The user that requests name as tracker and that permission rows target.
        StoreRows.save("bos_user", "id", TestStore.USER_ID, "name", "user");
        StoreRows.row(periodType, "entryentity", "id", period.getLong("id"));
        EntityStore.save(periodType);
        scene = StoreRows.save("hsas_payrollscene", "name", "S", "status", "C", "enable", "1", "iscurrentversion", "1",
                "calrule", StoreRows.ref(rule), "periodtype", StoreRows.ref(periodType));
        sceneV = StoreRows.save("hsas_payrollscene", "name", "S", "boid", scene.getLong("id"), "iscurrentversion", "0",
                "datastatus", "1", "calrule", StoreRows.ref(rule), "periodtype", StoreRows.ref(periodType),
                "islimitadd", Boolean.FALSE, "isenableatt", Boolean.FALSE, "aftercal", "0");
        // The group's scene entry references the current scene record, not its version.
        group = StoreRows.rec("hsas_payrollgrp", "name", "G", "status", "C", "enable", "1", "iscurrentversion", "1");
        StoreRows.row(group, "payrollsceneentry", "payrollscene", StoreRows.ref(scene));
        EntityStore.save(group);
        // Created tasks take their organization from this group version.
        groupV = StoreRows.save("hsas_payrollgrp", "name", "G", "boid", group.getLong("id"), "iscurrentversion", "0",
                "datastatus", "1", "country", StoreRows.ref("bd_country", 1L), "org", StoreRows.ref(org));
    }

    /** A salary file (current record) with one effective version in the given group. */
    long file(DynamicObject inGroup) {
        // Each file is a current record plus one version that has paystatus "1" and bsed/bsled
        // running from 2020-01-01 to 2999-12-31. The id returned is the current record's, which
        // requests use.
        DynamicObject file = StoreRows.save("hsas_salaryfile", "status", "C", "enable", "1", "iscurrentversion", "1",
                "payrollgroup", StoreRows.ref(inGroup));
        StoreRows.save("hsas_salaryfile", "boid", file.getLong("id"), "status", "C", "enable", "1", "paystatus", "1",
                "iscurrentversion", "0", "datastatus", "1", "payrollgroup", StoreRows.ref(inGroup),
                "bsed", CalFixture.date("2020-01-01"), "bsled", CalFixture.date("2999-12-31"));
        return file.getLong("id");
    }

    /**
     * The file ids are copied into an ArrayList because the create checks remove files from the
     * request's list, and the list returned by Arrays.asList cannot shrink.
     */
    CreateTaskRequest createRequest(String unionId, String taskType, Boolean hide, Long... files) {
        CreateTaskRequest request = new CreateTaskRequest();
        request.setUnionId(unionId);
        request.setPayrollGroupId(group.getLong("id"));
        request.setPayrollSceneId(scene.getLong("id"));
        request.setPeriodId(period.getLong("id"));
        request.setTaskType(taskType);
        request.setHide(hide);
        request.setTracker(Arrays.asList(TestStore.USER_ID));
        request.setSalaryFileIdList(new ArrayList<>(Arrays.asList(files)));
        return request;
    }

    /**
     * Always task type "0"; repeat and autoAdd are passed through as given, including null.
     */
    CreateTaskAddPersonRequest visibleRequest(String unionId, Boolean repeat, Boolean autoAdd) {
        CreateTaskAddPersonRequest request = new CreateTaskAddPersonRequest();
        request.setUnionId(unionId);
        request.setPayrollGroupId(group.getLong("id"));
        request.setPayrollSceneId(scene.getLong("id"));
        request.setPeriodId(period.getLong("id"));
        request.setTaskType("0");
        request.setRepeat(repeat);
        request.setAutoAddPerson(autoAdd);
        return request;
    }

    /**
     * Each call gets a distinct name from nextId, calcount 2, and the fixture's group, scene and
     * period.
     */
    DynamicObject task(String taskType, String taskStatus, boolean hide) {
        return StoreRows.save("hsas_calpayrolltask", "name", "T" + EntityStore.nextId(), "tasktype", taskType,
                "taskstatus", taskStatus, "hide", hide, "enable", "1", "payrollgroup", StoreRows.ref(group),
                "payrollscene", StoreRows.ref(scene), "period", StoreRows.ref(period), "calcount", 2);
    }

    /**
     * Returns every calc person whose caltask id equals the task's id.
     */
    static List<DynamicObject> persons(DynamicObject task) {
        return EntityStore.select("hsas_calperson", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("caltask.id", "=", task.getLong("id"))});
    }
}

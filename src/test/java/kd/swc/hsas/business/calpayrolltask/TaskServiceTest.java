/*
 * Drives TaskService against a store that is reset and seeded by TaskApiFixture before every test.
 * The tests cover parameter type checks, create checks, hidden and visible task creation, adding
 * calc persons, creating settlement tasks, deleting calc persons, removing hidden tasks and the
 * next-calc-count sequence. Check methods are called before action methods on the same request
 * objects: the checks prune the file lists and fill the maps that the actions then read.
 * getCalCount keeps per-instance state, which is why several tests build a fresh TaskService to
 * show a starting value or a lookup that depends only on stored rows.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.calpayrolltask.entity.AddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.AddPersonResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateAndCalResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/** The payroll-task API service. */
class TaskServiceTest {

    private TaskApiFixture fx;
    /**
     * One instance per test, so successive getCalCount calls in a test share its cache.
     */
    private final TaskService service = new TaskService();

    @BeforeEach
    void setUp() {
        // The reset comes before building the fixture, so the fixture's rows are the only ones in
        // the store when each test starts.
        TestStore.reset();
        fx = new TaskApiFixture();
    }

    /**
     * Returns null once a row has been deleted, which the deletion tests rely on.
     */
    private static DynamicObject load(String entity, long id) {
        return EntityStore.peek(entity, id);
    }

    /**
     * Links a salary file to a task as a calc person with the given calstatus; the tests use "1"
     * and "5".
     */
    private DynamicObject person(DynamicObject task, long fileId, String calStatus) {
        return StoreRows.save("hsas_calperson", "caltask", StoreRows.ref(task), "salaryfile",
                StoreRows.ref("hsas_salaryfile", fileId), "calstatus", calStatus);
    }

    @Test
    void createsHiddenTaskWithTheFilesOfItsGroup() {
        long inGroup = fx.file(fx.group);
        // This file belongs to a new group H, not to the fixture group.
        long otherGroup = fx.file(StoreRows.save("hsas_payrollgrp", "name", "H"));
        CreateTaskRequest request = fx.createRequest("u1", "0", Boolean.TRUE, inGroup, otherGroup);
        List<CreateTaskRequest> requests = Collections.singletonList(request);
        // The check returns an empty map for a valid request and also removes the file from group
        // H, leaving only inGroup.
        assertTrue(service.checkCreateTaskParams(requests).isEmpty());
        assertEquals(Collections.singletonList(inGroup), request.getSalaryFileIdList());

        // The new task is named group-scene-period, G-S-2026-01. It gets calcount 1, taskstatus
        // "1", the rule version's id, the group version's org and the request's tracker. It has
        // one person, whose id is also returned.
        List<CreateTaskResult> results = service.createTaskAndAddPerson(requests);
        assertEquals(1, results.size());
        assertEquals("u1", results.get(0).getUnionId());
        DynamicObject task = load("hsas_calpayrolltask", results.get(0).getTaskId());
        assertEquals("G-S-2026-01", task.getString("name"));
        assertTrue(task.getBoolean("hide"));
        assertEquals(1, task.getInt("calcount"));
        assertEquals("1", task.getString("taskstatus"));
        assertEquals(fx.ruleV.getLong("id"), task.getLong("calrulev"));
        assertEquals(fx.org.getLong("id"), task.getLong("org.id"));
        assertEquals(TestStore.USER_ID, task.getDynamicObjectCollection("tracker").get(0).getLong("fbasedataid.id"));
        assertEquals(1, task.getInt("calpersoncount"));
        assertEquals(inGroup, TaskApiFixture.persons(task).get(0).getLong("salaryfile.id"));
        assertEquals(results.get(0).getPersonIdList(), Collections.singletonList(TaskApiFixture.persons(task).get(0).getLong("id")));
    }

    @Test
    void checksParamTypesDuplicatesRequiredFieldsAndTaskTypes() {
        long file = fx.file(fx.group);
        // Raw maps are type-checked before request objects exist; the non-boolean hide "yes" adds
        // one failed result with the unionId and a null taskId.
        Map<String, Object> raw = new HashMap<>();
        raw.put("unionId", "r");
        raw.put("hide", "yes");
        List<CreateAndCalResult> out = new ArrayList<>();
        assertFalse(service.checkCreateParamType(raw, out));
        assertEquals("r", out.get(0).getUnionId());
        assertEquals("入参字段“是否隐藏”值非法。", out.get(0).getMessage());
        assertNull(out.get(0).getTaskId());
        raw.put("hide", Boolean.TRUE);
        // A tracker list that mixes Long and Integer values passes the type check.
        raw.put("tracker", Arrays.asList(1L, 2));
        assertTrue(service.checkCreateParamType(raw, out));

        // Each request hits one rule, and messages are keyed by unionId: "a" is used twice, "n"
        // has no files and a null hide, "b" is an add-type task with no regular task, "c" is the
        // hidden type "2", "d" is type "2" with hide false, and "e" uses another period.
        CreateTaskRequest first = fx.createRequest("a", "0", Boolean.TRUE, file);
        CreateTaskRequest again = fx.createRequest("a", "3", Boolean.TRUE, file);
        CreateTaskRequest noFiles = fx.createRequest("n", "4", null);
        CreateTaskRequest addWithoutRegular = fx.createRequest("b", "1", Boolean.TRUE, file);
        CreateTaskRequest badType = fx.createRequest("c", "2", Boolean.TRUE, file);
        CreateTaskRequest sameKey = fx.createRequest("d", "2", Boolean.FALSE, file);
        CreateTaskRequest otherPeriod = fx.createRequest("e", "0", Boolean.FALSE, file);
        // The new period has the same period type but is not the fixture's period, so the check
        // reports that the scene and period do not match.
        otherPeriod.setPeriodId(StoreRows.save("hsbs_calperiod", "status", "C", "enable", "1",
                "periodtypeid", fx.periodType.getLong("id")).getLong("id"));
        Map<String, String> msgs = new TaskService().checkCreateTaskParams(
                Arrays.asList(first, again, noFiles, addWithoutRegular, badType, sameKey, otherPeriod));
        assertEquals("该组唯一编码参数重复。", msgs.get("a"));
        assertEquals("创建任务失败，必填字段为空。", msgs.get("n"));
        assertTrue(msgs.get("b").startsWith("任务创建失败。无法找到"));
        assertEquals("入参字段“任务类型”值非法。", msgs.get("c"));
        // With hide false, type "2" is not refused for its type; it is reported as a repeated
        // parameter group.
        assertEquals("该组参数重复。", msgs.get("d"));
        assertEquals("薪资核算场景与薪资期间不匹配。", msgs.get("e"));
        // Requests that fail the checks produce no results.
        assertTrue(new TaskService().createTaskAndAddPerson(Arrays.asList(noFiles, badType)).isEmpty());
    }

    @Test
    void reusesTheHiddenRegularTaskThatHoldsAFileAndAddTasksNeedOne() {
        long file = fx.file(fx.group);
        // A hidden regular task in status "2" already holds the file, so creation returns that
        // task's id and adds no second person.
        DynamicObject hidden = fx.task("0", "2", true);
        person(hidden, file, "1");
        List<CreateTaskRequest> requests = Collections.singletonList(fx.createRequest("u", "0", Boolean.TRUE, file));
        assertTrue(service.checkCreateTaskParams(requests).isEmpty());
        assertEquals(hidden.getLong("id"), service.createTaskAndAddPerson(requests).get(0).getTaskId());
        assertEquals(1, TaskApiFixture.persons(hidden).size());

        CreateTaskRequest add = fx.createRequest("v", "1", Boolean.TRUE, fx.file(fx.group));
        // Overwrites the scene version with islimitadd true; an add-type request for a file that
        // no regular task holds is then refused.
        EntityStore.save(StoreRows.rec("hsas_payrollscene", "id", fx.sceneV.getLong("id"), "boid",
                fx.scene.getLong("id"), "iscurrentversion", "0", "datastatus", "1", "islimitadd", Boolean.TRUE));
        assertEquals("任务创建失败。档案不存在于常规任务中。",
                new TaskService().checkCreateTaskParams(Collections.singletonList(add)).get("v"));
    }

    @Test
    void createsVisibleTasksWithUniqueNamesAutoAddsAndRefusesRepeats() {
        long file = fx.file(fx.group);
        // The base name G-S-2026-01 is taken by a stored task, so the visible task created below
        // gets the suffix -001.
        StoreRows.save("hsas_calpayrolltask", "name", "G-S-2026-01", "tasktype", "1");
        Map<String, Object> raw = new HashMap<>();
        raw.put("unionId", "x");
        // autoAddPerson given as the string "true" fails the type check; it must be a Boolean.
        raw.put("autoAddPerson", "true");
        List<CreateTaskAddPersonResult> typeErrors = new ArrayList<>();
        assertFalse(service.checkParamType(raw, typeErrors));
        assertEquals(1, typeErrors.size());

        // u1 and u2 have the same group, scene, period and type, so u2 is reported as a repeat and
        // only u1 is created.
        List<CreateTaskAddPersonRequest> requests = Arrays.asList(fx.visibleRequest("u1", Boolean.FALSE, Boolean.TRUE),
                fx.visibleRequest("u2", Boolean.TRUE, Boolean.FALSE));
        Map<String, String> msgs = service.checkCreateTaskAndPersonParams(requests);
        assertEquals("该组参数重复。", msgs.get("u2"));
        List<CreateTaskAddPersonResult> results = service.createTaskAndAddPersonAuto(requests);
        assertEquals(1, results.size());
        assertEquals("u1", results.get(0).getUnionId());
        long taskId = results.get(0).getTaskId();
        DynamicObject task = load("hsas_calpayrolltask", taskId);
        assertEquals("G-S-2026-01-001", task.getString("name"));
        assertFalse(task.getBoolean("hide"));
        assertEquals("任务创建成功，核算人员添加中，任务ID：" + taskId + "。", results.get(0).getMessage());
        // With autoAdd true, the fixture file is added as a calc person, and one op-log row is
        // written for the task entity.
        assertTrue(TaskApiFixture.persons(task).stream().anyMatch(p -> p.getLong("salaryfile.id") == file));
        assertEquals(1, EntityStore.select("bos_oplog", new QFilter[] {new QFilter("entity", "=", "hsas_calpayrolltask")}).size());

        // A fresh instance with repeat false still finds the task created above and refuses u3,
        // naming that task's id.
        TaskService next = new TaskService();
        Map<String, String> repeated = next.checkCreateTaskAndPersonParams(
                Collections.singletonList(fx.visibleRequest("u3", Boolean.FALSE, Boolean.FALSE)));
        assertEquals("已存在相同薪资核算组、薪资核算场景、期间、任务类型的核算任务，任务ID：" + taskId + "。", repeated.get("u3"));
    }

    @Test
    void addsValidFilesNotListedInOtherRegularTasks() {
        // The target task is in the calculated state, which still accepts persons. "listed" is
        // already held by another regular task, and "unknown" has no salary-file row.
        DynamicObject task = fx.task("0", CalPayrollTaskStateEnum.CALED.getCode(), false);
        long fresh = fx.file(fx.group);
        long listed = fx.file(fx.group);
        person(fx.task("0", "2", false), listed, "1");
        long unknown = EntityStore.nextId();
        AddPersonRequest request = new AddPersonRequest();
        request.setUnionId("p");
        request.setTaskId(task.getLong("id"));
        request.setSalaryFiles(new ArrayList<>(Arrays.asList(fresh, listed, unknown)));
        AddPersonRequest missing = new AddPersonRequest();
        missing.setUnionId("m");
        missing.setTaskId(EntityStore.nextId());
        missing.setSalaryFiles(new ArrayList<>(Collections.singletonList(fresh)));
        AddPersonRequest disused = new AddPersonRequest();
        disused.setUnionId("d");
        disused.setTaskId(fx.task("0", CalPayrollTaskStateEnum.DISUSED.getCode(), false).getLong("id"));
        disused.setSalaryFiles(new ArrayList<>(Collections.singletonList(fresh)));
        Map<Long, Integer> counts = new HashMap<>();
        Map<String, List<Long>> invalid = new HashMap<>();

        // The check removes "listed" from p's list, keeps "unknown" in the list but records it in
        // invalid under p, and gives p no message.
        Map<String, String> msgs = service.checkPersonParams(Arrays.asList(request, missing, disused), counts, invalid);
        assertEquals("入参字段核算任务不存在。", msgs.get("m"));
        assertEquals("薪资核算任务状态为“审批通过”或“已废弃”，不可以添加核算人员。", msgs.get("d"));
        assertNull(msgs.get("p"));
        assertEquals(Collections.singletonList(unknown), invalid.get("p"));
        assertEquals(Arrays.asList(fresh, unknown), request.getSalaryFiles());

        // counts keeps the original three files, so the message reports 3 files, 1 added and 2
        // failed, even though the list now holds only fresh and unknown.
        List<AddPersonResult> results = service.addPerson(Collections.singletonList(request), counts, invalid);
        String message = results.get(0).getMessage();
        assertTrue(message.startsWith("人员添加完成，共3人，添加成功1人，失败2人。，失败原因：“不符合核算名单添加条件”，失败明细："
                + unknown), message);
        assertEquals(fresh, TaskApiFixture.persons(task).get(0).getLong("salaryfile.id"));
        assertEquals("p", results.get(0).getUnionId());
        assertEquals(Collections.singletonList(TaskApiFixture.persons(task).get(0).getLong("id")),
                results.get(0).getPersonIdList());
    }

    @Test
    void reusesMatchingTasksAndNamesNewOnesApart() {
        // This task matches group version, scene version, period and rule version. Key "a" uses
        // the same rule version with repeat false and gets this task back. Keys "b" and "c" use
        // another rule version with repeat true, so each gets a new task.
        DynamicObject existing = StoreRows.save("hsas_calpayrolltask", "name", "old", "payrollgroupv",
                StoreRows.ref(fx.groupV), "payrollscenev", StoreRows.ref(fx.sceneV), "period", StoreRows.ref(fx.period),
                "calrulev", StoreRows.ref(fx.ruleV), "taskstatus", "2", "calcount", 1);
        long otherRuleV = EntityStore.nextId();
        Map<String, Map<String, Object>> params = new LinkedHashMap<>();
        for (String key : new String[] {"a", "b", "c"}) {
            Map<String, Object> param = new HashMap<>();
            param.put("payrollGroupId", fx.group.getLong("id"));
            param.put("payrollGroupVid", fx.groupV.getLong("id"));
            param.put("payrollSceneId", fx.scene.getLong("id"));
            param.put("payrollSceneVid", fx.sceneV.getLong("id"));
            param.put("periodId", fx.period.getLong("id"));
            param.put("calRuleVid", "a".equals(key) ? fx.ruleV.getLong("id") : otherRuleV);
            param.put("repeat", !"a".equals(key));
            params.put(key, param);
        }
        Map<String, Long> result = service.batchCreateCalTaskForSettlement(params, "1");
        assertEquals(existing.getLong("id"), result.get("a"));
        assertEquals("G-S-2026-01", load("hsas_calpayrolltask", result.get("b")).getString("name"));
        DynamicObject third = load("hsas_calpayrolltask", result.get("c"));
        // "b" took the base name, so "c" is suffixed -001; the created task has tasktype "0" and
        // the rule version from its parameters.
        assertEquals("G-S-2026-01-001", third.getString("name"));
        assertEquals("0", third.getString("tasktype"));
        assertEquals(otherRuleV, third.getLong("calrulev"));
        // The suffix follows the highest stored one, not the number of tasks: with -001 and -003
        // stored, the next name is -004.
        StoreRows.save("hsas_calpayrolltask", "name", "G-S-2026-01-003");
        Map<String, Long> later = service.batchCreateCalTaskForSettlement(
                Collections.singletonMap("d", params.get("c")), "1");
        assertEquals("G-S-2026-01-004", load("hsas_calpayrolltask", later.get("d")).getString("name"));
        // An empty parameter map creates nothing and returns an empty map.
        assertTrue(service.batchCreateCalTaskForSettlement(new HashMap<>(), "2").isEmpty());
    }

    @Test
    void addsPersonsForSettlementAndReturnsAllOfTheTask() {
        DynamicObject task = fx.task("0", "2", false);
        long before = fx.file(fx.group);
        long added = fx.file(fx.group);
        long oldPerson = person(task, before, "1").getLong("id");
        // The returned map goes from calc-person id to file id and covers the task's existing
        // person as well as the new one.
        Map<Long, Long> persons = service.addCalPersonForSettlement(task.getLong("id"), Arrays.asList(before, added));
        assertEquals(2, persons.size());
        assertEquals(before, persons.get(oldPerson));
        assertTrue(persons.containsValue(added));
        // A null task id returns an empty map.
        assertTrue(service.addCalPersonForSettlement(null, Collections.singletonList(added)).isEmpty());
    }

    @Test
    void deletesUncalculatedPermittedPersonsAndReportsTheRest() {
        // Only "deletable" is uncalculated (status "1"). "calculated" has status "5", "outside"
        // has no person in the task, and "unknown" has no file row. A data rule grants the delete
        // permission on this task's persons.
        DynamicObject task = fx.task("0", "2", false);
        long deletable = fx.file(fx.group);
        long calculated = fx.file(fx.group);
        long outside = fx.file(fx.group);
        DynamicObject gone = person(task, deletable, "1");
        person(task, calculated, "5");
        StoreRows.save("hsas_calpersonmark", "caltask", task.getLong("id"), "calperson", gone.getLong("id"));
        StoreRows.save("perm_datarule", "user", TestStore.USER_ID, "entity", "hsas_calperson",
                "permitem", CalPersonOperationEnum.OP_DELCALPERSON.getPermission(), "rule", "caltask.id = " + task.getLong("id"));
        long unknown = EntityStore.nextId();

        // Five inputs, including a duplicate, give 1 deleted and 4 failed, with one data entry per
        // input. The deleted person's mark row goes too, calpersoncount becomes 1, taskstatus
        // becomes "9", and one op-log row is written.
        Map<String, Object> result = service.deleteCalPerson(task.getLong("id"),
                Arrays.asList(deletable, deletable, calculated, outside, unknown));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("删除人员完成，共5人，删除成功1人，删除失败4人。", result.get("message"));
        assertEquals(5, ((List<?>) result.get("data")).size());
        assertNull(load("hsas_calperson", gone.getLong("id")));
        assertEquals(1, TaskApiFixture.persons(task).size());
        assertTrue(EntityStore.select("hsas_calpersonmark", new QFilter[0]).isEmpty());
        assertEquals(1, load("hsas_calpayrolltask", task.getLong("id")).getInt("calpersoncount"));
        assertEquals("9", load("hsas_calpayrolltask", task.getLong("id")).getString("taskstatus"));
        assertEquals(1, EntityStore.select("bos_oplog", new QFilter[] {new QFilter("entity", "=", "hsas_calperson")}).size());

        // A task already in status "9" is refused as a whole: success is false and there is no
        // data list.
        Map<String, Object> locked = new TaskService().deleteCalPerson(fx.task("0", "9", false).getLong("id"),
                Collections.singletonList(calculated));
        assertEquals(Boolean.FALSE, locked.get("success"));
        assertNull(locked.get("data"));
    }

    @Test
    void withoutDataRulesEveryFileIsRefused() {
        // With no perm_datarule row, every file fails with the permission message, and the person
        // stays.
        DynamicObject task = fx.task("1", "3", false);
        long file = fx.file(fx.group);
        DynamicObject kept = person(task, file, "1");
        Map<String, Object> result = service.deleteCalPerson(task.getLong("id"), Collections.singletonList(file));
        assertEquals("删除人员完成，共1人，删除成功0人，删除失败1人。", result.get("message"));
        assertEquals(java.text.MessageFormat.format("{0}：删除失败，该人员薪资档案不在权限范围内。", file),
                ((List<Map<String, Object>>) result.get("data")).get(0).get("message"));
        assertTrue(EntityStore.peek("hsas_calperson", kept.getLong("id")) != null);
    }

    @Test
    void deletesHiddenTasksWithTheirPersons() {
        // Removing one hidden task deletes only its own persons; the other hidden task keeps its
        // person.
        DynamicObject hidden = fx.task("0", "2", true);
        DynamicObject other = fx.task("0", "2", true);
        person(hidden, fx.file(fx.group), "1");
        person(other, fx.file(fx.group), "1");
        service.delHideCommonTask(Collections.singleton(hidden.getLong("id")));
        assertNull(load("hsas_calpayrolltask", hidden.getLong("id")));
        assertTrue(TaskApiFixture.persons(hidden).isEmpty());
        assertEquals(1, TaskApiFixture.persons(other).size());
    }

    @Test
    void nextCalCountGrowsFromStoredMaximumAndInstanceCache() {
        // The row with calcount 7 does not raise the result. The next count is 3, one above the
        // fixture task's 2.
        fx.task("0", "2", false);
        StoreRows.save("hsas_calpayrolltask", "tasktype", "0", "taskstatus", "4", "calcount", 7,
                "payrollgroup", StoreRows.ref(fx.group), "payrollscene", StoreRows.ref(fx.scene),
                "period", StoreRows.ref(fx.period));
        long g = fx.group.getLong("id");
        long s = fx.scene.getLong("id");
        long p = fx.period.getLong("id");
        assertEquals("3", service.getCalCount(g, s, p, "0"));
        // The same instance then returns 4 without a new stored task, and a fresh instance for
        // type "1", which has no stored tasks, starts at 1.
        assertEquals("4", service.getCalCount(g, s, p, "0"));
        assertEquals("1", new TaskService().getCalCount(g, s, p, "1"));
    }
}

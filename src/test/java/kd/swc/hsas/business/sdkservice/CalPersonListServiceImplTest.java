/*
 * Tests the service that works out and applies changes to a payroll calculation task's person
 * list. setUp builds one task and five salary files, and three of those files already have persons
 * in the task, so each test starts from the same mix of files to add, update, keep and delete. The
 * first test reads the computed change sets. The second pushes adds, updates and deletes through
 * the SDK entry point and checks both the reply and the stored rows. The third checks the refusals
 * that return before any change is made.
 */
package kd.swc.hsas.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.sdk.swc.hsas.service.spi.CalPersonListService;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

class CalPersonListServiceImplTest {

    private long taskId;
    private long fileInTask;
    private long newVersion;
    private long fileToAdd;
    private long fileLeftGroup;
    private long fileCaled;
    private long personInTask;

    /**
     * Saves a salary file in the given payroll group. A boid of 0 makes the file its own business
     * object, while a non-zero boid makes it another version of that file.
     */
    private long file(long boid, long groupId) {
        long id = EntityStore.nextId();
        CalFixture.save("hsas_salaryfile", "id", id, "boid", boid == 0 ? id : boid,
                "payrollgroup", CalFixture.ref("hsas_payrollgrp", groupId));
        return id;
    }

    @BeforeEach
    void setUp() {
        CalFixture.reset();
        taskId = CalFixture.task(CalFixture.rule("规则A", "0"), "2");
        // fileInTask and newVersion share one boid, so newVersion is a newer version of a file
        // whose person is already in the task. fileLeftGroup is the only file in group 600.
        fileInTask = file(0, 500L);
        newVersion = file(fileInTask, 500L);
        fileToAdd = file(0, 500L);
        fileLeftGroup = file(0, 600L);
        fileCaled = file(0, 500L);
        // Three persons are added: an uncalculated one on fileInTask, an uncalculated one on
        // fileLeftGroup and a fully calculated one on fileCaled. fileToAdd and newVersion get no
        // person.
        personInTask = CalFixture.person(taskId, fileInTask, CalStateEnum.UNCAL.getCode());
        CalFixture.person(taskId, fileLeftGroup, CalStateEnum.UNCAL.getCode());
        CalFixture.person(taskId, fileCaled, CalStateEnum.ALL_CALED.getCode());
    }

    // The refresh of the task's list gives files to add, to update and to delete.
    @Test
    void updateInfoOfTaskFromTheRefresh() {
        Map<String, Set<Long>> info = new CalPersonListServiceImpl().getUpdateInfoByTaskId(taskId);

        // fileToAdd is the only group-500 file with no person of its boid in the task. newVersion
        // is reported for update, with personInTask as the person to update, and fileLeftGroup is
        // reported for deletion.
        assertEquals(Collections.singleton(fileToAdd), info.get("addFileHisIds"));
        assertEquals(Collections.singleton(newVersion), info.get("updateFileIds"));
        assertEquals(Collections.singleton(fileLeftGroup), info.get("delFileIds"));
        assertEquals(Collections.singleton(personInTask), info.get("updateCalPersonIds"));

        // An unknown task id and a task in the disused state both raise KDBizException; only the
        // first one's message is checked.
        KDBizException missing = assertThrows(KDBizException.class,
                () -> new CalPersonListServiceImpl().getUpdateInfoByTaskId(EntityStore.nextId()));
        assertEquals("核算任务不存在。", missing.getMessage());
        long disused = CalFixture.task(CalFixture.rule("规则B", "0"), CalPayrollTaskStateEnum.DISUSED.getCode());
        assertThrows(KDBizException.class, () -> new CalPersonListServiceImpl().getUpdateInfoByTaskId(disused));
    }

    // The host's SDK call applies the checked adds, updates and deletes to the task's list.
    @Test
    void updateCalPersonThroughTheSdkService() {
        long unknown = EntityStore.nextId();
        // Six ids in all: fileToAdd twice, one id with no salary file, two deletions and one
        // update, which the reply counts as 6 in total. They are wrapped in ArrayList so the
        // service receives mutable lists.
        List<Long> add = new ArrayList<>(Arrays.asList(fileToAdd, fileToAdd, unknown));
        List<Long> del = new ArrayList<>(Arrays.asList(fileLeftGroup, fileCaled));
        List<Long> update = new ArrayList<>(Collections.singletonList(newVersion));

        Map<String, Object> result = CalPersonListService.getInstance().updateCalPerson(taskId, add, del, update);

        assertEquals(Boolean.TRUE, result.get("success"));
        // The counts trace back to the inputs. Of the three adds, only the first fileToAdd
        // succeeds; the repeat is rejected as a duplicate and the unknown id as a missing file.
        // The single update succeeds. fileLeftGroup is deleted, while fileCaled, whose person is
        // fully calculated, is not.
        assertEquals("更新（备份）人员完成，共6人，添加成功1人，添加失败2人，更新成功1人，更新失败0人，删除成功1人，删除失败1人。",
                result.get("message"));
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) result.get("data");
        // Failure entries keep the input order: the duplicate comes first, then the missing file.
        assertEquals("档案ID#" + fileToAdd + "#重复,添加失败。", data.get("add").get(0).get("message"));
        assertEquals("档案不存在。", data.get("add").get(1).get("message"));
        assertEquals(fileCaled, data.get("delete").get(0).get("salaryFileId"));
        // The stored list drops fileLeftGroup and gains fileToAdd, and the updated person still
        // reads fileInTask as its salary file.
        Set<Long> files = EntityStore.select("hsas_calperson", new QFilter[] {new QFilter("caltask", "=", taskId)})
                .stream().map(p -> p.getLong("salaryfile")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(fileInTask, fileToAdd, fileCaled)), files);
        // An empty tryLock reply for an update lock shows no lock on the task is left in the way
        // once the call returns.
        assertTrue(CalPersonHelper.tryLock(taskId, CalPersonLockEnum.UPDATE).isEmpty());
    }

    @Test
    void updateCalPersonRefusals() {
        // Taking the "cal" mutex makes the task look busy calculating, so the call is refused with
        // success false.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cal");
        Map<String, Object> busy = CalPersonListService.getInstance().updateCalPerson(taskId,
                new ArrayList<>(Collections.singletonList(fileToAdd)), null, null);
        assertEquals(Boolean.FALSE, busy.get("success"));
        assertEquals("当前核算任务正在计算中，无法进行更新名单操作。", busy.get("message"));
        // After that refusal, a "refresh" mutex for the task can still be found.
        assertNotNull(PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", String.valueOf(taskId), "refresh"));

        // 5001 ids is one over the 5000 cap on adds, updates and deletes together. The ids need
        // not exist, because the count check refuses the call with no data and leaves no lock
        // behind.
        List<Long> tooMany = new ArrayList<>();
        for (long i = 0; i < 5001; i++) {
            tooMany.add(i);
        }
        long other = CalFixture.task(CalFixture.rule("规则B", "0"), "2");
        Map<String, Object> overLimit = CalPersonListService.getInstance().updateCalPerson(other, tooMany, null, null);
        assertEquals("入参字段值非法,添加、更新、删除ID总和数量上限为5000。", overLimit.get("message"));
        assertNull(overLimit.get("data"));
        assertTrue(CalPersonHelper.tryLock(other, CalPersonLockEnum.UPDATE).isEmpty());

        // A task saved with tasktype "2" is refused on its type alone; all three lists are null
        // here.
        long history = CalFixture.save("hsas_calpayrolltask", "taskstatus", "2", "tasktype", "2").getLong("id");
        assertEquals("薪资核算任务类型为“历史数据导入”，不允许更新核算名单。",
                CalPersonListService.getInstance().updateCalPerson(history, null, null, null).get("message"));
    }
}

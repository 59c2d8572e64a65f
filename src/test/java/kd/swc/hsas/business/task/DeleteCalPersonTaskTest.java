/*
 * Tests DeleteCalPersonTask against a store that is reset before each test. The first test mixes
 * 5000 deletable persons with three that fail for different reasons: a calculated status, a task
 * outside the user's data rule, and a deletion that fails. It checks the messages, the rows left,
 * the task's count and status, the progress cached for the task and the lock release. The second
 * test drives deleteProration alone. It checks that relation rows of the given persons are
 * removed, that an event's referencestatus changes only when no relation still points at it, and
 * that proration records are removed too.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/** Deleting calculation persons in batches, and their proration relations. */
class DeleteCalPersonTaskTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Saves a person in the given task with a file number, which prefixes any failure message, and
     * a calculation status code.
     */
    private static DynamicObject person(DynamicObject task, String number, String calStatus) {
        return StoreRows.save("hsas_calperson", "caltask", StoreRows.ref(task), "filenumber", number,
                "calstatus", calStatus);
    }

    @Test
    void deletesInBatchesAndAFailingBatchRollsBackAlone() {
        DynamicObject task = StoreRows.save("hsas_calpayrolltask", "taskstatus", "2", "calpersoncount", 5003);
        DynamicObject otherTask = StoreRows.save("hsas_calpayrolltask", "taskstatus", "2");
        // The data rule grants the delete permission only for persons of task, so OTHER, which
        // belongs to otherTask, fails the permission check.
        StoreRows.save("perm_datarule", "user", TestStore.USER_ID, "entity", "hsas_calperson",
                "permitem", CalPersonOperationEnum.OP_DELCALPERSON.getPermission(), "rule", "caltask.id = " + task.getLong("id"));
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 5000; i++) {
            ids.add(person(task, "F" + i, "1").getLong("id"));
        }
        // LAST is the only person with a retro row, and it is the one whose deletion fails after
        // the 5000 F persons have been deleted.
        DynamicObject failing = person(task, "LAST", "1");
        ids.add(failing.getLong("id"));
        DynamicObject retro = StoreRows.save("hsas_retrocalperson", "caltask", task.getLong("id"),
                "calperson", failing.getLong("id"), "retrotask", 404L);
        ids.add(person(task, "CALED", "5").getLong("id"));
        ids.add(person(otherTask, "OTHER", "1").getLong("id"));
        long taskId = task.getLong("id");
        // The delete lock is taken up front; the final tryLock check shows execute let it go.
        CalPersonHelper.tryLock(taskId, CalPersonLockEnum.DELETE);

        List<String> messages = new DeleteCalPersonTask().execute(ids, taskId);

        // Messages come in check order, status and permission refusals before the failed deletion,
        // each prefixed by the file number.
        assertEquals(Arrays.asList("CALED：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。",
                "OTHER：很抱歉，您没有“删除”“核算名单”的数据规则权限，请联系管理员。", "LAST：删除失败。"), messages);
        // execute removes two ids from the caller's list, leaving 5001 of the 5003 passed in.
        assertEquals(5001, ids.size());
        List<DynamicObject> left = EntityStore.select("hsas_calperson",
                new QFilter[] {new QFilter("caltask.id", "=", taskId)});
        // Only LAST and CALED remain in the task, and the failed deletion leaves LAST and its
        // retro row intact.
        assertEquals(2, left.size());
        assertNotNull(EntityStore.peek("hsas_calperson", failing.getLong("id")));
        assertNotNull(EntityStore.peek("hsas_retrocalperson", retro.getLong("id")));
        // calpersoncount becomes 2, the number of persons left in the task, rather than 5003 minus
        // the 5000 deleted. taskstatus moves off the "2" it was saved with.
        assertEquals(2, EntityStore.peek("hsas_calpayrolltask", taskId).getInt("calpersoncount"));
        assertEquals("3", EntityStore.peek("hsas_calpayrolltask", taskId).getString("taskstatus"));
        CalPersonOPProgressInfo progress = SWCAppCache.get("hsas")
                .get(CalPersonHelper.getDelPersonProgresKey(taskId), CalPersonOPProgressInfo.class);
        // Progress counts all 5003 ids, and 5000 successes plus 3 failures make up the 5003
        // finished.
        assertEquals(5003, progress.getTotal());
        assertEquals(5000, progress.getSuccess());
        assertEquals(5003, progress.getFinish());
        assertEquals(3, progress.getFail());
        assertEquals("", CalPersonHelper.tryLock(taskId, CalPersonLockEnum.UPDATE));
    }

    @Test
    void deletesRelationsFreesUnreferencedEventsAndProrationRecords() {
        DynamicObject freed = StoreRows.save("hsas_prorationevent", "referencestatus", "0");
        DynamicObject shared = StoreRows.save("hsas_prorationevent", "referencestatus", "0");
        // Person 1 refers to freed alone, while persons 2 and 3 share one event, so deleting
        // persons 1 and 2 frees only one event.
        DynamicObject r1 = StoreRows.save("hsas_calprorationrel", "calpersonid", 1L, "prorationevent", StoreRows.ref(freed));
        StoreRows.save("hsas_calprorationrel", "calpersonid", 2L, "prorationevent", StoreRows.ref(shared));
        DynamicObject kept = StoreRows.save("hsas_calprorationrel", "calpersonid", 3L, "prorationevent", StoreRows.ref(shared));
        StoreRows.save("hsas_slprorationrecord", "calpersonid", 1L);

        new DeleteCalPersonTask().deleteProration(Arrays.asList(1L, 2L));

        assertNull(EntityStore.peek("hsas_calprorationrel", r1.getLong("id")));
        assertEquals(Collections.singletonList(kept.getLong("id")),
                Arrays.asList(EntityStore.select("hsas_calprorationrel", new QFilter[0]).get(0).getLong("id")));
        // freed's referencestatus changes to "1" once its last relation is gone. shared stays "0"
        // because person 3's relation is kept.
        assertEquals("1", EntityStore.peek("hsas_prorationevent", freed.getLong("id")).getString("referencestatus"));
        assertEquals("0", EntityStore.peek("hsas_prorationevent", shared.getLong("id")).getString("referencestatus"));
        assertTrue(EntityStore.select("hsas_slprorationrecord", new QFilter[0]).isEmpty());
        // A null list must return without throwing.
        new DeleteCalPersonTask().deleteProration(null);
    }
}

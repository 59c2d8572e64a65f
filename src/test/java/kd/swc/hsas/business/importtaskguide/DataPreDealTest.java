/*
 * Tests the pre-deal of staged history rows from the import guide. Each row in hsas_temporarydata
 * is matched by payroll group, scene and period to a payroll calculation task, which is created if
 * none exists, and bound to it with the employee's salary file number. Otherwise the row stays at
 * datastatus "0" and a verify detail is written. The verify record counts and status and the
 * import task status are updated at the end. Each test starts from a reset store, the
 * ImportGuideFixture data and a verify record expecting two rows.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The pre-deal worker and the validation of staged migration rows. */
class DataPreDealTest {

    private ImportGuideFixture fx;
    private DynamicObject record;

    @BeforeEach
    void setUp() {
        TestStore.reset();
        fx = new ImportGuideFixture();
        // totalcount 2 matches the two rows handed in by the first test.
        record = StoreRows.save("hsas_verifyrecord", "totalcount", 2, "sucesscount", 0, "failcount", 0, "status", "1");
    }

    /**
     * Reads the stored copy by id, so assertions see what the service wrote rather than the test's
     * own object.
     */
    private static DynamicObject load(String entity, DynamicObject stored) {
        return EntityStore.peek(entity, stored.getLong("id"));
    }

    private static List<DynamicObject> all(String entity) {
        return EntityStore.select(entity, new QFilter[0]);
    }

    @Test
    void workerCreatesTaskBindsRowsMatchesFileAndFinishesRecord() throws Exception {
        // Period type "月" matches the fixture's period type; "周" does not, so that row fails.
        DynamicObject good = fx.staged("月", "E001");
        DynamicObject bad = fx.staged("周", "E001");
        DataPreDealTask task = new DataPreDealTask(Arrays.asList(good.getLong("id"), bad.getLong("id")),
                TestStore.USER_ID, RequestContext.get(), fx.importTask.getLong("id"), record.getLong("id"), "1", "默认组");
        assertNull(task.call());

        List<DynamicObject> tasks = all("hsas_calpayrolltask");
        assertEquals(1, tasks.size());
        DynamicObject created = tasks.get(0);
        // Built from group G, scene S, period type 月 and period 2026-01, followed by "-1".
        assertEquals("G-S-月-2026-01-1", created.getString("name"));
        assertEquals("2", created.getString("tasktype"));
        assertEquals("7", created.getString("taskstatus"));
        // Matches the ishandleproration flag set on the scene row of the fixture's group version.
        assertEquals("1", created.getString("ishandleproration"));
        assertEquals(fx.period.getLong("id"), created.getLong("period.id"));
        assertEquals(2026, created.getInt("payrollyear"));
        // The tracker is the user id passed to the task.
        assertEquals(TestStore.USER_ID, created.getDynamicObjectCollection("tracker").get(0).getLong("fbasedataid.id"));

        DynamicObject bound = load("hsas_temporarydata", good);
        assertEquals("1", bound.getString("datastatus"));
        assertEquals(created.getLong("id"), bound.getLong("caltask.id"));
        // The file number comes from the salary file of employee E001 in group G.
        assertEquals("F001", bound.getString("filenumber"));
        assertEquals("0", load("hsas_temporarydata", bad).getString("datastatus"));
        DynamicObject detail = all("hsas_verifydetail").get(0);
        assertEquals("1", detail.getString("failmsg"));
        assertEquals("0", detail.getString("failtype"));

        DynamicObject finished = load("hsas_verifyrecord", record);
        assertEquals(1, finished.getInt("sucesscount"));
        assertEquals(1, finished.getInt("failcount"));
        // One success and one failure out of two; the record moves to status "2" and the import
        // task to "1".
        assertEquals("2", finished.getString("status"));
        assertEquals("1", load("hsas_importtask", fx.importTask).getString("taskstatus"));
    }

    @Test
    void secondRowOfSameGroupScenePeriodBindsTheExistingTaskAndTwoTasksFail() {
        DataPreDealService first = new DataPreDealService(fx.importTask.getLong("id"), record.getLong("id"));
        // E404 has no employee, so the row gets no file number; a task for the group, scene and
        // period is still created.
        first.dataPreDeal(Collections.singletonList(fx.staged("月", "E404").getLong("id")), TestStore.USER_ID, "默认组");
        DynamicObject unmatched = all("hsas_temporarydata").get(0);
        assertNull(unmatched.getString("filenumber"));
        assertEquals(1010L, unmatched.getLong("empgroup"));
        DynamicObject existing = all("hsas_calpayrolltask").get(0);

        DataPreDealService second = new DataPreDealService(fx.importTask.getLong("id"), record.getLong("id"));
        DynamicObject again = fx.staged("月", "E001");
        // A second service run with E001 reuses that task instead of creating another.
        second.dataPreDeal(Collections.singletonList(again.getLong("id")), TestStore.USER_ID, "默认组");
        assertEquals(1, all("hsas_calpayrolltask").size());
        assertEquals(existing.getLong("id"), load("hsas_temporarydata", again).getLong("caltask.id"));
        assertEquals(1, second.getSuccessCount());

        // A second task for the same group, scene and period makes the match ambiguous, and the
        // next row fails.
        StoreRows.save("hsas_calpayrolltask", "name", "dup", "payrollgroup", StoreRows.ref(fx.group),
                "payrollscene", StoreRows.ref(fx.scene), "period", StoreRows.ref(fx.period), "taskstatus", "7",
                "tasktype", "2");
        DataPreDealService third = new DataPreDealService(fx.importTask.getLong("id"), record.getLong("id"));
        third.dataPreDeal(Collections.singletonList(fx.staged("月", "E001").getLong("id")), TestStore.USER_ID, "默认组");
        assertEquals(0, third.getSuccessCount());
        assertEquals(1, third.getFailCount());
        assertEquals("7", all("hsas_verifydetail").get(0).getString("failmsg"));
    }

    @Test
    void commonRowsAreAcceptedAndCancelStopsEverything() {
        DynamicObject row = fx.staged("月", "E001");
        DataPreDealService common = new DataPreDealService(fx.importTask.getLong("id"), record.getLong("id"));
        // The common path marks the row done and counts a success.
        common.dataPreDealForCommon(Collections.singletonList(row.getLong("id")));
        assertEquals("1", load("hsas_temporarydata", row).getString("datastatus"));
        assertEquals(1, common.getSuccessCount());

        long recordId = record.getLong("id");
        // The cancel flag sits in the app cache named after the verify record id; with it set the
        // row stays at "0" and no task is created.
        SWCAppCache.get("datapredeal_cache_" + recordId).put("isCancel_" + recordId, Boolean.TRUE);
        DynamicObject cancelled = fx.staged("月", "E001");
        new DataPreDealService(fx.importTask.getLong("id"), recordId)
                .dataPreDeal(Collections.singletonList(cancelled.getLong("id")), TestStore.USER_ID, "g");
        assertEquals("0", load("hsas_temporarydata", cancelled).getString("datastatus"));
        assertEquals(0, new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[0]));
    }
}

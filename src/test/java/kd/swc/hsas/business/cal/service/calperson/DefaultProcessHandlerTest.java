/*
 * Checks how DefaultProcessHandler reports calculation progress. update adds success and failure
 * counts under a trace id and a task id. The static get reads them back, either through a context
 * or through a trace id with valid and invalid task lists, and sums them against the persons of
 * each task. CalPayRollTaskCalHelper.clearProcessCache drops those counts, and open shows the
 * progress form. task(n) builds a task with n fresh person ids, since only their number affects
 * the totals.
 */
package kd.swc.hsas.business.cal.service.calperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class DefaultProcessHandlerTest {

    private String traceId;

    @BeforeEach
    void setUp() {
        CalFixture.reset();
        // A new trace id per test keeps each test's counts under their own key.
        traceId = "trace" + EntityStore.nextId();
    }

    /**
     * The person ids are never stored; only their count is used as the task's total.
     */
    private static CalPayRollTask task(int persons) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(EntityStore.nextId());
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < persons; i++) {
            ids.add(EntityStore.nextId());
        }
        task.setCalPersons(ids);
        return task;
    }

    // Increments add up per batch and task; the context read sums them with invalid tasks as failed.
    @Test
    void updateThenGetSumsProgressOfTheRun() {
        DefaultProcessHandler handler = new DefaultProcessHandler();
        CalPayRollTask first = task(3);
        CalPayRollTask second = task(2);
        CalPayRollTask invalid = task(4);
        // update adds to what is already stored, so the first task ends with 2 successes and 1
        // failure.
        handler.update(2, 0, traceId, first.getCalPayRollTaskId());
        handler.update(0, 1, traceId, first.getCalPayRollTaskId());
        handler.update(1, 0, traceId, second.getCalPayRollTaskId());

        Map<String, Object> result = DefaultProcessHandler.get(new CalPayRollTaskContext(traceId,
                CalPersonOperationEnum.OP_CAL, Arrays.asList(first, second), Collections.singletonList(invalid)));

        // Worked numbers: total 3+2+4 = 9, successes 2+1 = 3, failures 1 plus all 4 persons of the
        // invalid task = 5. Progress is (3+5)/9 ≈ 88.9, reported as 89.
        assertEquals(9, result.get("sumCount"));
        assertEquals(3, result.get("sumSuccessCount"));
        assertEquals(5, result.get("sumFailCount"));
        assertEquals(0, new BigDecimal("89").compareTo((BigDecimal) result.get("progress")));
        // get writes the failure count back onto the invalid task object.
        assertEquals(4, invalid.getSumFailCount());
    }

    @Test
    void progressRulesAndTaskCountedOperations() {
        DefaultProcessHandler handler = new DefaultProcessHandler();
        CalPayRollTask big = task(200);
        // 199 of 200 done is 99.5%. It is reported as 99, not rounded up the way 88.9 became 89
        // above.
        handler.update(199, 0, traceId, big.getCalPayRollTaskId());
        assertEquals(new BigDecimal("99"), DefaultProcessHandler.get(traceId, Collections.singletonList(big),
                Collections.emptyList()).get("progress"));
        // With no tasks at all, progress is 100.
        assertEquals(new BigDecimal("100"), DefaultProcessHandler.get(traceId, Collections.emptyList(),
                Collections.emptyList()).get("progress"));

        CalPayRollTask done = task(50);
        CalPayRollTask open = task(50);
        handler.update(1, 0, traceId, done.getCalPayRollTaskId());
        // A delete operation counts tasks, not persons: the total is 2, one task has a reported
        // update, and progress is 1 of 2, which is 50.
        Map<String, Object> byTask = DefaultProcessHandler.get(new CalPayRollTaskContext(traceId,
                CalPersonOperationEnum.OP_DELETE, Arrays.asList(done, open), Collections.emptyList()));
        assertEquals(2, byTask.get("sumCount"));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) byTask.get("progress")));
    }

    // Clearing the run's cache entries drops what update stored for every task of the context.
    @Test
    void clearProcessCacheRemovesTheRunsCounts() {
        CalPayRollTask first = task(2);
        CalPayRollTask invalid = task(1);
        new DefaultProcessHandler().update(2, 0, traceId, first.getCalPayRollTaskId());
        // Counts are stored for the invalid task as well, so clearing must cover both lists of the
        // context.
        new DefaultProcessHandler().update(0, 1, traceId, invalid.getCalPayRollTaskId());
        CalPayRollTaskContext context = new CalPayRollTaskContext(traceId, CalPersonOperationEnum.OP_CAL,
                Collections.singletonList(first), Collections.singletonList(invalid));

        CalPayRollTaskCalHelper.clearProcessCache(context);

        // After clearing, the success count read for the first task is 0 instead of 2.
        assertEquals(0, DefaultProcessHandler.get(traceId, Collections.singletonList(first),
                Collections.emptyList()).get("sumSuccessCount"));
    }

    // The progress page opens modal with the caller's params and close callback.
    @Test
    void openShowsTheProgressPage() {
        // The view records every form it is asked to show, which lets the test read the show
        // parameter back.
        FormView view = new FormView("root");
        CloseCallBack callBack = new CloseCallBack("kd.swc.hsas.formplugin.CalPlugin", "processCloseCallBack");
        Map<String, Object> param = new HashMap<>();
        param.put(ProcessHandler.FORM_PARAM_NAME_CLOSE_CALLBACK, callBack);
        param.put(ProcessHandler.CAL_PAY_ROLL_TASK_CONTEXT, traceId);

        new DefaultProcessHandler().open(view, "计算进度", param);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hsas_payrolltaskprocess", shown.getFormId());
        assertEquals("计算进度", shown.getCaption());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The context value travels as a custom parameter of the shown form, and the close
        // callback is passed on as the same instance.
        assertEquals(traceId, shown.getCustomParam(ProcessHandler.CAL_PAY_ROLL_TASK_CONTEXT));
        assertSame(callBack, shown.getCloseCallBack());
    }
}

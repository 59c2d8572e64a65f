/*
 * Tests how CalPayRollTaskCalHelper builds payroll task value objects and the parameters for its
 * confirmation and progress pages. Each test starts from an empty EntityStore, saves task records
 * through CalTestData, and calls the helper's static methods. It then checks the returned
 * CalPayRollTask map or FormShowParameter against the saved fields. The task tests also cover the
 * list-row overload and the failure for a missing task. The page tests decode the JSON payload the
 * progress page carries.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class CalPayRollTaskCalHelperTest {

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps records and ids saved by one test out of the next one's
        // lookups.
        EntityStore.clear();
    }

    /** Task VOs from a task id with persons, and from list rows. */
    @Test
    void groupTasks() {
        DynamicObject task = save("hsas_calpayrolltask", "name", "May", "number", "T1", "tasktype", "1",
                "taskstatus", "2", "calpersoncount", 3);
        long id = task.getLong("id");

        // The id overload returns a map keyed by task id. Passing the person ids as a
        // LinkedHashSet fixes their order, which the list comparison below depends on.
        Map<Long, CalPayRollTask> byId = CalPayRollTaskCalHelper.groupCalPayRollTask(id,
                new LinkedHashSet<>(java.util.Arrays.asList(5L, 6L)));
        CalPayRollTask vo = byId.get(id);
        assertEquals("May", vo.getName());
        assertEquals("2", vo.getTaskStatus());
        assertEquals(3, vo.getCalpersoncount());
        // Person ids come back as a list in the order they were given, 5 then 6.
        assertEquals(java.util.Arrays.asList(5L, 6L), vo.getCalPersons());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(id);
        row.setName("list name");
        row.setNumber("T1");
        rows.add(row);
        // The row overload takes the name from the selected row ("list name", not the saved
        // "May"). Task type "1" exists only on the stored record, so the helper reads both
        // sources.
        CalPayRollTask fromList = CalPayRollTaskCalHelper.groupCalPayRollTask(rows).get(id);
        assertEquals("list name", fromList.getName());
        assertEquals("1", fromList.getTaskType());

        ListSelectedRowCollection gone = new ListSelectedRowCollection();
        // nextId gives an id with no saved task, so the record lookup finds nothing and the helper
        // throws NullPointerException instead of skipping the row.
        gone.add(new ListSelectedRow(EntityStore.nextId()));
        assertThrows(NullPointerException.class, () -> CalPayRollTaskCalHelper.groupCalPayRollTask(gone));
    }

    /** Confirmation page by count, and the progress page payload. */
    @Test
    void confirmationAndProgressPages() {
        // A count of 1 selects the calculation-mode confirmation form, opened modal with a
        // caption. A count of 0 selects the task-confirm form instead.
        FormShowParameter one = CalPayRollTaskCalHelper.getCalTaskConfirmFormShowParamter(1);
        assertEquals("hsas_calmodeconfirm", one.getFormId());
        assertEquals("计算方式确认", one.getCaption());
        assertEquals(ShowType.Modal, one.getOpenStyle().getShowType());
        assertEquals("hsas_caltaskconfirm", CalPayRollTaskCalHelper.getCalTaskConfirmFormShowParamter(0).getFormId());
        // The generic modal parameter leaves the caption unset.
        assertNull(CalPayRollTaskCalHelper.getModalFormShowParameter("f").getCaption());

        List<Map<String, Object>> datas = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("calType", "all");
        data.put("calCount", 4);
        data.put("calRecordId", 8L);
        data.put("calTaskId", 9L);
        data.put("calTaskName", "May");
        data.put("starttime", "2024-05-01 08:30:00");
        datas.add(data);
        // The page carries the number of input maps as calTaskCount. Its "params" string is JSON
        // that decodes into CalPayRollTaskProcessVO, holding the trace and root page ids plus one
        // process entry per map.
        FormShowParameter page = CalPayRollTaskCalHelper.getCalProcessPage("hsas_calprocess", datas, "trace1", "root");
        assertEquals(1, (int) page.getCustomParam("calTaskCount"));
        CalPayRollTaskProcessVO vo = JSON.parseObject((String) page.getCustomParam("params"), CalPayRollTaskProcessVO.class);
        assertEquals("trace1", vo.getTraceId());
        assertEquals("root", vo.getRootPageId());
        assertEquals("May", vo.getCalProcessVOs().get(0).getCalPayRollTaskName());
        assertEquals(4, (int) vo.getCalProcessVOs().get(0).getCalCount());
        // The starttime text is parsed as a date and compared with the same text converted through
        // CalTestData.date.
        assertEquals(kd.swc.hsas.business.cal.CalTestData.date("2024-05-01 08:30:00"), vo.getStartTime());

        // Text that cannot be parsed leaves the VO's start time null instead of failing the page
        // build.
        data.put("starttime", "not a date");
        CalPayRollTaskProcessVO noStart = JSON.parseObject(
                (String) CalPayRollTaskCalHelper.getCalProcessPage("f", datas, "t", "r").getCustomParam("params"),
                CalPayRollTaskProcessVO.class);
        assertNull(noStart.getStartTime());
        // The helper reads the first data map, so an empty list ends in IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class,
                () -> CalPayRollTaskCalHelper.getCalProcessPage("f", Collections.emptyList(), "t", "r"));
    }
}

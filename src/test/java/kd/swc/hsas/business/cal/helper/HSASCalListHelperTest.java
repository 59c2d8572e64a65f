/*
 * Covers reads and updates done by HSASCalListHelper and AllotDetailHelper against the in-memory
 * EntityStore. The tests cover the task header read through group and currency references, the
 * release of held payslips and allocation details, a task's allocation details waiting for bills,
 * and the operation-result dialog. setUp empties the store and sets user 7 as current. The release
 * test expects that user as the modifier written on changed rows.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;

class HSASCalListHelperTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // User 7 is the current user whose id the release path writes into modifier.
        user(7L);
    }

    /** Task header with group, rule and currency fields read through references; date-only read. */
    @Test
    void taskHeaderReads() {
        // The currency hangs off the group version, so the task info must resolve two reference
        // levels to read payrollgroupv.currency.number and amtprecision.
        DynamicObject currency = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        DynamicObject grpv = save("hsas_payrollgrp", "name", "G1", "currency", currency);
        DynamicObject task = save("hsas_calpayrolltask", "name", "May", "number", "T1", "payrollgroupv", grpv,
                "payrolldate", date("2024-05-31"), "calcount", 2);

        DynamicObject info = new HSASCalListHelper().getTaskInfo(task.getLong("id"));
        assertEquals("May", info.getString("name"));
        assertEquals("CNY", info.getString("payrollgroupv.currency.number"));
        assertEquals(2, info.getInt("payrollgroupv.currency.amtprecision"));

        // Reads back the task's payroll date unchanged.
        DynamicObject dates = HSASCalApproveBillHelper.queyTaskDateById(task.getLong("id"));
        assertEquals(date("2024-05-31"), dates.getDate("payrolldate"));
        // An id with no task gives null rather than an empty row.
        assertNull(new HSASCalListHelper().getTaskInfo(EntityStore.nextId()));
    }

    /** Release abandons held payslips and allocation details, skipping those already abandoned. */
    @Test
    void releaseAbandonsHeldDetails() {
        // pay is held (onholdstatus 2) and not abandoned; done already has onholdstatus 5 and
        // modifier 1. allot is a held allocation detail whose caltableid equals the person id.
        long person = EntityStore.nextId();
        DynamicObject pay = save("hsas_paydetail", "calpersonid", person, "onholdstatus", "2", "abandonedstatus", false);
        DynamicObject done = save("hsas_paydetail", "calpersonid", person, "onholdstatus", "5", "modifier", 1L);
        DynamicObject allot = save("pcs_allotdetail", "caltableid", person, "onholdstatus", "2");

        // The same person id appears twice in the list, and the update still completes.
        new HSASCalListHelper().updateOnHoldStatus(Arrays.asList(person, person));
        new AllotDetailHelper().updateOnHoldStatus(Arrays.asList(person));

        // The held payslip moves to onholdstatus 5 and is abandoned with the PAY_RELIEF_UNAUDIT
        // description as reason, with modifier 7. The already-released payslip keeps modifier 1,
        // which shows it was skipped.
        DynamicObject payAfter = EntityStore.peek("hsas_paydetail", pay.getPkValue());
        assertEquals(5, payAfter.getInt("onholdstatus"));
        assertTrue(payAfter.getBoolean("abandonedstatus"));
        assertEquals(PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc(), payAfter.getString("abandonedres"));
        assertEquals(7L, payAfter.getLong("modifier"));
        assertEquals(1L, EntityStore.peek("hsas_paydetail", done.getPkValue()).getLong("modifier"));
        // The allocation detail also moves to 5 with modifier 7, but it is not marked abandoned,
        // whether or not it has that property.
        DynamicObject allotAfter = EntityStore.peek("pcs_allotdetail", allot.getPkValue());
        assertEquals(5, allotAfter.getInt("onholdstatus"));
        assertEquals(7L, allotAfter.getLong("modifier"));
        assertFalse(allotAfter.containsProperty("abandonedstatus") && allotAfter.getBoolean("abandonedstatus"));
    }

    /** Allocation details of a task waiting for bills, and the result dialog with at most five failures. */
    @Test
    void allocationBillListAndResultDialog() {
        DynamicObject task = save("hsas_calpayrolltask", "name", "May");
        // Two details on the same task, with allotbillstatus B and C; only the B row, amount 10,
        // is returned.
        save("pcs_allotdetail", "caltask", ref("hsas_calpayrolltask", task.getLong("id")), "allotbillstatus", "B", "amount", 10);
        save("pcs_allotdetail", "caltask", ref("hsas_calpayrolltask", task.getLong("id")), "allotbillstatus", "C", "amount", 20);

        // The first argument is the selected field list, here id and amount.
        DynamicObjectCollection rows = AllotDetailHelper.queryAllotDetailBillList("id,amount", task.getLong("id"));
        assertEquals(1, rows.size());
        assertEquals(10, rows.get(0).getInt("amount"));

        List<String> fails = Arrays.asList("e1", "e2", "e3", "e4", "e5", "e6");
        // Six failures are given. The modal hsas_allotdetailresult form, shown without a title,
        // carries task id 9 and the full fail list. Its errorMsg joins entries with br tags and
        // stops after the fifth failure.
        FormShowParameter dialog = AllotDetailHelper.getOperationResultParameter("done", fails, 9L, "pcs_allotbill");
        assertEquals("hsas_allotdetailresult", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertFalse(dialog.isShowTitle());
        assertEquals(9L, (Long) dialog.getCustomParam("calTaskId"));
        String errorMsg = dialog.getCustomParam("errorMsg");
        assertTrue(errorMsg.contains("e5<br/>") && !errorMsg.contains("e6"));
        assertEquals(fails, dialog.getCustomParam("failList"));
    }
}

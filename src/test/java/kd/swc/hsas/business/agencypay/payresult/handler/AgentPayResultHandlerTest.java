/*
 * Tests two pay result handlers against one agency pay bill: a save check that compares a payment
 * result with the bill entry, and a cancel-renote that writes a failed payment back as paid. setUp
 * saves employee 500 linked to user 900, a pay detail of 100.00 in currency 1 with paystate "3",
 * and a bill whose single entry (paystate "0") refers to that detail and to a salary file whose
 * employee is 500. The detail is then linked back to the bill, and both handlers are driven by
 * payloads built in casBill and renote.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class AgentPayResultHandlerTest {

    private final SWCDataServiceHelper details = new SWCDataServiceHelper("hsas_paydetail");
    private final SWCDataServiceHelper bills = new SWCDataServiceHelper("hsas_agencypaybill");
    /**
     * Set in setUp; entryId is read back after saving, because the entry gets its id on save.
     */
    private long detailId;
    private long billId;
    private long entryId;

    /**
     * A reference object carrying only a primary key.
     */
    private DynamicObject ref(String entity, long id) {
        DynamicObject ref = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        ref.setPkValue(id);
        return ref;
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        DynamicObject employee = new SWCDataServiceHelper("hrpi_employee").generateEmptyDynamicObject();
        employee.setPkValue(500L);
        employee.set("user", ref("bos_user", 900L));
        EntityStore.save(employee);

        DynamicObject detail = details.generateEmptyDynamicObject();
        detail.set("paycurrency", ref("bd_currency", 1L));
        detail.set("payamount", new BigDecimal("100.00"));
        detail.set("paystate", "3");
        detail.set("abandonedstatus", Boolean.FALSE);
        detailId = (Long) details.saveOne(detail);

        DynamicObject bill = bills.generateEmptyDynamicObject();
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("paystate", "0");
        entry.set("paydetail", ref("hsas_paydetail", detailId));
        DynamicObject fileHis = ref("hsas_salaryfile", 600L);
        fileHis.set("employee", ref("hrpi_employee", 500L));
        entry.set("salaryfilehis", fileHis);
        billId = (Long) bills.saveOne(bill);
        entryId = bills.queryOne(billId).getDynamicObjectCollection("entryentity").get(0).getLong("id");
        detail = details.queryOne(detailId);
        detail.set("agencypaybill", ref("hsas_agencypaybill", billId));
        details.saveOne(detail);
    }

    /**
     * A payment result with one successful row aimed at the given entry of the saved bill, with
     * the payee user and amount to compare; it is passed as an object array under "info".
     */
    private Map<String, Object> casBill(long entry, String amount, long payee) {
        DynamicObject cas = new DynamicObject();
        cas.set("reason", "");
        cas.set("currency", ref("bd_currency", 1L));
        DynamicObject row = cas.getDynamicObjectCollection("entry").addNew();
        row.set("id", 77L);
        row.set("sourcebillid", billId);
        row.set("sourceentryid", entry);
        row.set("e_issuccess", Boolean.TRUE);
        row.set("payee", ref("bos_user", payee));
        row.set("e_amount", new BigDecimal(amount));
        Map<String, Object> param = new HashMap<>();
        param.put("info", new Object[] {cas});
        return param;
    }

    @Test
    void saveValidateChecksPaymentInfo() {
        SaveValidateResultHandler handler = new SaveValidateResultHandler();
        // Amount 100 and payee 900, the user of employee 500, match the entry, so no message is
        // returned; amount 99 with payee 901 yields the mismatch message twice, joined by ";".
        assertNull(handler.handPayResult(casBill(entryId, "100", 900L)));
        assertEquals("付款信息与薪资代发单不一致。;付款信息与薪资代发单不一致。",
                handler.handPayResult(casBill(entryId, "99", 901L)));
        // An unknown entry gives the missing-data message, and a null or empty payload gives null.
        assertEquals("薪资代发单数据不存在。", handler.handPayResult(casBill(-1L, "100", 900L)));
        assertNull(handler.handPayResult(null));
        assertNull(handler.handPayResult(new HashMap<>()));
        // Validation alone leaves the entry's paystate at "0".
        assertEquals("0", bills.queryOne(billId).getDynamicObjectCollection("entryentity").get(0).getString("paystate"));
    }

    @Test
    void saveValidateRejectsRepeatedResult() {
        DynamicObject bill = bills.queryOne(billId);
        // An entry whose paystate is already "1" is refused as a repeated write-back.
        bill.getDynamicObjectCollection("entryentity").get(0).set("paystate", "1");
        bills.saveOne(bill);
        assertEquals("薪资代发单分录已回写过支付结果，不能重复回写。",
                new SaveValidateResultHandler().handPayResult(casBill(entryId, "100", 900L)));
    }

    /**
     * A cancel-renote payload: a list of maps under "info", each naming the bill, the entry and a
     * false success flag.
     */
    private Map<String, Object> renote(long entry) {
        Map<String, Object> info = new HashMap<>();
        info.put("sourcebillid", billId);
        info.put("sourceentryid", entry);
        info.put("issuccess", Boolean.FALSE);
        List<Map<String, Object>> infos = Collections.singletonList(info);
        Map<String, Object> param = new HashMap<>();
        param.put("info", infos);
        return param;
    }

    @SuppressWarnings("unchecked")
    @Test
    void cancelRenoteWritesPaidBack() {
        // With the entry still at paystate "0", the handler returns code "500" and a message
        // saying the entry is not in a failed state.
        Map<String, Object> result = (Map<String, Object>) new CancelRenoteResultHandler().handPayResult(renote(entryId));
        assertEquals("500", result.get("code"));
        assertEquals("薪资代发单分录的发放状态不是发放失败，不能取消重新通知。", result.get("errorInfo"));

        // The entry is set to paystate "-1" and the detail to daemon instance 3; the handler then
        // refuses with the changed-state message and the detail keeps paystate "3".
        DynamicObject bill = bills.queryOne(billId);
        bill.getDynamicObjectCollection("entryentity").get(0).set("paystate", "-1");
        bills.saveOne(bill);
        DynamicObject locked = details.queryOne(detailId);
        locked.set("svcdaemoninst", ref("svc_inst", 3L));
        details.saveOne(locked);
        result = (Map<String, Object>) new CancelRenoteResultHandler().handPayResult(renote(entryId));
        assertEquals("发放明细状态已变化，不能取消重新通知。", result.get("errorInfo"));
        assertEquals("3", details.queryOne(detailId).getString("paystate"));

        // With the daemon instance cleared, the handler returns code "0" with an empty message and
        // sets both the detail and the entry to paystate "1".
        locked.set("svcdaemoninst", null);
        details.saveOne(locked);
        result = (Map<String, Object>) new CancelRenoteResultHandler().handPayResult(renote(entryId));
        assertEquals(Arrays.asList("0", ""), Arrays.asList(result.get("code"), result.get("errorInfo")));
        assertEquals("1", details.queryOne(detailId).getString("paystate"));
        assertEquals("1", bills.queryOne(billId).getDynamicObjectCollection("entryentity").get(0).getString("paystate"));
    }
}

/*
 * Tests HSASCalListService on a TestStore-backed store: auditing and un-auditing persons, sorting
 * persons by their pay-detail states, and deciding whether details are deleted or abandoned. Each
 * test saves one task, then persons with chosen calc, on-hold and pay statuses, and pay details
 * that point at a person through both calpersonid and caltableid. rows() reloads those persons
 * with the dotted field list that doAudit and doUnAudit read. Outcomes are then checked by peeking
 * stored rows, counting entity rows or querying the approval table with SQL.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxStateEnum;

/** Audit and un-audit of calculation persons, pay-detail sorting, show-detail queries. */
class HSASCalListServiceTest {

    private final HSASCalListService service = new HSASCalListService();
    private DynamicObject task;

    @BeforeEach
    void setUp() {
        TestStore.reset();
        // Scene and period ids are read back through the caltask paths that rows() selects.
        task = StoreRows.save("hsas_calpayrolltask", "tasktype", "1", "payrollscene", 1L, "period", 2L);
    }

    /**
     * Every person starts with taxstatus "0", so each tax status asserted later comes from the
     * service.
     */
    private DynamicObject person(String calStatus, String onHold, String payStatus) {
        return StoreRows.save("hsas_calperson", "caltask", StoreRows.ref(task), "salaryfile", EntityStore.nextId(),
                "calstatus", calStatus, "onholdstatus", onHold, "paystatus", payStatus, "taxstatus", "0");
    }

    /**
     * bankOffer "3" and a non-zero acctModifyBill put a detail into the categories tested below;
     * abandoned may be null.
     */
    private static DynamicObject detail(DynamicObject person, String bankOffer, long acctModifyBill, Boolean abandoned) {
        return StoreRows.save("hsas_paydetail", "calpersonid", person.getLong("id"), "caltableid", person.getLong("id"),
                "bankofferstatus", bankOffer, "acctmodifybill", acctModifyBill, "onholdstatus", " ",
                "abandonedstatus", abandoned);
    }

    /**
     * Selects exactly the fields the service reads, using dotted paths into the task; the id
     * filter takes an array of person ids.
     */
    private static DynamicObject[] rows(DynamicObject... persons) {
        return new SWCDataServiceHelper("hsas_calperson").query(
                "id,calstatus,onholdstatus,paystatus,taxstatus,salaryfile.id,caltask.id,caltask.payrollscene.id,"
                        + "caltask.period.id,caltask.tasktype,caltask.startdate",
                new QFilter[] {new QFilter("id", "in", Arrays.stream(persons).map(p -> p.getLong("id")).toArray())});
    }

    /**
     * Returns null once a row is gone, which the deletion assertions depend on.
     */
    private static DynamicObject load(String entity, DynamicObject stored) {
        return EntityStore.peek(entity, stored.getLong("id"));
    }

    @Test
    void auditSetsAuditStateAndConfirmsTaxWhenEnabled() {
        // Both persons go from "5" to "7", and with the TRUE flag their tax status becomes
        // CONFIRM.
        DynamicObject a = person("5", " ", "5");
        DynamicObject b = person("5", " ", "5");
        service.doAudit(rows(a, b), Boolean.TRUE);
        for (DynamicObject p : new DynamicObject[] {a, b}) {
            assertEquals("7", load("hsas_calperson", p).getString("calstatus"));
            assertEquals(TaxStateEnum.CONFIRM.getCode(), load("hsas_calperson", p).getString("taxstatus"));
        }
    }

    @Test
    void unAuditAbandonsOrDeletesPayDetailsResetsApprovalAndAllocation() throws Exception {
        // Empties the approval table so the single row inserted below is the one read at the end.
        DB.update("swc", "delete from t_hsas_approvebillent", new Object[0]);
        DynamicObject audited = person("7", " ", "0");
        DynamicObject rejected = person("9", " ", "0");
        // The detail with bank offer "3" is expected to be abandoned, while the rejected person's
        // plain detail with a null abandoned flag is deleted.
        DynamicObject invalided = detail(audited, "3", 0L, Boolean.FALSE);
        DynamicObject plain = detail(rejected, "0", 0L, null);
        DB.update("swc", "insert into t_hsas_approvebillent (fcaltableid, fauditstatus) values (?, '0')",
                new Object[] {rejected.getLong("id")});
        StoreRows.save("pcs_allotdetail", "caltableid", rejected.getLong("id"), "caltask", StoreRows.ref(task));
        StoreRows.save("pcs_allottask", "caltask", StoreRows.ref(task));
        // With enablecost "true", un-audit is expected to delete allocation details and tasks and
        // set allotstatus to "A".
        StoreRows.save("hsas_appparam", "key", "enablecost", "value", "true");

        service.doUnAudit(rows(audited, rejected), new String[] {String.valueOf(rejected.getLong("id"))}, Boolean.FALSE);

        assertEquals("5", load("hsas_calperson", audited).getString("calstatus"));
        assertEquals("5", load("hsas_calperson", rejected).getString("calstatus"));
        assertEquals("5", load("hsas_calperson", audited).getString("paystatus"));
        DynamicObject abandoned = load("hsas_paydetail", invalided);
        assertTrue(abandoned.getBoolean("abandonedstatus"));
        assertEquals(PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getDesc(), abandoned.getString("abandonedres"));
        assertNull(load("hsas_paydetail", plain));
        assertEquals(0, new SWCDataServiceHelper("pcs_allotdetail").count(new QFilter[0]));
        assertEquals(0, new SWCDataServiceHelper("pcs_allottask").count(new QFilter[0]));
        assertEquals("A", load("hsas_calperson", rejected).getString("allotstatus"));
        try (DataSet set = DB.queryDataSet("t", "swc", "select fauditstatus from t_hsas_approvebillent")) {
            // The approval row inserted with status "0" reads "1" after un-audit.
            assertEquals("1", set.next().getString("fauditstatus"));
        }
    }

    @Test
    void personKeepsSmallestCodeAndTaxResetsEveryRow() {
        // One detail has acctmodifybill 55 and the other 0, yet both get the account-modify
        // reason, and the TRUE flag resets the tax status to PULLED.
        DynamicObject p = person("8", " ", "0");
        DynamicObject modified = detail(p, "0", 55L, Boolean.FALSE);
        DynamicObject other = detail(p, "0", 0L, Boolean.FALSE);
        service.doUnAudit(rows(p), null, Boolean.TRUE);
        assertEquals("5", load("hsas_calperson", p).getString("calstatus"));
        assertEquals(TaxStateEnum.PULLED.getCode(), load("hsas_calperson", p).getString("taxstatus"));
        String reason = PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getDesc();
        assertEquals(reason, load("hsas_paydetail", modified).getString("abandonedres"));
        assertEquals(reason, load("hsas_paydetail", other).getString("abandonedres"));
    }

    @Test
    void sortsPersonsAndAppliesDeletionOrAbandonment() {
        DynamicObject modify = person("7", " ", "0");
        DynamicObject invalid = person("7", " ", "0");
        DynamicObject exported = person("7", "1", "0");
        DynamicObject plain = person("7", " ", "0");
        detail(modify, "0", 9L, Boolean.FALSE);
        detail(invalid, "3", 0L, null);
        detail(exported, "2", 0L, Boolean.FALSE);
        // This person has one detail with bank offer "3", yet is expected only in the exported
        // set, not the invalided one.
        detail(exported, "3", 0L, Boolean.FALSE);
        DynamicObject plainDetail = detail(plain, "0", 0L, Boolean.FALSE);
        java.util.List<Long> ids = Arrays.asList(modify.getLong("id"), invalid.getLong("id"),
                exported.getLong("id"), plain.getLong("id"));

        assertEquals(Collections.singleton(modify.getLong("id")), service.acctModifyIds(ids));
        java.util.Set<Long> invalided = service.bankOfferInvalidedIds(ids);
        assertEquals(Collections.singleton(invalid.getLong("id")), invalided);
        assertEquals(Collections.singleton(exported.getLong("id")), service.getBankOfferExportedIds(ids));
        assertEquals(Collections.singletonList(exported.getLong("id")), service.queryReleaseStatusByIds(ids));

        // Deletes the plain person's detail and abandons the invalided person's with the offer-end
        // reason; the call returns true.
        assertTrue(service.deletePayDetail(Collections.singletonList(plain.getLong("id")), null, invalided,
                new HashSet<>(Collections.singletonList(modify.getLong("id")))));
        assertNull(load("hsas_paydetail", plainDetail));
        DynamicObject invalidDetail = new SWCDataServiceHelper("hsas_paydetail").queryOne("abandonedres",
                new QFilter[] {new QFilter("calpersonid", "=", invalid.getLong("id"))});
        assertEquals(PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getDesc(), invalidDetail.getString("abandonedres"));
        // With null or empty arguments throughout, the call still returns true.
        assertTrue(service.deletePayDetail(null, Collections.emptyList(), null, null));
    }

    @Test
    void showDetailQueriesReadPersonsAndPayStates() {
        DynamicObject paid = person("7", " ", "2");
        DynamicObject fresh = person("5", " ", "5");
        DynamicObject[] found = service.queryCalTableForShowDetail(
                new QFilter[] {new QFilter("id", "=", paid.getLong("id"))});
        assertEquals(1, found.length);
        assertEquals("2", found[0].getString("paystatus"));
        // The paid person's pay status "2" makes the pair count as existing; the person with "5"
        // alone does not.
        assertTrue(service.isExsitCalTableForShowDetail(Arrays.asList(paid.getLong("id"), fresh.getLong("id"))));
        assertFalse(service.isExsitCalTableForShowDetail(Collections.singletonList(fresh.getLong("id"))));
    }
}

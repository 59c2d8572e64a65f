/*
 * CalDetailHelper is tested on two paths: un-approving the payslips of a list of calculation
 * persons, and counting failed details per fail type for one record. Un-approve returns the
 * changed payslip objects while the stored rows stay as they were. It also sorts person ids into
 * two lists that the caller supplies.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;

class CalDetailHelperTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
    }

    /**
     * Builds a stored payslip that is not yet abandoned, from the four status codes under test.
     */
    private static DynamicObject slip(long person, String hold, String agency, String bank, String payState) {
        return save("hsas_paydetail", "calpersonid", person, "onholdstatus", hold, "agencypaystate", agency,
                "bankofferstatus", bank, "paystate", payState, "abandonedstatus", false);
    }

    /**
     * Reads the stored copy, so the test can show that un-approve changes the returned objects and
     * not the store.
     */
    private static DynamicObject stored(DynamicObject object) {
        return EntityStore.peek("hsas_paydetail", object.getPkValue());
    }

    /** On un-approve, payslips are abandoned by the smallest reason, or put back to saved; persons sorted out. */
    @Test
    void unApproveHandlesPayslips() {
        long p1 = 101L;
        long p2 = 102L;
        long p3 = 103L;
        long p4 = 104L;
        long p5 = 105L;
        // p1 (hold "1", agency "1") is abandoned for pay relief, with on-hold status "5". p2 (hold
        // "1", agency "0") is kept, and its pay state goes to "1". p3, tied to a bill in status
        // "B", is abandoned for account modify. p4 is abandoned with no reason, and p5, with pay
        // state "3", is abandoned for pay failure.
        DynamicObject relief = slip(p1, "1", "1", "2", "2");
        DynamicObject released = slip(p2, "1", "0", "2", "2");
        DynamicObject modified = slip(p3, " ", "2", "2", "2");
        DynamicObject bill = save("hsas_acctmodifybill", "billstatus", "B");
        modified.set("acctmodifybill", ref("hsas_acctmodifybill", bill.getLong("id")));
        EntityStore.save(modified);
        DynamicObject untagged = slip(p4, " ", "2", "2", "2");
        DynamicObject failed = slip(p5, " ", "2", "2", "3");
        // This already abandoned payslip of p1 is left out, which keeps the changed list at five.
        save("hsas_paydetail", "calpersonid", p1, "abandonedstatus", true, "paystate", "2");

        // Only p1 has on-hold "1" with agency "1"; p2's agency "0" does not count, and an empty
        // list gives false.
        assertTrue(CalDetailHelper.hasOnHoldReleaseAgencyBill(Arrays.asList(p2, p1)));
        assertFalse(CalDetailHelper.hasOnHoldReleaseAgencyBill(Collections.singletonList(p2)));
        assertFalse(CalDetailHelper.hasOnHoldReleaseAgencyBill(new ArrayList<>()));

        List<Long> updateStatus = new ArrayList<>();
        List<Long> updateCalStatus = new ArrayList<>();
        List<DynamicObject> changed = CalDetailHelper.unApproveHandlePayDetail(Arrays.asList(p1, p2, p3, p4, p5),
                updateStatus, updateCalStatus);
        assertEquals(5, changed.size());
        // Persons abandoned with a reason go to the first list, in input order, and p2 goes to the
        // second. p4, abandoned without a reason, is in neither list.
        assertEquals(Arrays.asList(p1, p3, p5), updateStatus);
        assertEquals(Collections.singletonList(p2), updateCalStatus);

        Map<Long, DynamicObject> byPerson = new HashMap<>();
        for (DynamicObject slip : changed) {
            byPerson.put(slip.getLong("calpersonid"), slip);
        }
        assertTrue(byPerson.get(p1).getBoolean("abandonedstatus"));
        assertEquals(PayDetailAbandonReasonEnum.PAY_RELIEF_DISAPPROVE.getDesc(), byPerson.get(p1).getString("abandonedres"));
        assertEquals("5", byPerson.get(p1).getString("onholdstatus"));
        assertFalse(byPerson.get(p2).getBoolean("abandonedstatus"));
        assertEquals("1", byPerson.get(p2).getString("paystate"));
        assertEquals(PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_DISAPPROVE.getDesc(), byPerson.get(p3).getString("abandonedres"));
        assertTrue(byPerson.get(p4).getBoolean("abandonedstatus"));
        assertNull(byPerson.get(p4).getString("abandonedres"));
        assertEquals(PayDetailAbandonReasonEnum.PAYFAIL_DISAPPROVE.getDesc(), byPerson.get(p5).getString("abandonedres"));
        assertFalse(stored(relief).getBoolean("abandonedstatus"));
        assertEquals("2", stored(released).getString("paystate"));
        assertFalse(stored(untagged).getBoolean("abandonedstatus") || stored(failed).getBoolean("abandonedstatus"));
    }

    /** Failed calculation details counted per fail type for one record. */
    @Test
    void failCountsPerType() {
        // Two failed type-"1" rows and one failed type-"3" row are counted. The status "1" row and
        // the row of the next record are not, and a record with no rows gives an empty map.
        long record = EntityStore.nextId();
        String sql = "insert into t_hsas_caldetail (fid, frecordid, fcalstatus, ffailtype) values (?, ?, ?, ?)";
        DB.execute("swc", sql, EntityStore.nextId(), record, "2", "1");
        DB.execute("swc", sql, EntityStore.nextId(), record, "2", "1");
        DB.execute("swc", sql, EntityStore.nextId(), record, "2", "3");
        DB.execute("swc", sql, EntityStore.nextId(), record, "1", "3");
        DB.execute("swc", sql, EntityStore.nextId(), record + 1, "2", "1");
        Map<String, Integer> counts = new CalDetailHelper().queryCalDetail(record);
        Map<String, Integer> expected = new HashMap<>();
        expected.put("1", 2);
        expected.put("3", 1);
        assertEquals(expected, counts);
        assertTrue(new CalDetailHelper().queryCalDetail(record + 2).isEmpty());
    }
}

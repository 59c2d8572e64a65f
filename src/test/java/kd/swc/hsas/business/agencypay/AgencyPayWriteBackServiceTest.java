/*
 * Checks the write-backs of AgencyPayWriteBackService: deriving each cal person's pay status from
 * its pay details, setting a detail's pay state on submit and unsubmit, and recounting a bill's
 * totalcount without details on hold status "5". It also checks the panel recount of
 * AgencyPayInfoService, which works by cal table id. The current user 42 is expected as the
 * modifier of updated persons.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class AgencyPayWriteBackServiceTest {

    private final SWCDataServiceHelper details = new SWCDataServiceHelper("hsas_paydetail");
    private final SWCDataServiceHelper persons = new SWCDataServiceHelper("hsas_calperson");
    private final SWCDataServiceHelper bills = new SWCDataServiceHelper("hsas_agencypaybill");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext.get().setCurrUserId(42L);
    }

    /**
     * Every person starts with paystatus "5"; a person with no details is expected to keep it.
     */
    private long person() {
        DynamicObject person = persons.generateEmptyDynamicObject();
        person.set("paystatus", "5");
        return (Long) persons.saveOne(person);
    }

    /**
     * The arguments fill a detail's pay state, agency pay state, bank offer status and hold
     * status, in that order.
     */
    private long detail(long personId, String payState, String agencyState, String bankOffer, String onhold) {
        DynamicObject d = details.generateEmptyDynamicObject();
        d.set("calpersonid", personId);
        d.set("abandonedstatus", Boolean.FALSE);
        d.set("paystate", payState);
        d.set("agencypaystate", agencyState);
        d.set("bankofferstatus", bankOffer);
        d.set("onholdstatus", onhold);
        return (Long) details.saveOne(d);
    }

    private String payStatus(long personId) {
        return persons.queryOne(personId).getString("paystatus");
    }

    @Test
    void calPersonPayStateFromDetails() {
        // Each person has details chosen for one expected status: agency state 0 gives "0", agency
        // state 1 with bank offer 0 gives "4", every detail paid ("2") gives "2", paid plus unpaid
        // gives "1", and failed ("3") plus unpaid gives "3".
        long unprepared = person();
        detail(unprepared, "0", "0", "0", "1");
        detail(unprepared, "0", "0", "3", "1");
        long prepared = person();
        detail(prepared, "0", "1", "0", "1");
        long paid = person();
        detail(paid, "2", "1", "2", "1");
        long paying = person();
        detail(paying, "2", "1", "2", "1");
        detail(paying, "0", "1", "2", "1");
        long failed = person();
        detail(failed, "3", "1", "2", "1");
        detail(failed, "0", "1", "2", "1");
        long none = person();

        new AgencyPayWriteBackService().updateCaltablePayState(
                new HashSet<>(Arrays.asList(unprepared, prepared, paid, paying, failed, none)));
        assertEquals("0", payStatus(unprepared));
        assertEquals("4", payStatus(prepared));
        assertEquals("2", payStatus(paid));
        assertEquals("1", payStatus(paying));
        assertEquals("3", payStatus(failed));
        assertEquals("5", payStatus(none));
        // The modifier is written even for the person without details.
        assertEquals(42L, persons.queryOne(none).getLong("modifier"));
    }

    @Test
    void submitAndUnsubmitSetDetailPayState() {
        // Submit sets the detail's paystate to "1" and unsubmit sets it back to "0".
        long d = detail(person(), "0", "1", "2", "1");
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.submitCasWriteBackDetail(Collections.singleton(d));
        assertEquals("1", details.queryOne(d).getString("paystate"));
        service.unSubmitCasWriteBackDetail(Collections.singleton(d));
        assertEquals("0", details.queryOne(d).getString("paystate"));
    }

    /**
     * Creates a bill whose totalcount starts at the number of details and which has one entry per
     * detail, then points each detail back to the bill and gives it the cal table id as a string.
     */
    private long billOf(List<Long> detailIds, String calTable) {
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("totalcount", detailIds.size());
        for (Long detailId : detailIds) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("paydetail", details.queryOne(detailId));
        }
        long billId = (Long) bills.saveOne(bill);
        for (Long detailId : detailIds) {
            DynamicObject d = details.queryOne(detailId);
            d.set("agencypaybill", bills.queryOne(billId));
            d.set("caltableid", calTable);
            details.saveOne(d);
        }
        return billId;
    }

    @Test
    void totalCountLeavesOutAbandonedDetails() {
        long p = person();
        long kept = detail(p, "0", "1", "0", "1");
        long abandoned = detail(p, "0", "1", "0", "5");
        long other = detail(p, "0", "1", "0", "5");
        long billId = billOf(Arrays.asList(kept, abandoned, other), "t1");

        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.updateDetailWriteBackAgencyPayBillTotalCount(Collections.singletonList(details.queryOne(kept)));
        assertEquals(3, bills.queryOne(billId).getInt("totalcount"));
        service.updateDetailWriteBackAgencyPayBillTotalCount(Arrays.asList(details.queryOne(abandoned)));
        assertEquals(1, bills.queryOne(billId).getInt("totalcount"));
        service.updateDetailWriteBackAgencyPayBillTotalCount(null);
    }

    @Test
    void panelRecountByCalTable() {
        long p = person();
        long kept = detail(p, "0", "1", "0", "1");
        long abandoned = detail(p, "0", "1", "0", "5");
        // The details are tagged with cal table "t9", so a recount for table 9 leaves totalcount
        // at 2 until the kept detail is moved to table 9; after that the recount gives 1.
        long billId = billOf(Arrays.asList(kept, abandoned), "t9");
        new AgencyPayInfoService().adjustAgencyPayInfoPanel(Arrays.asList(9L));
        assertEquals(2, bills.queryOne(billId).getInt("totalcount"));
        DynamicObject d = details.queryOne(kept);
        d.set("caltableid", 9L);
        details.saveOne(d);
        new AgencyPayInfoService().adjustAgencyPayInfoPanel(Arrays.asList(9L));
        assertEquals(1, bills.queryOne(billId).getInt("totalcount"));
    }
}

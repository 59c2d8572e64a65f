/*
 * Covers the status side of the hold lifecycle in OnHoldBillHelper, both bills taking effect and
 * bills being released, against the in-memory store. setUp clears the store, makes user 9 current
 * and builds a fresh OnHoldBillHelperTest.Scene. The factory methods save tasks with optional
 * start and end dates, calculation persons, payslips (hsas_paydetail) and allocation details
 * (pcs_allotdetail), each with a chosen onholdstatus. The status() method rereads a row from the
 * store, so each assertion sees what the helper wrote rather than the object the test holds.
 * Within a test the helper calls run in sequence, and later steps feed on the map returned by
 * updateCalTableBySalaryFile.
 */
package kd.swc.hsas.business.onhold.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

class OnHoldBillStatusTest {

    private OnHoldBillHelperTest.Scene scene;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // User 9 is expected later as the modifier written on bills and allocation details.
        user(9L);
        scene = new OnHoldBillHelperTest.Scene();
    }

    /**
     * A null date leaves that field empty, which gives a task with no end date.
     */
    private static DynamicObject task(String start, String end) {
        return save("hsas_calpayrolltask", "STARTDATE", start == null ? null : date(start),
                "ENDDATE", end == null ? null : date(end));
    }

    private static DynamicObject person(DynamicObject file, DynamicObject task, String status) {
        return save("hsas_calperson", "salaryfile", ref("hsas_salaryfile", file.getLong("id")),
                "caltask", ref("hsas_calpayrolltask", task.getLong("id")), "onholdstatus", status);
    }

    private static DynamicObject slip(DynamicObject person, String status) {
        return save("hsas_paydetail", "calpersonid", person.getLong("id"), "onholdstatus", status);
    }

    private static DynamicObject allot(DynamicObject person, DynamicObject file, String status) {
        return save("pcs_allotdetail", "caltableid", person.getLong("id"),
                "salaryfile", ref("hsas_salaryfile", file.getLong("id")), "onholdstatus", status);
    }

    /**
     * Reading through peek returns the stored copy, because the helper's updates are not applied
     * to the objects the test still holds.
     */
    private static String status(String entity, DynamicObject object) {
        return EntityStore.peek(entity, object.getPkValue()).getString("onholdstatus");
    }

    /** A bill taking effect records the on-hold file and holds persons, payslips and allocation details. */
    @Test
    void holdTakesEffect() {
        Date now = new Date();
        // Both bills pass their references in different forms. The first passes the file as an
        // object and the cause as a plain id. The second passes the file as an id and the cause as
        // an object with id 5. The first also has a release date of yesterday.
        DynamicObject due = row("hsas_onholdbill", "remark", "r", "startdate", date("2024-05-10"),
                "salaryfile", scene.file, "cause", 4L, "releasedate", DateUtils.addDays(now, -1), "isallowcal", true);
        DynamicObject open = row("hsas_onholdbill", "startdate", date("2024-05-10"),
                "salaryfile", scene.file.getLong("id"), "cause", row("hsas_onholdcause", "id", 5L));
        // One hold file is expected per bill. The bill whose release date has passed gets status
        // 3, and the open bill gets status 2.
        OnHoldBillHelper.insertOnHoldFile(now, 9L, new DynamicObject[] {due, open});
        List<DynamicObject> files = EntityStore.select("hsas_onholdfile", null);
        assertEquals(3, files.get(0).getInt("status"));
        assertEquals(scene.file.getLong("id"), files.get(0).getLong("salaryfile"));
        assertEquals("r", files.get(0).getString("description"));
        assertEquals(2, files.get(1).getInt("status"));
        assertEquals(5L, files.get(1).getLong("cause"));

        DynamicObject may = task("2024-05-01", "2024-05-31");
        DynamicObject april = task("2024-04-01", "2024-04-30");
        DynamicObject noEnd = task("2024-06-01", null);
        // The April task ends on 2024-04-30, before the start date of 2024-05-10. The May task
        // covers that date. The third person has no entry in the start map.
        DynamicObject late = person(scene.file, april, " ");
        DynamicObject inside = person(scene.file, may, " ");
        DynamicObject unmapped = person(scene.file, noEnd, " ");
        Map<Long, Date> starts = new HashMap<>();
        starts.put(late.getLong("id"), date("2024-05-10"));
        starts.put(inside.getLong("id"), date("2024-05-10"));
        // The April person keeps " " because its task ended before the hold start. The May person
        // becomes "2", and so does the person with no start date, since nothing limits it.
        OnHoldBillHelper.updateCalTable(new HashSet<>(Arrays.asList(late.getLong("id"), inside.getLong("id"),
                unmapped.getLong("id"))), starts);
        assertEquals(" ", status("hsas_calperson", late));
        assertEquals("2", status("hsas_calperson", inside));
        assertEquals("2", status("hsas_calperson", unmapped));
        assertEquals(3, EntityStore.select("hsas_calpersononholdrcd", null).size());

        DynamicObject other = save("hsas_salaryfile", "number", "SF2");
        DynamicObject shielded = task("2024-05-01", "2024-05-31");
        // A bill tied to this task on the same file covers the person below, whose status "1" must
        // survive the file-wide update.
        save("hsas_onholdbill", "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")),
                "caltask", ref("hsas_calpayrolltask", shielded.getLong("id")));
        DynamicObject kept = person(scene.file, shielded, "1");
        DynamicObject otherPerson = person(other, may, " ");
        Map<Long, Date> fileStarts = Collections.singletonMap(scene.file.getLong("id"), date("2024-05-10"));
        // The returned map covers only persons of files that have a start date, mapping each to
        // its new status. The person on SF2 is still set to "2" but is missing from the map, as is
        // the person with no start date.
        Map<Long, String> byFile = OnHoldBillHelper.updateCalTableBySalaryFile(
                new HashSet<>(Arrays.asList(scene.file.getLong("id"), other.getLong("id"))), fileStarts);
        assertEquals(" ", byFile.get(late.getLong("id")));
        assertEquals("2", byFile.get(inside.getLong("id")));
        assertFalse(byFile.containsKey(unmapped.getLong("id")) || byFile.containsKey(otherPerson.getLong("id")));
        assertEquals("1", status("hsas_calperson", kept));
        assertEquals("2", status("hsas_calperson", otherPerson));

        DynamicObject slipLate = slip(late, "1");
        DynamicObject slipInside = slip(inside, "1");
        // This third slip starts in status "5" and must keep it through both slip updates below.
        DynamicObject slipGone = slip(inside, "5");
        // Slips follow the status in the map: the April person's slip becomes " " and the May
        // person's slip becomes "2".
        OnHoldBillHelper.updatePayDetailByCalPerson(now, 9L, byFile);
        assertEquals(" ", status("hsas_paydetail", slipLate));
        assertEquals("2", status("hsas_paydetail", slipInside));
        // Updating by person id holds all of that person's slips, including one that was just set
        // to " ".
        OnHoldBillHelper.updatePayDetail(now, 9L, Collections.singleton(late.getLong("id")));
        assertEquals("2", status("hsas_paydetail", slipLate));
        assertEquals("5", status("hsas_paydetail", slipGone));

        DynamicObject allotLate = allot(late, scene.file, "1");
        DynamicObject allotOther = allot(otherPerson, other, "1");
        // Allocation details follow the map in the same way as slips. SF2's detail is reached only
        // through the update by salary file.
        OnHoldBillHelper.updateAllotDetailByCalPerson(now, 9L, byFile);
        assertEquals(" ", status("pcs_allotdetail", allotLate));
        OnHoldBillHelper.updateAllotDetailBySalaryFile(now, 9L, Collections.singleton(other.getLong("id")));
        assertEquals("2", status("pcs_allotdetail", allotOther));
        OnHoldBillHelper.updateAllotDetail(now, 9L, Collections.singleton(late.getLong("id")));
        assertEquals("2", status("pcs_allotdetail", allotLate));
        assertEquals(9L, EntityStore.peek("pcs_allotdetail", allotLate.getPkValue()).getLong("modifier"));
    }

    /** Releasing person and salary-file bills: release amount, bill and file status, persons and details. */
    @Test
    void releaseWithoutDate() {
        // The Scene's person has a result table, so releasing its bill can fill in a release
        // amount. The SF2 person has none.
        DynamicObject p1 = scene.calPerson;
        DynamicObject personBill = save("hsas_onholdbill", "caltableid", p1.getLong("id"),
                "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")),
                "caltask", ref("hsas_calpayrolltask", scene.task.getLong("id")), "status", "2");
        DynamicObject file2 = save("hsas_salaryfile", "number", "SF2");
        DynamicObject q1 = person(file2, scene.task, "2");
        // A file-level bill, with caltableid 0 and caltask 0, and a matching hold file in status 2
        // both stand for holding all of SF2.
        DynamicObject fileBill = save("hsas_onholdbill", "caltableid", 0L, "salaryfile", ref("hsas_salaryfile", file2.getLong("id")),
                "caltask", 0L, "startdate", date("2024-05-10"), "status", "2");
        DynamicObject onHoldFile = save("hsas_onholdfile", "salaryfile", ref("hsas_salaryfile", file2.getLong("id")),
                "startdate", date("2024-05-10"), "createtime", new Date(), "status", 2);
        DynamicObject slipP = slip(p1, "2");
        DynamicObject slipQ = slip(q1, "2");
        DynamicObject allotQ = allot(q1, file2, "2");

        // Code 1 releases both bills. The person bill takes the net amount 8888.456 and its
        // currency, while the file-level bill gets no amount. The hold file becomes 1, and both
        // persons, their slips and SF2's allocation detail become "1". One change record is
        // written per person, two in all.
        OnHoldBillHelper.updateOnHoldStatus(OnHoldBillHelper.queryOnHoldByDataEntities(
                new DynamicObject[] {personBill, fileBill}), 1);
        DynamicObject billAfter = EntityStore.peek("hsas_onholdbill", personBill.getPkValue());
        assertEquals(1, billAfter.getInt("status"));
        assertEquals("8888.456", billAfter.getString("releasecalamount"));
        assertEquals(scene.currency.getString("id"), billAfter.getString("calcurrency"));
        assertEquals(9L, billAfter.getLong("modifier"));
        assertNull(EntityStore.peek("hsas_onholdbill", fileBill.getPkValue()).get("releasecalamount"));
        assertEquals(1, EntityStore.peek("hsas_onholdfile", onHoldFile.getPkValue()).getInt("status"));
        assertEquals("1", status("hsas_calperson", p1));
        assertEquals("1", status("hsas_calperson", q1));
        assertEquals("1", status("hsas_paydetail", slipP));
        assertEquals("1", status("hsas_paydetail", slipQ));
        assertEquals("1", status("pcs_allotdetail", allotQ));
        assertEquals(2, EntityStore.select("hsas_calpersononholdrcd", null).size());

        // The abandon code turns the person's slip to status "5", sets the abandoned flag and
        // stores the reason description.
        OnHoldBillHelper.updateOnHoldStatus(OnHoldBillHelper.queryOnHoldByDataEntities(
                new DynamicObject[] {personBill}), OnHoldStatusEnum.ABANDON.getCode());
        DynamicObject abandoned = EntityStore.peek("hsas_paydetail", slipP.getPkValue());
        assertEquals("5", abandoned.getString("onholdstatus"));
        assertTrue(abandoned.getBoolean("abandonedstatus"));
        assertEquals(PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc(), abandoned.getString("abandonedres"));
    }

    /** Release with an actual date: tasks starting on or after it are cleared instead of released. */
    @Test
    void releaseWithActualDate() {
        // Tasks are compared with 2024-05-20. The May task starts before it and is released to
        // "1". The June task starts after it and is cleared to " ".
        Date release = date("2024-05-20");
        DynamicObject june = task("2024-06-01", "2024-06-30");
        DynamicObject p1 = scene.calPerson;
        DynamicObject p2 = person(scene.file, june, "2");
        DynamicObject b1 = save("hsas_onholdbill", "caltableid", p1.getLong("id"), "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")),
                "caltask", ref("hsas_calpayrolltask", scene.task.getLong("id")), "status", "2");
        DynamicObject b2 = save("hsas_onholdbill", "caltableid", p2.getLong("id"), "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")),
                "caltask", ref("hsas_calpayrolltask", june.getLong("id")), "status", "2");
        DynamicObject file2 = save("hsas_salaryfile", "number", "SF2");
        DynamicObject q1 = person(file2, scene.task, "2");
        DynamicObject q2 = person(file2, june, "2");
        DynamicObject fileBill = save("hsas_onholdbill", "caltableid", 0L, "salaryfile", ref("hsas_salaryfile", file2.getLong("id")),
                "caltask", 0L, "startdate", date("2024-05-10"), "status", "2");
        DynamicObject onHoldFile = save("hsas_onholdfile", "salaryfile", ref("hsas_salaryfile", file2.getLong("id")),
                "startdate", date("2024-05-10"), "createtime", new Date(), "status", 2);
        DynamicObject slipP1 = slip(p1, "2");
        DynamicObject allotP1 = allot(p1, scene.file, "2");
        DynamicObject slipP2 = slip(p2, "2");
        DynamicObject allotP2 = allot(p2, scene.file, "2");

        // The three bills are released together with an actual date. That date is written onto the
        // bill and onto SF2's hold file.
        OnHoldBillHelper.updateOnHoldReleaseStatus(OnHoldBillHelper.queryOnHoldByDataByIdSet(new HashSet<>(Arrays.asList(
                b1.getLong("id"), b2.getLong("id"), fileBill.getLong("id")))), 1, release);
        assertEquals(release, EntityStore.peek("hsas_onholdbill", b1.getPkValue()).getDate("actualreleasedate"));
        assertEquals(release, EntityStore.peek("hsas_onholdfile", onHoldFile.getPkValue()).getDate("actualreleasedate"));
        assertEquals("1", status("hsas_calperson", p1));
        assertEquals(" ", status("hsas_calperson", p2));
        assertEquals("1", status("hsas_calperson", q1));
        assertEquals(" ", status("hsas_calperson", q2));
        assertEquals("1", status("hsas_paydetail", slipP1));
        assertEquals("1", status("pcs_allotdetail", allotP1));
        // The June person's slip and allocation detail are cleared along with the person.
        assertEquals(" ", status("hsas_paydetail", slipP2));
        assertEquals(" ", status("pcs_allotdetail", allotP2));
    }
}

/*
 * Exercises the static helpers of AgencyPayHelper against the in-memory store: the filter that
 * picks eligible pay details, bill naming and number formatting, JSON round trips, lookups by id,
 * payroll-group permission checks and opening a filtered bill list. Every test starts from a
 * cleared store with user 7 as the current user, the same user the permission grants name.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class AgencyPayHelperTest {

    /**
     * Builds, saves and queries pay details for the tests.
     */
    private final SWCDataServiceHelper details = new SWCDataServiceHelper("hsas_paydetail");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * Makes an empty object of the entity with only its primary key and, optionally, one field
     * set; used wherever a field holds a reference.
     */
    private DynamicObject ref(String entity, long id, String field, Object value) {
        DynamicObject ref = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        ref.setPkValue(id);
        if (field != null) {
            ref.set(field, value);
        }
        return ref;
    }

    /**
     * Saves a pay detail with fixed pay, agency and abandoned states, org 5 and a pay subject
     * whose cashintergration is "1"; only the hold status, the must-have-card flag, the bank card
     * id and the payroll group vary. Returns the new id.
     */
    private long detail(String onhold, boolean mustCard, long card, long group) {
        DynamicObject d = details.generateEmptyDynamicObject();
        d.set("paystate", "0");
        d.set("agencypaystate", "0");
        d.set("paysubjecthis", ref("hsas_paysubject", 1L, "cashintergration", "1"));
        d.set("onholdstatus", onhold);
        d.set("abandonedstatus", Boolean.FALSE);
        d.set("acctmodifybill", 0L);
        d.set("ismustbankcard", mustCard);
        d.set("perbankcard", ref("hrpi_perbankcard", card, null, null));
        d.set("org", 5L);
        d.set("payrollgroup", group);
        return (Long) details.saveOne(d);
    }

    @Test
    void eligibleDetailFilter() {
        // Five details, of which only two are expected to pass: one needs a card but has card id
        // 0, one has hold status "4", and one is in group 22 while the filter lists only 21.
        long ok = detail("1", true, 3L, 21L);
        long noCardNeeded = detail("1", false, 0L, 21L);
        detail("1", true, 0L, 21L);
        detail("4", false, 0L, 21L);
        detail("1", false, 0L, 22L);
        QFilter filter = AgencyPayHelper.getQFilter(0L, null, Arrays.asList(21L), 5L);
        DynamicObject[] rows = details.query("id", new QFilter[] {filter});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        // The expected ids follow save order.
        assertEquals(Arrays.asList(ok, noCardNeeded), ids);
    }

    @Test
    void namingFormattingAndJson() {
        // Expected names: "X-A-B-C" with "Org" gives OrgAB, "ABC" gives OrgABC, an empty number
        // gives an empty name, and 120 characters are cut to 100.
        assertEquals("OrgAB", AgencyPayHelper.createDefaultBillName("X-A-B-C", "Org").getLocaleValue());
        assertEquals("OrgABC", AgencyPayHelper.createDefaultBillName("ABC", "Org").getLocaleValue());
        assertEquals("", AgencyPayHelper.createDefaultBillName("", "Org").getLocaleValue());
        assertEquals(100, AgencyPayHelper.createDefaultBillName(String.join("", Collections.nCopies(120, "x")), "O")
                .getLocaleValue().length());
        // Thousands are grouped, the sign is kept, an empty string reads "0", and 1.235 at scale 2
        // becomes 1.24.
        assertEquals("1,234,567.8", AgencyPayHelper.formateDecimal("1234567.8"));
        assertEquals("-123.5", AgencyPayHelper.formateDecimal("-123.5"));
        assertEquals("0", AgencyPayHelper.formateDecimal(""));
        assertEquals("1.24", AgencyPayHelper.setAmountScale(new BigDecimal("1.235"), 2).toPlainString());
        // An empty list turns into null rather than a JSON array; a non-empty list survives a
        // round trip unchanged.
        assertNull(AgencyPayHelper.toJsonString(new ArrayList<>()));
        List<Integer> back = AgencyPayHelper.jsonToObject(AgencyPayHelper.toJsonString(Arrays.asList(1, 2)), List.class);
        assertEquals(Arrays.asList(1, 2), back);
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), AgencyPayHelper.stringToLong(new HashSet<>(Arrays.asList("3", "4"))));
    }

    @Test
    void lookUps() {
        long d1 = detail("1", false, 0L, 21L);
        DynamicObject org = new SWCDataServiceHelper("bos_org").generateEmptyDynamicObject();
        org.set("name", "HQ");
        long orgId = (Long) new SWCDataServiceHelper("bos_org").saveOne(org);
        assertEquals("HQ", AgencyPayHelper.queyOrgById(orgId).getString("name"));
        assertEquals(1, AgencyPayHelper.queyOrgByIds(Collections.singleton(orgId)).length);
        // Pay details are looked up by string ids.
        assertEquals(1, AgencyPayHelper.queryPayDetail("id", Collections.singleton(String.valueOf(d1))).length);

        // A bill with audit status C and one entry that refers to d1; the lookup by detail id is
        // expected to map that bill's id to "C", and an unknown id to return an empty map.
        DynamicObject bill = new SWCDataServiceHelper("hsas_agencypaybill").generateEmptyDynamicObject();
        bill.set("auditstatus", "C");
        bill.getDynamicObjectCollection("entryentity").addNew().set("paydetail", ref("hsas_paydetail", d1, null, null));
        long billId = (Long) new SWCDataServiceHelper("hsas_agencypaybill").saveOne(bill);
        Map<Long, String> found = AgencyPayHelper.queryAgencyIdByDetailId(d1);
        assertEquals(Collections.singletonMap(billId, "C"), found);
        assertTrue(AgencyPayHelper.queryAgencyIdByDetailId(-1L).isEmpty());
    }

    @Test
    void groupPermission() {
        SWCDataServiceHelper bills = new SWCDataServiceHelper("hsas_agencypaybill");
        // Three bills: one with groups 1 and 2, one with groups 1 and 4, and one with no groups.
        DynamicObject full = bills.generateEmptyDynamicObject();
        AgencyPayHelper.setPayRollGroups(full, new HashSet<>(Arrays.asList(1L, 2L)));
        long fullId = (Long) bills.saveOne(full);
        DynamicObject partly = bills.generateEmptyDynamicObject();
        AgencyPayHelper.setPayRollGroups(partly, new HashSet<>(Arrays.asList(1L, 4L)));
        long partlyId = (Long) bills.saveOne(partly);
        long emptyId = (Long) bills.saveOne(bills.generateEmptyDynamicObject());

        // With no grants saved yet, the check returns null rather than a map.
        assertNull(AgencyPayHelper.validateGrpPerm("item", Arrays.asList(fullId)));
        // Grants user 7 the item on groups 1, 2 and 3: the first bill is covered, the second is
        // not because group 4 is missing, and the empty bill and the unknown id -1 both map to
        // false.
        for (long group : new long[] {1L, 2L, 3L}) {
            DynamicObject grant = new SWCDataServiceHelper("perm_payrollgrp").generateEmptyDynamicObject();
            grant.set("user", 7L);
            grant.set("permitem", "item");
            grant.set("payrollgrp", group);
            EntityStore.save(grant);
        }
        Map<Long, Boolean> result = AgencyPayHelper.validateGrpPerm("item", Arrays.asList(fullId, partlyId, emptyId, -1L));
        assertTrue(result.get(fullId));
        assertFalse(result.get(partlyId));
        assertFalse(result.get(emptyId));
        assertFalse(result.get(-1L));
        // The overload given a null group set and one id is expected to return true.
        assertTrue(AgencyPayHelper.validateGrpPerm((java.util.Set<Long>) null, new ArrayList<>(Arrays.asList(9L))));
    }

    @Test
    void viewAgencyPayBillOpensFilteredList() {
        // The helper opens the agency pay bill list in a new main tab, with a fixed caption, the
        // tblnew button hidden and a filter on id.
        FormView view = new FormView("p1");
        AgencyPayHelper.viewAgencyPayBill(view, new HashSet<>(Arrays.asList(8L)));
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hsas_agencypaybill", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("关联薪资代发单", shown.getCaption());
        assertEquals("[\"tblnew\"]", shown.getCustomParams().get("hiddenList"));
        assertEquals("id", shown.getListFilterParameter().getFilter().getProperty());
    }
}

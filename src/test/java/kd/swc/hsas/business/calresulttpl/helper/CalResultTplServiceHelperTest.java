/*
 * Tests the calculation-result template helper against an in-memory entity store. It covers three
 * jobs: finding and switching off competing default templates per payroll group, flattening
 * templates by number into one row per entry combination, and assembling preset person fields with
 * their source names and keys. Templates are built with rec and row and then saved, so their entry
 * rows and references are stored before the helper queries them.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.row;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.StoreRows;

class CalResultTplServiceHelperTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    /**
     * Builds a template with one payrollgroups row per group id and saves it. The groups are only
     * referenced by id and never saved themselves.
     */
    private DynamicObject tpl(String number, String isDefault, long... groupIds) {
        DynamicObject tpl = StoreRows.rec("hsas_calresulttpl", "number", number, "isdefault", isDefault);
        for (long groupId : groupIds) {
            row(tpl, "payrollgroups", "fbasedataid", ref("hsas_payrollgrp", groupId));
        }
        return EntityStore.save(tpl);
    }

    /** Other default templates of the groups are found, switched off and written back. */
    @Test
    void keepsOneDefaultTemplatePerGroup() {
        // Group ids are drawn from the store's id sequence, which keeps them distinct from every
        // saved record.
        long groupA = EntityStore.nextId();
        long groupB = EntityStore.nextId();
        // A shares groupA and is default, C is in groupA but not default, and D is default in an
        // unrelated group, so A is the only competitor of the edited template B.
        DynamicObject a = tpl("A", "1", groupA);
        DynamicObject edited = tpl("B", "1", groupA, groupB);
        tpl("C", "0", groupA);
        tpl("D", "1", EntityStore.nextId());
        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();

        // The edited template's own id is excluded, so B does not list itself as a competitor.
        DynamicObject[] others = helper.getCalResultTplIsDefaultInfo(Arrays.asList(groupA, groupB),
            (Long) edited.getPkValue());
        assertEquals(Collections.singletonList(a.getPkValue()),
            Arrays.stream(others).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The caller switches the flag off itself; updateCalResultDefaultInfo only writes the
        // changed objects back, which the peek below confirms.
        others[0].set("isdefault", "0");
        helper.updateCalResultDefaultInfo(others);
        assertEquals("0", EntityStore.peek("hsas_calresulttpl", a.getPkValue()).getString("isdefault"));
        // 0 excludes nothing: only the edited template is still default now
        assertEquals(1, helper.getCalResultTplIsDefaultInfo(Arrays.asList(groupA, groupB), 0L).length);
    }

    /** One row per combination of payroll-list and result-list rows, an empty list giving nulls. */
    @Test
    void templatesByNumber() {
        // T1 has two payroll-list rows and one result-list row, giving 2 × 1 = 2 flattened rows.
        // T2 has no payroll rows and still gives one row, with a null payroll field.
        DynamicObject t1 = StoreRows.rec("hsas_calresulttpl", "number", "T1");
        row(t1, "payrolllist", "fieldsource", "10000", "field", "name");
        row(t1, "payrolllist", "fieldsource", "10000", "field", "empnumber");
        row(t1, "resultlist", "itemcategory", "SL", "itemnumber", "SL001");
        EntityStore.save(t1);
        DynamicObject t2 = StoreRows.rec("hsas_calresulttpl", "number", "T2");
        row(t2, "resultlist", "itemcategory", "BS", "itemnumber", "BS001");
        EntityStore.save(t2);
        // T3 is saved but not asked for, so it must not appear in the result.
        save("hsas_calresulttpl", "number", "T3");

        List<DynamicObject> rows = new CalResultTplServiceHelper().getCalResultTplByNumber(Arrays.asList("T1", "T2"));
        // Rows follow template order first, then the order of the payroll-list entries within each
        // template.
        assertEquals(Arrays.asList("T1 name SL001", "T1 empnumber SL001", "T2 null BS001"), rows.stream()
            .map(r -> r.getString("number") + " " + r.getString("payrolllist.field") + " " + r.getString("resultlist.itemnumber"))
            .collect(Collectors.toList()));
    }

    /** The four preset person fields with their source names and "sourceId_number" keys. */
    @Test
    void defaultPersonFields() {
        // Fixed ids 10000 and 10001 make the expected keys predictable, for example
        // "10000_empnumber".
        DynamicObject person = save("hsbs_perruleobj", "id", 10000L, "number", "10000", "name", "人员信息");
        save("hsbs_perruleobj", "id", 10001L, "number", "10001", "name", "薪资档案");
        for (String field : new String[] {"name", "empnumber", "gender"}) {
            save("hsbs_callistfieldcfg", "name", field + "-label", "number", field, "field", field, "type", "text",
                "perruleobj", ref(person));
        }
        // The field path differs from the number here: the key is built from the number
        // (10001_adminorg), while the test indexes the result by the field path.
        save("hsbs_callistfieldcfg", "name", "org", "number", "adminorg", "field", "salaryfilev.adminorg.name",
            "type", "text", "perruleobj", ref("hsbs_perruleobj", 10001L));

        Map<String, Map<String, Object>> byField = CalResultTplServiceHelper.getDefaultPersonFieldList().stream()
            .collect(Collectors.toMap(m -> (String) m.get("field"), m -> m));
        // Four configurations are saved, but only three come back: name, empnumber and the
        // adminorg path. The gender configuration is not returned.
        assertEquals(3, byField.size());
        assertEquals("人员信息", byField.get("empnumber").get("fieldsource"));
        assertEquals("10000_empnumber", byField.get("empnumber").get("fieldnumber"));
        assertEquals("薪资档案", byField.get("salaryfilev.adminorg.name").get("fieldsource"));
        assertEquals("10001_adminorg", byField.get("salaryfilev.adminorg.name").get("fieldnumber"));
        // The perruleobj entry holds the source record itself, not just its id.
        assertEquals(10000L, ((DynamicObject) byField.get("name").get("perruleobj")).getPkValue());
    }

    /** A source missing from hsbs_perruleobj leaves its fields without a source name. */
    @Test
    void missingSourceGivesNullSource() {
        // No hsbs_perruleobj row with id 10001 exists, so the reference points at nothing.
        save("hsbs_callistfieldcfg", "name", "No.", "number", "filenumber", "field", "filenumber", "type", "text",
            "perruleobj", ref("hsbs_perruleobj", 10001L));
        // Taking element 0 is enough because this is the only configuration saved.
        Map<String, Object> field = CalResultTplServiceHelper.getDefaultPersonFieldList().get(0);
        assertNull(field.get("fieldsource"));
        assertEquals("10001_filenumber", field.get("fieldnumber"));
    }
}

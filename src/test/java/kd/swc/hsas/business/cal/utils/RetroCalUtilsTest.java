/*
 * Checks the static helpers of RetroCalUtils against a store reset before each test.
 * addRetorCondition builds a filter over calculated persons of retro tasks. getRetroConfigData
 * resolves source and target item pairs for a rule, using custom parameters of the page's show
 * parameter and caching the result in the page cache. getRetroResultData overlays saved retro
 * differences on current calculated values and adds the joined retro reasons. isEnableRetroCal
 * follows a gray feature switch.
 */
package kd.swc.hsas.business.cal.utils;

import static kd.swc.hsas.business.RetroFixture.row;
import static kd.swc.hsas.business.RetroFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsbp.business.servicehelper.SWCGrayFeatureListServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

class RetroCalUtilsTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static long save(String entity, Object... keyValues) {
        return TestStore.save(entity, keyValues).getLong("id");
    }

    /** A page of the form stand-in opened with the given show parameter. */
    private static FormView view(FormShowParameter parameter) {
        // Each view gets a new id, so a page created later is distinct and its cache is checked on
        // its own.
        FormView view = new FormView("page-" + EntityStore.nextId());
        view.setFormShowParameter(parameter);
        return view;
    }

    /**
     * Builds one config pair in the shape getRetroConfigData returns. groupKey joins source and
     * target ids, for example "61_71".
     */
    private static Map<String, String> cfg(long src, String srcName, long target) {
        Map<String, String> map = new HashMap<>();
        map.put("srcItemId", String.valueOf(src));
        map.put("srcItemName", srcName);
        map.put("targetItemId", String.valueOf(target));
        map.put("groupKey", src + "_" + target);
        return map;
    }

    @Test
    void retroConditionSelectsCalculatedPersonsOfTheNewestRetroTaskPerSourceTask() {
        long cur = 500L;
        // Source task 1 has two retro tasks. Only version 2, task 12, counts, and source task 2
        // contributes task 21.
        save("hsas_retrotaskref", "curtask", cur, "srctask", 1L, "retrotask", 11L, "versionno", 1);
        save("hsas_retrotaskref", "curtask", cur, "srctask", 1L, "retrotask", 12L, "versionno", 2);
        save("hsas_retrotaskref", "curtask", cur, "srctask", 2L, "retrotask", 21L, "versionno", 1);
        // Only persons with calstatus "5" in the newest retro tasks match. The person of the older
        // task 11 and the status "1" person of task 12 are left out.
        save("hsas_calperson", "caltask", 11L, "calstatus", "5");
        long p12 = save("hsas_calperson", "caltask", 12L, "calstatus", "5");
        save("hsas_calperson", "caltask", 12L, "calstatus", "1");
        long p21 = save("hsas_calperson", "caltask", 21L, "calstatus", "5");

        QFilter filter = RetroCalUtils.addRetorCondition(cur);
        List<kd.bos.dataentity.entity.DynamicObject> persons = EntityStore.select("hsas_calperson", new QFilter[] {filter});
        assertEquals(Arrays.asList(p12, p21), Arrays.asList(persons.get(0).getLong("id"), persons.get(1).getLong("id")));
        assertEquals(2, persons.size());
        // A current task with no retro links yields a filter that matches no person.
        assertTrue(EntityStore.select("hsas_calperson", new QFilter[] {RetroCalUtils.addRetorCondition(501L)}).isEmpty());
    }

    @Test
    void retroConfigPairsOfTheRuleItemsAreOrderedScaledAndCachedOnThePage() {
        long precision = save("hsbs_dataprecision", "scale", 3);
        long t1 = save("hsbs_salaryitem", "name", "T1", "datatype", DataTypeEnum.AMOUNT.getDbId());
        long t2 = save("hsbs_salaryitem", "name", "T2", "datatype", DataTypeEnum.NUMBERIC.getDbId(),
                "dataprecision", precision);
        long t3 = save("hsbs_salaryitem", "name", "T3");
        long s1 = save("hsbs_salaryitem", "name", "S1");
        long s2 = save("hsbs_salaryitem", "name", "S2");
        // The rule holds only t1 and t2, so the config row for t3 is dropped.
        long rule = save("hsas_calrule", "calruleitementry", rows(row("salaryitem", t1), row("salaryitem", t2)));
        // The config rows are saved out of order. The output follows seq, which puts t1 first.
        long cfg = save("hsas_retrocfg", "itementry", rows(row("seq", 2, "targetitem", t2, "salaryitem", s2),
                row("seq", 1, "targetitem", t1, "salaryitem", s1), row("seq", 3, "targetitem", t3, "salaryitem", s1)));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("amtPrecision", 2);
        parameter.setCustomParam("calRuleVId", String.valueOf(rule));
        FormView page = view(parameter);

        // The amount item t1 takes its scale from the amtPrecision parameter (2). The numeric item
        // t2 takes it from its own precision row (3).
        List<Map<String, String>> data = RetroCalUtils.getRetroConfigData(cfg, page);
        assertEquals(2, data.size());
        assertEquals(String.valueOf(t1), data.get(0).get("targetItemId"));
        assertEquals("T1", data.get(0).get("targetItemName"));
        assertEquals("S1", data.get(0).get("srcItemName"));
        assertEquals(s1 + "_" + t1, data.get(0).get("groupKey"));
        assertEquals("2", data.get(0).get("scale"));
        assertEquals("3", data.get(1).get("scale"));
        assertNotNull(page.getPageCache().get("retroCfgData_" + cfg));

        // The config is deleted but the second call still returns 2 rows, served from the page
        // cache under "retroCfgData_" plus the config id.
        EntityStore.delete("hsas_retrocfg", Arrays.asList(cfg));
        assertEquals(2, RetroCalUtils.getRetroConfigData(cfg, page).size());
        assertTrue(RetroCalUtils.getRetroConfigData(0L, page).isEmpty());
        // With an empty rule id the result is empty and nothing is cached for that page.
        parameter.setCustomParam("calRuleVId", "");
        FormView emptyPage = view(parameter);
        assertTrue(RetroCalUtils.getRetroConfigData(cfg, emptyPage).isEmpty());
        assertNull(emptyPage.getPageCache().get("retroCfgData_" + cfg));
    }

    @Test
    void retroResultDataOverlaysSavedDifferencesOnCurrentValuesAndAddsReasons() {
        long amount = save("hsbs_datatype", "storagetype", "amount", "showtype", "amount");
        long s1 = save("hsbs_salaryitem", "name", "Base", "datatype", amount);
        long s2 = save("hsbs_salaryitem", "name", "Bonus", "datatype", amount);
        long cur = 600L;
        long p1 = 61L;
        long p2 = 62L;
        for (long person : new long[] {p1, p2}) {
            // Both persons have current values of 500 for Base and 300 for Bonus.
            save("hsas_caltable", "calpersonid", person, "hsas_caltableentry", rows(
                    row("salaryitem", s1, "calamountvalue", new BigDecimal("500"), "slprorationindex", 0),
                    row("salaryitem", s2, "calamountvalue", new BigDecimal("300"), "slprorationindex", 0)));
        }
        // p1's Base row targets 71, matching the first config pair. The Bonus row targets 79, not
        // 72, so it matches no pair.
        save("hsas_retroresult", "curtask", cur, "retropersonid", p1, "retroresultent", rows(
                row("srcitem", s1, "item", 71L, "srccalvalue", new BigDecimal("480"),
                        "retrocalvalue", new BigDecimal("500"), "diffvalue", new BigDecimal("20")),
                row("srcitem", s2, "item", 79L, "diffvalue", new BigDecimal("99"))));
        long raise = save("hsas_retroreason", "name", "调薪");
        long back = save("hsas_retroreason", "name", "补发");
        long e1 = save("hsas_retroevent", "salaryfile", 81L, "retroreason", raise);
        long e2 = save("hsas_retroevent", "salaryfile", 81L, "retroreason", back);
        // File 81's link carries two events, so p1 gets both reasons. File 82 has no link.
        save("hsas_eventtaskref", "curtask", cur, "salaryfile", 81L, "mulretroevent",
                rows(row("fbasedataid", TestStore.load("hsas_retroevent", e1)),
                        row("fbasedataid", TestStore.load("hsas_retroevent", e2))));
        Map<Long, Long> files = new HashMap<>();
        files.put(p1, 81L);
        files.put(p2, 82L);

        Map<Long, Map<String, Object>> result = RetroCalUtils.getRetroResultData(Arrays.asList(p1, p2), cur,
                Arrays.asList(cfg(s1, "Base", 71L), cfg(s2, "Bonus", 72L)), files);
        Map<String, Object> first = result.get(p1);
        // The "sl_" key holds the source item name.
        assertEquals("Base", first.get("sl_" + s1));
        // Reasons are joined with commas in no fixed order, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("调薪", "补发")),
                new HashSet<>(Arrays.asList(((String) first.get("retroreason")).split(","))));
        assertEquals(new BigDecimal("480"), first.get("srccalvalue_" + s1 + "_71"));
        assertEquals(new BigDecimal("20"), first.get("diffvalue_" + s1 + "_71"));
        // An unmatched pair takes the current value, 300, for both source and retro, with a
        // difference of zero.
        assertEquals(new BigDecimal("300"), first.get("srccalvalue_" + s2 + "_72"));
        assertEquals(new BigDecimal("300"), first.get("retrocalvalue_" + s2 + "_72"));
        assertEquals(BigDecimal.ZERO, first.get("diffvalue_" + s2 + "_72"));
        Map<String, Object> second = result.get(p2);
        assertNull(second.get("retroreason"));
        // p2 has no saved result, so its difference is zero and its reason is null.
        assertEquals(BigDecimal.ZERO, second.get("diffvalue_" + s1 + "_71"));

        // No config pairs, a person without a calculation table, or an empty file map each give an
        // empty result.
        assertTrue(RetroCalUtils.getRetroResultData(Arrays.asList(p1), cur, Arrays.asList(), files).isEmpty());
        assertTrue(RetroCalUtils.getRetroResultData(Arrays.asList(63L), cur,
                Arrays.asList(cfg(s1, "Base", 71L)), files).isEmpty());
        assertTrue(RetroCalUtils.getRetroReasonDataMap(new HashMap<>(), cur).isEmpty());
    }

    @Test
    void retroCalIsEnabledUnlessUnderGrayBoxTesting() {
        // Retro calculation is on by default, and turning gray box testing on for its feature
        // number turns it off.
        assertTrue(RetroCalUtils.isEnableRetroCal());
        SWCGrayFeatureListServiceHelper.setGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_RETROCAL, true);
        try {
            assertFalse(RetroCalUtils.isEnableRetroCal());
        } finally {
            // The flag is restored in finally so later tests see the default even if the assertion
            // fails.
            SWCGrayFeatureListServiceHelper.setGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_RETROCAL,
                    false);
        }
    }
}

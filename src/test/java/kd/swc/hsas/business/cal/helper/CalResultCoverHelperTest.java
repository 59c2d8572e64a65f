/*
 * Exercises the static cover helper against the in-memory entity store and the app cache, with a
 * new CoverFixture for each test supplying the task, persons p1 to p3, the num and amt items, the
 * rule and stored covers. Page-level edit state is kept in the cache under the task and a page id,
 * so a test writes it with one helper call and reads it back with another using the same task and
 * page. This state covers sum and proration changes, memos, wait-delete keys, search text and
 * cached item settings. The remaining tests cover stored-cover deletion, task and user mutexes,
 * import progress, person validity, item editability, sorting and paging, and control lookup.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.cal.CoverFixture;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsas.common.enums.CalPersonOpTypeEnum;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

class CalResultCoverHelperTest {

    /**
     * A new fixture for each test; the tests reach task, person and item ids only through it.
     */
    private CoverFixture f;

    @BeforeEach
    void setUp() {
        f = new CoverFixture();
    }

    /**
     * Seeds the per-page salary item cache that getCacheSalaryItemMap reads. The num and amt items
     * get their settings filled in by assembleSalaryItemData, are re-keyed by their id as text,
     * and are stored in the calResultCover_ region of the task under the salaryItemTransfer_ key
     * for the task and page. The LinkedHashMap keeps num before amt.
     */
    private void cacheItems(String pageId) {
        Map<Long, Map<String, String>> items = new LinkedHashMap<>();
        for (long id : new long[] {f.num, f.amt}) {
            Map<String, String> item = new HashMap<>();
            item.put("itemid", String.valueOf(id));
            items.put(id, item);
        }
        CalResultCoverHelper.assembleSalaryItemData(items);
        Map<String, Map<String, String>> byText = new LinkedHashMap<>();
        items.forEach((id, item) -> byText.put(String.valueOf(id), item));
        SWCAppCache.get("calResultCover_" + f.task).put("salaryItemTransfer_" + f.task + "_" + pageId, byText);
    }

    /**
     * Empty collection of hsas_coverentry rows, the shape that updateModelToChangeData and
     * getRowIndex take as grid rows.
     */
    private static DynamicObjectCollection rows() {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hsas_coverentry"), null);
    }

    @Test
    void capturesOnlyChangedSumCellsAndMemos() {
        cacheItems("pg");
        // The stored cover holds 5.0 and the row below sends 5.00, which must not count as a
        // change, so values are compared numerically rather than by scale.
        f.sumCover(f.p1, f.num, new BigDecimal("5.0"));
        DynamicObjectCollection rows = rows();
        DynamicObject row = rows.addNew();
        row.set("idstr", String.valueOf(f.p1));
        row.set("personid", f.p1);
        row.set("key_" + f.num, new BigDecimal("5.00"));
        // amt has no stored cover, so even a zero here is captured as a change.
        row.set("key_" + f.amt, BigDecimal.ZERO);
        row.set("memo", "m1");
        // The trailing "2" routes these rows to the sum and memo change caches. The proration test
        // passes "1" instead, and its rows land in the proration cache.
        CalResultCoverHelper.updateModelToChangeData(20, "1", "2", rows, f.task, "pg");

        Map<String, Object> change = CalResultCoverHelper.getSumChangeData("pg", f.task).get(String.valueOf(f.p1));
        // Only the amt key survives, because num equals its stored cover numerically.
        assertEquals(Collections.singleton("key_" + f.amt), change.keySet());
        assertEquals("m1", CalResultCoverHelper.getMemoChangeData("pg", f.task).get(String.valueOf(f.p1)));
    }

    @Test
    void prorationEditLeavesWaitDeleteAndSplitsByPageRows() {
        // Two keys wait for deletion, and editing the first one below must take it off the list.
        CalResultCoverHelper.updateWaitDeleteData(new ArrayList<>(Arrays.asList(f.segment(), "x")), "pg", f.task);
        DynamicObjectCollection rows = rows();
        DynamicObject row = rows.addNew();
        row.set("idstr", f.segment());
        row.set("value", new BigDecimal("3"));
        // The row's idstr is the segment key and value is its new amount, so the proration change
        // map gets segment mapped to 3.
        CalResultCoverHelper.updateModelToChangeData(20, "1", "1", rows, f.task, "pg");
        assertEquals(new BigDecimal("3"), CalResultCoverHelper.getProrationChangeData("pg", f.task).get(f.segment()));
        assertEquals(Collections.singletonList("x"), CalResultCoverHelper.getWaitDeleteData("pg", f.task));

        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // Three entries in chunks of two give one chunk of two and one chunk of one.
        assertEquals(2, CalResultCoverHelper.splitByChunkSize(map, 2).size());
        // A chunk size of zero yields no chunks at all instead of failing.
        assertTrue(CalResultCoverHelper.splitByChunkSize(map, 0).isEmpty());
    }

    @Test
    void sessionCacheDefaultsAndSearchText() {
        // Nothing was cached for page "none", so the item map comes back null rather than empty.
        assertNull(CalResultCoverHelper.getCacheSalaryItemMap(f.task, "none"));
        // Search text defaults to the empty string, and cleaning it restores that default.
        assertEquals("", CalResultCoverHelper.getCacheSearchText(f.task, "pg"));
        CalResultCoverHelper.cacheSearchText("张", f.task, "pg");
        assertEquals("张", CalResultCoverHelper.getCacheSearchText(f.task, "pg"));
        CalResultCoverHelper.cleanCacheSearchText(f.task, "pg");
        assertEquals("", CalResultCoverHelper.getCacheSearchText(f.task, "pg"));
        // With nothing queued, the wait-delete list is empty rather than null.
        assertTrue(CalResultCoverHelper.getWaitDeleteData("pg", f.task).isEmpty());
    }

    @Test
    void editOfBlockZeroItemOnCalculatedPersonNeedsRollback() {
        cacheItems("pg");
        Map<String, Map<String, String>> persons = new HashMap<>();
        Map<String, String> p1 = new HashMap<>();
        p1.put("id", String.valueOf(f.p1));
        // Status "5" is enough for the helper to treat p1 as calculated once an edit touches them.
        p1.put("calstatus", "5");
        persons.put(String.valueOf(f.p1), p1);
        CalResultCoverHelper.updateSumCachePersonDataMap(persons, f.task, "pg");
        // No cell has changed yet, so no calculated person needs rolling back.
        assertFalse(CalResultCoverHelper.checkHasCaledPerson("pg", f.task, "2"));

        Map<String, Map<String, Map<String, Object>>> change = new HashMap<>();
        Map<String, Map<String, Object>> page = new HashMap<>();
        // Changes are nested by an outer key ("1"), then by person id, then by cell key.
        page.put(String.valueOf(f.p1), Collections.singletonMap("key_" + f.num, (Object) BigDecimal.ONE));
        change.put("1", page);
        CalResultCoverHelper.updateCacheChangeData(change, f.task, "pg");
        // The cached person with status "5" now has an edited cell, so the check turns true.
        assertTrue(CalResultCoverHelper.checkHasCaledPerson("pg", f.task, "2"));
        // Changed persons are grouped by the calblock of the items they touched.
        // assembleSalaryItemData gives num block "0", so p1 lands in group "0".
        Map<String, List<Long>> groups = CalResultCoverHelper.getSumPersonIdListCalblockMap(
                CalResultCoverHelper.getCacheSalaryItemMap(f.task, "pg"), CalResultCoverHelper.getSumChangeData("pg", f.task),
                persons, new ArrayList<>());
        assertEquals(Collections.singletonList(f.p1), groups.get("0"));
    }

    @Test
    void rollbackTakesAndReleasesTaskLock() {
        // Two persons are passed, yet the one calrecord counts a total of one, and p1 ends with
        // status "1".
        CalResultCoverHelper.checkAndCalBack(Arrays.asList(f.p1, f.p2), f.task);
        assertEquals("1", CalFixture.status(f.p1));
        assertEquals(1, EntityStore.select("hsas_calrecord", null).get(0).getInt("totalcount"));
        // After doCalBack, even with an empty person list, no cal mutex remains for the task.
        CalResultCoverHelper.doCalBack(f.task, new ArrayList<>());
        assertNull(kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.getExsitCalPayRollTaskMutex(
                "hsas_calpayrolltask", String.valueOf(f.task), "cal"));
    }

    @Test
    void cleanAndDeleteStoredCovers() {
        f.sumCover(f.p1, f.num, BigDecimal.ONE);
        f.sumCover(f.p3, f.num, BigDecimal.ONE);
        // Adds one proration cover, which the key f.segment() later removes.
        f.segmentCover("8");
        // A key built from person, item and two dates joined by # that matches no stored segment
        // deletes nothing.
        CalResultCoverHelper.deleteProrationCoverDataByKeys(Collections.singletonList(f.p1 + "#" + f.amt + "#2026-01-01#2026-01-31"));
        assertEquals(1, EntityStore.select("hsas_proratecoverdata", null).size());
        CalResultCoverHelper.deleteProrationCoverDataByKeys(Collections.singletonList(f.segment()));
        assertEquals(0, EntityStore.select("hsas_proratecoverdata", null).size());
        // Sum covers are deleted by person id as text, so p3's cover goes and p1's stays.
        CalResultCoverHelper.deleteSumCoverDataByIds(Collections.singletonList(String.valueOf(f.p3)));
        assertEquals(1, EntityStore.select("hsas_calresultcoverdata", null).size());
        // cleanPersonCoverData takes numeric person ids and removes p1's remaining sum cover.
        CalResultCoverHelper.cleanPersonCoverData(Collections.singletonList(f.p1));
        assertEquals(0, EntityStore.select("hsas_calresultcoverdata", null).size());
    }

    @Test
    void importRecordBlocksOtherUsersOperation() {
        assertTrue(CalResultCoverHelper.checkAndAddImportRecord("4", f.task));
        // A CAL entry for this user blocks the import request, so a message comes back. Once that
        // entry is deleted, the same request returns null.
        assertTrue(CalResultCoverHelper.checkAndAddTaskUserMutex(f.task, CalFixture.USER, CalPersonOperationEnum.OP_IMPORT,
                CalPersonOpTypeEnum.IMPORT).contains("计算"));
        CalResultCoverHelper.deleteTaskUserMutexData(CalFixture.USER, f.task, CalPersonOpTypeEnum.CAL);
        assertNull(CalResultCoverHelper.checkAndAddTaskUserMutex(f.task, CalFixture.USER, CalPersonOperationEnum.OP_IMPORT,
                CalPersonOpTypeEnum.IMPORT));
        // The import record added above still marks the user as importing, and a calculation
        // request on the task is refused with a message.
        assertTrue(CalResultCoverHelper.checkHasImporting(CalFixture.USER, f.task));
        String message = CalResultCoverHelper.checkTaskAndUserIsMutex(f.task, CalFixture.USER, CalPersonOperationEnum.OP_CAL);
        assertTrue(message != null && message.contains("导入"), message);
        // After deleteCoverImportRec, neither check reports work in progress for the user or the
        // task.
        CalResultCoverHelper.deleteCoverImportRec(CalFixture.USER, f.task);
        assertFalse(CalResultCoverHelper.checkHasImporting(CalFixture.USER, f.task));
        assertFalse(CalResultCoverHelper.checkHasDoingTask(f.task));
    }

    @Test
    void progressAddsCountsAndClearsImportRecordsAtHundred() {
        // Import "t8" is set up to expect three rows in total.
        CalResultCoverHelper.initImportProgressMap("t8", 3, "resultcoverimport_%s");
        CalResultCoverHelper.checkAndAddTaskUserMutex(f.task, CalFixture.USER, CalPersonOperationEnum.OP_IMPORT,
                CalPersonOpTypeEnum.IMPORT);
        // One success and one failure make 2 of 3, so the user still counts as importing.
        CalResultCoverHelper.updateImportProgress("t8", f.task, 1, 1, "resultcoverimport_%s");
        assertTrue(CalResultCoverHelper.checkHasImporting(CalFixture.USER, f.task));
        // One more success reaches 3 of 3, which is 100%. The import records are cleared, the
        // counts read 2 and 1, and importing turns false.
        CalResultCoverHelper.updateImportProgress("t8", f.task, 1, 0, "resultcoverimport_%s");
        Map<String, Integer> progress = CalResultCoverHelper.getImportProgressMap("t8", "resultcoverimport_%s");
        assertEquals(2, progress.get("successcount"));
        assertEquals(1, progress.get("failcount"));
        assertFalse(CalResultCoverHelper.checkHasImporting(CalFixture.USER, f.task));
    }

    @Test
    void validPersonsDropDeclaredOnes() {
        // A tax data status of "30" keyed by p3's id makes p3 read as declared ("1"), while p1 has
        // no status row and reads "0".
        CalFixture.save("sitcs_taxdatastatus", "srcdatakey", String.valueOf(f.p3), "datastatus", "30");
        Map<Long, String> declared = CalResultCoverHelper.getCalPersonTaxDeclareStatus(f.task, Arrays.asList(f.p1, f.p3));
        assertEquals("0", declared.get(f.p1));
        assertEquals("1", declared.get(f.p3));
        // Only two of the three persons come back as valid.
        List<DynamicObject> valid = CalResultCoverHelper.checkValidCalPersonList(f.task, false,
                CalResultCoverHelper.getCalPersonData(Arrays.asList(f.p1, f.p2, f.p3), f.task, false, "2DXPSF5JTISP"));
        assertEquals(2, valid.size());
        // Of p1 and p3, the status check returns only p1.
        assertEquals(Collections.singletonList(String.valueOf(f.p1)),
                CalResultCoverHelper.checkPersonStatus(f.task, Arrays.asList(String.valueOf(f.p1), String.valueOf(f.p3)), "2", "2DXPSF5JTISP"));
    }

    @Test
    void personLookupMaps() {
        List<Long> ids = new ArrayList<>();
        List<Long> results = new ArrayList<>();
        // Persons are looked up by salary file number; ids collects one matching person id per
        // number, and results is also passed in to be filled.
        Map<String, Map<String, String>> byFile = CalResultCoverHelper.getTaskPersonMap(f.task, ids,
                Arrays.asList("F001", "F002"), results);
        assertEquals(String.valueOf(f.p1), byFile.get("F001").get("id"));
        assertEquals(2, ids.size());
        // Person data is keyed by id as text and carries the name.
        assertEquals("李四", CalResultCoverHelper.getPersonDataMap(Collections.singleton(f.p2)).get(String.valueOf(f.p2)).get("name"));
        Map<String, Map<String, String>> simple = CalResultCoverHelper.assembleCalPersonSimpleDataMap(
                Arrays.asList(EntityStore.peek("hsas_calperson", f.p1)), f.task, false);
        // p1 is not locked, which the map shows as "0".
        assertEquals("0", simple.get(String.valueOf(f.p1)).get("locked"));
    }

    @Test
    void itemSettingsAndEditability() {
        Map<Long, Map<String, String>> items = new HashMap<>();
        items.put(f.num, new HashMap<>());
        CalResultCoverHelper.assembleSalaryItemData(items);
        // assembleSalaryItemData fills an empty item map with the item's data type and calblock.
        assertEquals("num", items.get(f.num).get("datatype"));
        assertEquals("0", items.get(f.num).get("calblock"));
        // The fixture's rule yields two cover items.
        assertEquals(2, CalResultCoverHelper.assembleCoverSalaryItemMap(f.rule).size());
        assertEquals(java.math.RoundingMode.DOWN, CalResultCoverHelper.getRoundingMode(1020L));
        Map<Long, Map<String, String>> persons = new HashMap<>();
        persons.put(f.p1, new HashMap<>());
        // With tax off, p1 has no status and may edit num; "1" under the item id marks an editable
        // cell.
        CalResultCoverHelper.assembleSelectedSalaryItemData(f.task, items, persons);
        assertEquals("1", persons.get(f.p1).get(String.valueOf(f.num)));
        // With tax on, an audited person whose tax is confirmed is locked in both blocks, and a
        // tax-calculated person sent back by tax only in block "0".
        CalFixture.update("hsas_calpayrolltask", f.task, "enabletaxcal", true);
        items.put(f.amt, new HashMap<>());
        CalResultCoverHelper.assembleSalaryItemData(items);
        // putAll keeps p1's earlier cell flags while adding the two statuses.
        persons.get(f.p1).putAll(mapOf("calstatus", "7", "taxstatus", "5"));
        persons.put(f.p3, mapOf("calstatus", "6", "taxstatus", "4"));
        CalResultCoverHelper.assembleSelectedSalaryItemData(f.task, items, persons);
        assertEquals("0", persons.get(f.p1).get(String.valueOf(f.amt)));
        assertEquals("0", persons.get(f.p3).get(String.valueOf(f.num)));
        assertEquals("1", persons.get(f.p3).get(String.valueOf(f.amt)));
    }

    /**
     * Builds a mutable two-entry map, because assembleSelectedSalaryItemData writes cell flags
     * into p3's map and an immutable singletonMap would reject that.
     */
    private static Map<String, String> mapOf(String k1, String v1, String k2, String v2) {
        Map<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    @Test
    void defaultExtensionExcludesNothing() {
        // The default extension point returns an empty list for the task.
        assertEquals(Collections.emptyList(), CalResultCoverHelper.invokeResultCoverSalaryItemExtPoint(f.task));
    }

    @Test
    void sumValuesOverlayChangesOnStoredCovers() {
        f.sumCover(f.p1, f.num, new BigDecimal("4"));
        Map<String, Map<String, Object>> change = new HashMap<>();
        change.put(String.valueOf(f.p3), Collections.singletonMap("key_" + f.amt, (Object) BigDecimal.TEN));
        // Stored covers supply p1's num, the change map supplies p3's amt, and a cell with neither
        // stays null.
        Map<Long, Map<Long, Object>> values = CalResultCoverHelper.assembleSalaryItemDataMap(new ArrayList<>(), change,
                Arrays.asList(f.p1, f.p3), Arrays.asList(f.num, f.amt));
        // compareTo is used so that a stored value read back with another scale still equals 4.
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) values.get(f.p1).get(f.num)));
        assertNull(values.get(f.p1).get(f.amt));
        assertEquals(BigDecimal.TEN, values.get(f.p3).get(f.amt));
        f.segmentCover("1");
        // After the "1" segment cover, p1 has an existing proration entry for amt only.
        assertEquals(Collections.singleton(f.amt),
                CalResultCoverHelper.assembleExistPersonItemMap(Arrays.asList(f.p1), new ArrayList<>(), "1").get(f.p1));
    }

    @Test
    void sortAndSearchHelpers() {
        Map<String, Map<String, String>> persons = new LinkedHashMap<>();
        // p3 is inserted first so that sorting has to reorder the two persons.
        for (long id : new long[] {f.p3, f.p1}) {
            persons.put(String.valueOf(id), new HashMap<>(Collections.singletonMap("name", id == f.p1 ? "张三" : "王五")));
        }
        // Sort columns come from the task, and the result places p1 ahead of p3.
        Map<String, Map<String, String>> sorted = CalResultCoverHelper.sortSumPersonData(
                CalResultCoverHelper.assemblePersonSortColumnMap(f.task), persons);
        assertEquals(Arrays.asList(String.valueOf(f.p1), String.valueOf(f.p3)), new ArrayList<>(sorted.keySet()));
        // The search text matches exactly one person's name.
        assertEquals(1, CalResultCoverHelper.getMatchSumPersonDataMap(persons, "王").size());
        // A page of one row holds p1, which comes first in sorted order.
        assertEquals(Arrays.asList(f.p1), CalResultCoverHelper.getCurPagePersonIdList(sorted, 1, 1));
    }

    @Test
    void taskCurrencyAndHeader() {
        Map<String, Object> currency = CalResultCoverHelper.getTaskCurrencyPrecision(f.task);
        assertEquals(2, currency.get("precision"));
        assertEquals("一月工资", CalResultCoverHelper.assembleExportDescInfo(f.task).get("taskName"));
        // An unknown task id of -1 gives an empty map, not null.
        assertTrue(CalResultCoverHelper.getTaskCurrencyPrecision(-1L).isEmpty());
    }

    @Test
    void serviceByCoverType() {
        // Cover type "1" selects the proration service, and "x" gets the sum service.
        assertTrue(CalResultCoverHelper.getResultCoverService("1") instanceof ResultCoverProrationService);
        assertTrue(CalResultCoverHelper.getResultCoverService("x") instanceof ResultCoverSumService);
    }

    @Test
    void controlSearch() {
        Container panel = new Container();
        panel.getItems().add(new Control("a"));
        Container inner = new Container();
        inner.getItems().add(new Control("b"));
        panel.getItems().add(inner);
        List<Control> controls = Collections.singletonList((Control) panel);
        // findControl descends into nested containers: b sits inside inner, which sits inside
        // panel.
        assertEquals("b", CalResultCoverHelper.findControl(controls, "b").getKey());
        // A missing key gives null from findControl and -1 from findControlIndex.
        assertNull(CalResultCoverHelper.findControl(controls, "z"));
        assertEquals(-1, CalResultCoverHelper.findControlIndex(controls, "z"));
        DynamicObjectCollection rows = rows();
        rows.addNew();
        rows.addNew();
        // One index is returned per row in the collection.
        assertEquals(2, CalResultCoverHelper.getRowIndex(rows).length);
    }
}

/*
 * Tests ResultCoverProrationService, which edits cover values on pay segments, against the
 * in-memory entity store and page cache that CoverFixture seeds. Before each test, p1's segment
 * rows for the fixture rule are cached under task and page "pg". Pending edits go into the same
 * cache through change(), and the service reads them back from there. The tests then check stored
 * cover rows, op-log texts, calc records, task status, generated sheets and import or API results.
 */
package kd.swc.hsas.business.cal.service;

import static kd.swc.hsas.business.cal.service.CalResultCoverImportServiceTest.row;
import static kd.swc.hsas.business.cal.service.CalResultCoverImportServiceTest.sheet;
import static kd.swc.hsas.business.cal.service.CalResultCoverImportServiceTest.waitForSaves;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.cal.CoverFixture;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Every test passes the same task id and page id "pg", so cache reads and writes in one test
 * always hit the same entries.
 */
class ResultCoverProrationServiceTest {

    /**
     * Rebuilt in setUp, so each test starts from fresh entities and ids, and p1, task and
     * segment() come from that build.
     */
    private CoverFixture f;
    private final ResultCoverProrationService svc = new ResultCoverProrationService();

    @BeforeEach
    void setUp() {
        f = new CoverFixture();
        // Loads p1's proration records, turns them into cover rows and stores them as the page's
        // person data. Preview and removal read these cached rows later.
        List<DynamicObject> records = CalResultCoverHelper.getProrationItemDataList(f.rule, Arrays.asList(f.p1), false, f.task);
        CalResultCoverHelper.updateProrationCachePersonDataMap(
                CalResultCoverHelper.assembleProrationItemCoverDataList(f.task, records, false), f.task, "pg");
    }

    /**
     * Records one pending edit under row key "1", mapping the fixture segment to the given value.
     * A null value stands for clearing that segment's cover.
     */
    private void change(Object value) {
        Map<String, Map<String, Object>> change = new HashMap<>();
        // Collections.singletonMap accepts a null value, so change(null) can carry an empty cover
        // through to the helper.
        change.put("1", new HashMap<>(Collections.singletonMap(f.segment(), value)));
        CalResultCoverHelper.updateCacheProrationChangeData(change, f.task, "pg");
    }

    /**
     * Selects every row of the entity with no filter, so the size assertions count everything the
     * service wrote.
     */
    private static List<DynamicObject> rows(String entity) {
        return EntityStore.select(entity, null);
    }

    @Test
    void saveReplacesSegmentCoverAndLogsRoundedValues() {
        // The stored cover starts at 1 and the edit sets 4.567.
        f.segmentCover("1");
        change(new BigDecimal("4.567"));
        svc.doOnlySave(true, "1", f.task, "pg");
        List<DynamicObject> covers = rows("hsas_proratecoverdata");
        assertEquals(1, covers.size());
        // The stored value keeps full precision, and compareTo ignores scale. The log texts below
        // are rounded to two places: 1 is logged as "1.00" and 4.567 as "4.57".
        assertEquals(0, new BigDecimal("4.567").compareTo(new BigDecimal(covers.get(0).getString("covervalue"))));
        DynamicObject log = rows("hsas_resultcoveroplog").get(0);
        assertEquals("1.00", log.getString("btextvalue"));
        assertEquals("4.57", log.getString("atextvalue"));
        assertEquals("1", log.getString("covertype"));
        assertEquals("3", EntityStore.peek("hsas_calpayrolltask", f.task).getString("taskstatus"));
    }

    @Test
    void failedSaveRollsBackAndReachesTheCaller() {
        f.segmentCover("1");
        // "1,000" does not parse as a plain number. The save throws, and the old cover value "1"
        // and the empty calc-record table show that nothing was kept.
        change("1,000");
        assertThrows(KDBizException.class, () -> svc.doSaveAndReCal("v1", false, f.task, "pg", "1"));
        assertEquals("1", rows("hsas_proratecoverdata").get(0).getString("covervalue"));
        assertTrue(rows("hsas_calrecord").isEmpty());
    }

    @Test
    void emptyValueDeletesAndRecalculates() {
        f.segmentCover("1");
        // A null edit removes the stored cover, and the recalculation that follows writes one calc
        // record.
        change(null);
        svc.doSaveAndReCal("v1", false, f.task, "pg", "1");
        assertTrue(rows("hsas_proratecoverdata").isEmpty());
        assertEquals(1, rows("hsas_calrecord").size());
    }

    @Test
    void previewListsCalculatedPersonOfChangedSegment() {
        // With no pending edit nothing needs recalculation. Once p1's segment changes, p1 is
        // listed.
        assertTrue(svc.getNeedRecalPersonIdList(f.task, "pg").isEmpty());
        change(BigDecimal.ONE);
        assertEquals(Collections.singletonList(f.p1), svc.getNeedRecalPersonIdList(f.task, "pg"));
    }

    @Test
    void addAndRemoveSegmentRows() {
        // The cache is emptied first, so the size checked below counts only rows that
        // addNewPersonData adds for p1 and p2.
        CalResultCoverHelper.updateProrationCachePersonDataMap(new ArrayList<>(), f.task, "pg");
        svc.addNewPersonData(Arrays.asList(f.p1, f.p2), f.task, "pg");
        List<Map<String, String>> cached = CalResultCoverHelper.getCacheProrationCoverDataList(f.task, "pg", false);
        assertEquals(1, cached.size());
        change(BigDecimal.ONE);
        // Removing by segment id clears both the cached row and its pending edit.
        svc.removeCacheDataByIdList("1", f.task, "pg", Arrays.asList(f.segment()));
        assertTrue(CalResultCoverHelper.getCacheProrationCoverDataList(f.task, "pg", false).isEmpty());
        assertTrue(CalResultCoverHelper.getProrationChangeData("pg", f.task).isEmpty());
    }

    @Test
    void deletionLogIsSavedAtOnce() {
        // No waitForSaves is needed here: the log row is already present. Its before text is
        // "8.00" and its after side is flagged null. The cover row itself is left in place.
        f.segmentCover("8");
        svc.saveOpLogData(Arrays.asList(f.segment()), f.task, "pg");
        DynamicObject log = rows("hsas_resultcoveroplog").get(0);
        assertEquals("8.00", log.getString("btextvalue"));
        assertTrue(log.getBoolean("aisnull"));
        assertEquals(1, rows("hsas_proratecoverdata").size());
    }

    @Test
    void templateListsSegmentsOfCachedPersons() throws Exception {
        // The template lists the persons stored under this app-cache key for the task and page.
        SWCAppCache.get("calResultCover_" + f.task).put("resultCoverImportKey_" + f.task + "_pg", Arrays.asList(f.p1));
        FormView view = new FormView("pg");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", f.task);
        parameter.setCustomParam("pageId", "pg");
        parameter.setCustomParam("personSortColumnMap", CalResultCoverHelper.assemblePersonSortColumnMap(f.task));
        parameter.setCustomParam("exportDescInfo", JSON.toJSONString(CalResultCoverHelper.assembleExportDescInfo(f.task)));
        view.setFormShowParameter(parameter);
        // Row 2 holds the headings and row 3 holds p1's segment, with the file number, the item
        // and the segment end.
        svc.exportExcelTemplate("1", view, true);
        Sheet sheet = sheet(view.getDownloads().get(0), 0);
        assertEquals("*覆盖值", sheet.getRow(2).getCell(6).getStringCellValue());
        assertEquals("F001", sheet.getRow(3).getCell(0).getStringCellValue());
        assertEquals("A1", sheet.getRow(3).getCell(3).getStringCellValue());
        assertEquals("2026-01-15", sheet.getRow(3).getCell(5).getStringCellValue());
    }

    @Test
    void segmentTemplateCheck() {
        // Row 0 carries the task name, row 1 is filler, and row 2 holds the eight segment
        // headings.
        List<Map<Integer, String>> head = new ArrayList<>(Arrays.asList(row("核算任务名称", "一月工资"), row("x"),
                row("*档案编号", "姓名", "工号", "*薪酬项目", "*分段开始日期", "*分段结束日期", "*覆盖值", "备注")));
        assertTrue(svc.checkExcelTemplate(head, f.task));
        assertTrue(svc.checkItemDuplicate(head.get(2)));
        // A sum-style heading row without the segment date and value columns fails the segment
        // template check.
        head.set(2, row("*档案编号", "姓名", "工号", "备注", "N1"));
        assertFalse(svc.checkExcelTemplate(head, f.task));
    }

    @Test
    void importBatchChecksSegmentsAndSavesValidRows() throws Exception {
        // The first row is valid with a negative value. The second has an end date that matches no
        // segment. The third has a non-numeric value.
        List<Map<Integer, String>> rows = Arrays.asList(row("F001", "张三", "E1", "A1", "2026-01-01", "2026-01-15", "-2.5", "m"),
                row("F001", "张三", "E1", "A1", "2026-01-01", "2026-01-31", "5"),
                row("F001", "张三", "E1", "A1", "2026-01-01", "2026-01-15", "x"));
        List<Map<String, String>> errors = new ArrayList<>();
        Map<Long, List<Long>> imported = new HashMap<>();
        // The progress map is created with a total of 3 before the batch runs, and successcount is
        // read from it afterwards.
        CalResultCoverHelper.initImportProgressMap("tr15", 3, "prorationcoverimport_%s");
        svc.doSaveImportResultCoverData("tr15", 4, new ArrayList<>(), 2, new HashMap<>(), new HashMap<>(), rows, f.task,
                new ArrayList<>(), errors, new ArrayList<>(), imported, false);
        // Saves run asynchronously, so the stored rows are checked only after they finish.
        waitForSaves();
        assertEquals(2, errors.size(), String.valueOf(errors));
        // Rows are numbered from the 4 passed in, so the first error belongs to the second row,
        // number 5.
        assertEquals("5", errors.get(0).get("dataIndex"));
        assertEquals(1, rows("hsas_proratecoverdata").size());
        assertEquals("-2.5", rows("hsas_proratecoverdata").get(0).getString("covervalue"));
        assertEquals("2", rows("hsas_resultcoveroplog").get(0).getString("resultcovertype"));
        assertEquals(1, CalResultCoverHelper.getImportProgressMap("tr15", "prorationcoverimport_%s").get("successcount"));
    }

    @Test
    void apiSavesSegmentAndRejectsUnknownSegment() throws Exception {
        SaveResultCoverRequest request = new SaveResultCoverRequest();
        request.setCalTaskId(f.task);
        request.setOpType("1");
        request.setCalType("unCal");
        Map<String, String> item = new HashMap<>();
        item.put("unionId", "u1");
        item.put("itemId", String.valueOf(f.amt));
        item.put("startDate", "2026-01-01");
        item.put("endDate", "2026-01-15");
        // The value is stored as given, "+1", without being normalised.
        item.put("itemValue", "+1");
        // A copy with another union id and an end date that matches no segment. Alongside a valid
        // item it lands in failData, and on its own the call fails.
        Map<String, String> wrong = new HashMap<>(item);
        wrong.put("unionId", "u2");
        wrong.put("endDate", "2026-01-20");
        Map<Long, List<Map<String, String>>> data = new HashMap<>();
        data.put(f.p1, new ArrayList<>(Arrays.asList(item, wrong)));
        request.setProrationData(data);
        Map<String, Object> result = svc.savePersonCoverDataForApi(request);
        waitForSaves();
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        assertEquals("+1", rows("hsas_proratecoverdata").get(0).getString("covervalue"));
        // Covers saved through the API are logged with type "3", where the import path uses "2".
        assertEquals("3", rows("hsas_resultcoveroplog").get(0).getString("resultcovertype"));
        assertTrue(result.get("failData") != null);

        data.put(f.p1, new ArrayList<>(Arrays.asList(wrong)));
        assertEquals(Boolean.FALSE, svc.savePersonCoverDataForApi(request).get("success"));
    }
}

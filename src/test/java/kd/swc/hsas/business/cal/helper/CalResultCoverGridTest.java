/*
 * Tests CalResultCoverHelper, which handles cover values for payroll results. The scope covers
 * recalculation, proration segment rows, the person view with stored covers, reading uploaded
 * Excel files, building grid columns and loading the cover grid. A fresh CoverFixture per test
 * supplies the task, persons, item ids and rule, and stores sum covers and segment covers. The
 * grid tests also place the salary items and persons in SWCAppCache and the task, page and cover
 * type in a PageCache, all keyed by page id "pg", before calling loadGridData. The helper reads
 * both caches and fills the form model's entry rows and the client proxy's actions.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.PageCache;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.cal.CoverFixture;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalResultCoverGridTest {

    /**
     * Rebuilt before each test so stored covers and records do not carry over.
     */
    private CoverFixture f;

    @BeforeEach
    void setUp() {
        f = new CoverFixture();
    }

    /**
     * assembleSalaryItemData fills in each item map in place. The maps are then re-keyed by the id
     * as text, the key form the cached item map uses.
     */
    private Map<String, Map<String, String>> items() {
        Map<Long, Map<String, String>> items = new LinkedHashMap<>();
        for (long id : new long[] {f.num, f.amt}) {
            Map<String, String> item = new HashMap<>();
            item.put("itemid", String.valueOf(id));
            item.put("itemname", id == f.num ? "N1" : "A1");
            items.put(id, item);
        }
        CalResultCoverHelper.assembleSalaryItemData(items);
        Map<String, Map<String, String>> byText = new LinkedHashMap<>();
        items.forEach((id, item) -> byText.put(String.valueOf(id), item));
        return byText;
    }

    @Test
    void recalculationMarksPersonsCalculating() {
        CalResultCoverHelper.doReCal("preTaxCal", f.task, new ArrayList<>(Arrays.asList(f.p1)));
        // Recalculating one person produces exactly one calculation record for the task.
        assertEquals(1, EntityStore.select("hsas_calrecord", null).size());
    }

    @Test
    void prorationSegmentsBecomeIdstrRows() {
        // One proration record exists for p1 under the fixture's rule.
        List<DynamicObject> records = CalResultCoverHelper.getProrationItemDataList(f.rule, Arrays.asList(f.p1), false, f.task);
        assertEquals(1, records.size());
        // Restricting to the amount item maps the record to the fixture's segment id string.
        assertEquals(Collections.singletonList(f.segment()),
                CalResultCoverHelper.assembleNewVersionProrationList(records, Collections.singleton(f.amt)));
        // With a segment cover of 6.5 stored, the row carries the segment id, the cover value and
        // the output currency name.
        f.segmentCover("6.5");
        List<Map<String, String>> rows = CalResultCoverHelper.assembleProrationItemCoverDataList(f.task, records, false);
        assertEquals(f.segment(), rows.get(0).get("idstr"));
        assertEquals("6.5", rows.get(0).get("covervalue"));
        assertEquals("人民币", rows.get(0).get("outcurrencyname"));
        // The old cover map is keyed by segment id and holds the stored value.
        assertEquals("6.5", CalResultCoverHelper.getOldProrationCoverDataMap(Arrays.asList(f.p1)).get(f.segment()));
        assertEquals("A1", CalResultCoverHelper.getProrationCoverDataForImport(Arrays.asList(f.p1), f.task).get(0).get("itemname"));
    }

    @Test
    void viewShowsPersonsWithStoredCoversAndCountsThem() {
        f.sumCover(f.p3, f.num, new BigDecimal("2"));
        SWCAppCache.get("calResultCover_" + f.task).put("salaryItemTransfer_" + f.task + "_pg", items());
        Map<Long, Map<Long, Object>> values = new HashMap<>();
        Map<String, Map<String, String>> persons = new LinkedHashMap<>();
        // Only p3 has a stored sum cover, so it is the only person placed in the map, and the
        // helper returns 1.
        int page = CalResultCoverHelper.getResultCoverViewPersonDataMap(values, persons, f.task, "pg", 10, 3, "");
        assertEquals(1, page);
        assertEquals(Collections.singleton(String.valueOf(f.p3)), persons.keySet());
        f.segmentCover("1");
        // The count is filtered by person-name text: one search text matches the covered person,
        // the other matches none.
        assertEquals(1, CalResultCoverHelper.getProrationCoverDataCount(f.task, "张"));
        assertEquals(0, CalResultCoverHelper.getProrationCoverDataCount(f.task, "李"));
    }

    @Test
    void readsUploadedWorkbookIntoHeadAndRows() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet();
        for (int r = 0; r < 5; r++) {
            // Five rows r0 to r4. The helper treats the first three as the head and the rest as
            // data rows, so the data starts at r3.
            sheet.createRow(r).createCell(0).setCellValue("r" + r);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        String url = FileServiceFactory.getAttachmentFileService().upload(
                new kd.bos.fileservice.FileItem("u.xlsx", "/cover/u.xlsx", new ByteArrayInputStream(out.toByteArray())));
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        CalResultCoverHelper.readExcelData(url, head, rows);
        assertEquals(3, head.size());
        assertEquals("r3", rows.get(0).get(0));
        List<Map<Integer, String>> none = new ArrayList<>();
        // A path with no uploaded file raises KDBizException.
        assertThrows(KDBizException.class, () -> CalResultCoverHelper.readExcelData("/missing.xlsx", none, none));
    }

    @Test
    void sumGridColumnsFollowItemTypes() {
        EntryAp ap = CalResultCoverHelper.createEntryAp(2, null, items(), "2", false);
        List<String> keys = ap.getItems().stream().map(EntryFieldAp::getKey).collect(Collectors.toList());
        // Six leading fixed columns come first, then one column per item. The number item gets a
        // single column, while the amount item gets an extra "_c" column before its value column.
        assertEquals(Arrays.asList("idstr", "personid", "filenumber", "name", "empnumber", "memo", "key_" + f.num,
                "key_" + f.amt + "_c", "key_" + f.amt), keys);
        // idstr is hidden and filenumber is fixed. The number item's column has scale 1.
        assertTrue(ap.getItems().get(0).isHidden());
        assertTrue(ap.getItems().get(2).isFixed());
        assertEquals(1, ap.getItems().get(6).getScale());
        // With no items, cover type "1" and the flag set, the grid has 11 columns.
        assertEquals(11, CalResultCoverHelper.createEntryAp(2, null, null, "1", true).getItems().size());
        EntryType type = new EntryType("entryentity");
        CalResultCoverHelper.registerProp(type, items(), "2", f.task, true);
        // The amount item is registered as a decimal property on the entry type.
        assertTrue(type.getProperty("key_" + f.amt) instanceof kd.bos.entity.property.DecimalProp);
    }

    @Test
    void loadsEditPageAndLocksItemsCoveredInOtherMode() {
        f.segmentCover("1");
        Map<String, Map<String, String>> persons = new LinkedHashMap<>();
        for (long id : new long[] {f.p1, f.p2}) {
            Map<String, String> p = new HashMap<>();
            p.put("id", String.valueOf(id));
            p.put("name", id == f.p1 ? "张三" : "李四");
            p.put("calstatus", "1");
            persons.put(String.valueOf(id), p);
        }
        CalResultCoverHelper.updateSumCachePersonDataMap(persons, f.task, "pg");
        SWCAppCache.get("calResultCover_" + f.task).put("salaryItemTransfer_" + f.task + "_pg", items());
        // p2 has a sum cover of 3.456 on the amount item, and the fixture also holds a segment
        // cover.
        f.sumCover(f.p2, f.amt, new BigDecimal("3.456"));
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_resultcoverform"));
        AbstractFormDataModel model = new AbstractFormDataModel(form) {
        };
        PageCache cache = new PageCache("pg");
        cache.put("taskId", String.valueOf(f.task));
        cache.put("personPageId", "pg");
        cache.put("coverType", "2");
        ClientViewProxy proxy = new ClientViewProxy();
        CalResultCoverHelper.loadGridData(model, 1, 10, cache, "entryentity", proxy, false);
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Two persons give two rows. The stored 3.456 is shown as 3.46, two decimal places.
        assertEquals(new BigDecimal("3.46"), new BigDecimal(rows.get(1).getString("key_" + f.amt)));
        assertEquals("1", cache.get("currentPageIndex"));
        assertEquals(2, form.getDataEntityState().getEntryRowCount("entryentity"));
        assertFalse(proxy.getActions().isEmpty());
        // The first client action targets the amount column, the item that also carries a segment
        // cover.
        assertEquals("key_" + f.amt, proxy.getActions().get(0)[2] instanceof Object[]
                ? ((Object[]) proxy.getActions().get(0)[2])[0] : null);
    }

    @Test
    void viewModeProrationGridShowsStoredSegmentsOnly() {
        f.segmentCover("6.789");
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_resultcoverform"));
        AbstractFormDataModel model = new AbstractFormDataModel(form) {
        };
        PageCache cache = new PageCache("pg");
        cache.put("taskId", String.valueOf(f.task));
        cache.put("personPageId", "pg");
        cache.put("coverType", "1");
        // Page 2 is asked for, but one row fits on the first page, so the helper falls back to
        // page 1 and caches that index.
        CalResultCoverHelper.loadGridData(model, 2, 10, cache, "entryentity", new ClientViewProxy(), true);
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(f.segment(), rows.get(0).getString("idstr"));
        // 6.789 is shown rounded to 6.79.
        assertEquals("6.79", rows.get(0).getString("value"));
        assertEquals("1", cache.get("currentPageIndex"));
        assertEquals(1, form.getDataEntityState().getEntryRowCount("entryentity"));
        // The cached search text matches no covered person, so reloading leaves the grid empty.
        CalResultCoverHelper.cacheSearchText("李", f.task, "pg");
        CalResultCoverHelper.loadGridData(model, 1, 10, cache, "entryentity", new ClientViewProxy(), true);
        assertTrue(model.getEntryEntity("entryentity").isEmpty());
    }
}

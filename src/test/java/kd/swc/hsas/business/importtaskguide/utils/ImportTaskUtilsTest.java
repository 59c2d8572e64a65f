/*
 * Checks the static helpers in ImportTaskUtils on their own. The cases are column heads built from
 * template entries and cached per task and template, and the copying of row maps into staging
 * rows, item entries and verify-detail rows. It also checks the progress counters kept in the
 * store and in the app cache, the import-task status derived from staged rows, and the inclusive
 * date-overlap filter. Each test starts from a reset store.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;

/** Template columns, staging objects, progress bookkeeping and the date-overlap filter. */
class ImportTaskUtilsTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    @Test
    void columnHeadsFollowTemplateOrderAndAreCachedPerTaskAndTemplate() {
        // Entries are saved out of order, seq 2 before seq 1, yet the heads come back in seq
        // order.
        DynamicObject item = StoreRows.save("hsbs_salaryitem", "name", "基本工资", "datatype", StoreRows.ref("x", 1010L));
        DynamicObject tpl = StoreRows.rec("hsas_migrationtpl", "number", "T");
        StoreRows.row(tpl, "hsas_migrationtplent", "seq", 2, "itemtype", "1", "itemid", item.getLong("id"),
                "matchcolumn", "AB", "comment", "c2");
        StoreRows.row(tpl, "hsas_migrationtplent", "seq", 1, "itemtype", "0", "itemid", 7L, "matchcolumn", "G",
                "comment", "c1");
        EntityStore.save(tpl);
        // A fresh id that exists only as the cache key part; no import task row is saved.
        long importTaskId = EntityStore.nextId();

        List<Map<String, String>> heads = ImportTaskUtils.getColumnHeadList(tpl.getLong("id"), importTaskId);
        assertEquals(2, heads.size());
        assertEquals("工号", heads.get(0).get("name"));
        assertEquals("empnumber", heads.get(0).get("key"));
        // Match columns become zero-based indexes: G is 7 - 1 = 6, and AB is 1 * 26 + 2 - 1 = 27.
        assertEquals("6", heads.get(0).get("columnIndex"));
        assertEquals("c1", heads.get(0).get("comment"));
        // Salary-item columns get the key "sl" plus the item id, and they carry the item's data
        // type id.
        assertEquals("sl" + item.getLong("id"), heads.get(1).get("key"));
        assertEquals("27", heads.get(1).get("columnIndex"));
        assertEquals("1010", heads.get(1).get("datatypeid"));

        // After the store is cleared the same heads still come back, so they are served from the
        // cache. With task id 0 the result is empty, so the entry cached for the other task is not
        // reused.
        EntityStore.clear();
        assertEquals(heads, ImportTaskUtils.getColumnHeadList(tpl.getLong("id"), importTaskId));
        assertTrue(ImportTaskUtils.getColumnHeadList(tpl.getLong("id"), 0L).isEmpty());
    }

    @Test
    void stagingVerifyDetailAndItemEntriesAreBuiltFromRowMaps() {
        // Keys are zero-based column indexes; the values are what the staging copy reads for each
        // column as asserted below.
        Map<Integer, Object> row = new HashMap<>();
        row.put(1, 11L);
        row.put(3, "月");
        row.put(4, "2026-01");
        row.put(5, 2);
        row.put(7, "E001");
        row.put(10, "ORG1");
        row.put(12, "2020-05-01");
        DynamicObject org = StoreRows.rec("haos_adminorghr", "name", "研发部");
        DynamicObject temp = StoreRows.rec("hsas_temporarydata");
        // Column 0 is missing, so the task name becomes a single space. The absent scene becomes
        // 0L, and the org code "ORG1" is replaced by the matched org's name.
        ImportTaskUtils.setTemporaryValueForHisDataImoport(temp, row, Collections.singletonMap("ORG1", org), true, true);
        assertEquals(" ", temp.getString("caltaskname"));
        assertEquals(0L, temp.get("payrollscene"));
        assertEquals(2, temp.getInt("calcount"));
        assertEquals("E001", temp.getString("empnumber"));
        assertEquals("研发部", temp.getString("adminorgname"));
        assertEquals("2020-05-01", temp.getString("workstartdate"));

        // Column 20 maps to two items, 5 and 6, and column 21 to item 5. The row only has a value
        // at 20, so exactly two entries come out, both from column 20.
        Map<Integer, List<Map<String, String>>> columns = new LinkedHashMap<>();
        Map<String, String> a = new HashMap<>();
        a.put("itemType", "1");
        a.put("id", "5");
        a.put("datatypeid", "1010");
        Map<String, String> b = new HashMap<>(a);
        b.put("id", "6");
        columns.put(20, Arrays.asList(a, b));
        columns.put(21, Collections.singletonList(a));
        row.put(20, "100.5");
        EntityType entryType = EntityMetadataCache.getDataEntityType("hsas_temporarydata").getAllEntities().get("itementry");
        DynamicObjectCollection items = ImportTaskUtils.getItemEntryList(row, columns, entryType);
        assertEquals(2, items.size());
        assertEquals(6L, items.get(1).getLong("itemid"));
        // The second entry has seq 1, so seq counts from zero.
        assertEquals(1, items.get(1).getInt("seq"));

        // CALPERIOD_NOT_EXIST is stored as fail message code "5" with error element periodname.
        // The creator is the current test user.
        DynamicObject detail = ImportTaskUtils.getVerifyDetailObj(EntityMetadataCache.getDataEntityType("hsas_verifydetail"),
                StoreRows.rec("hsas_temporarydata", "empname", "张三", "filenumber", "F1"), "0",
                ImportTaskFailMsgEnum.CALPERIOD_NOT_EXIST, 99L);
        assertEquals("5", detail.getString("failmsg"));
        assertEquals("periodname", detail.getString("errorelement"));
        assertEquals(TestStore.USER_ID, detail.getLong("creator"));
    }

    @Test
    void progressCancelAndImportTaskStatus() {
        DynamicObject record = StoreRows.save("hsas_verifyrecord", "totalcount", 3, "sucesscount", 0, "failcount", 0);
        long recordId = record.getLong("id");
        // One success plus one failure is 2 of 3, so the record is not yet finished and the call
        // returns false. The next call brings the total to 3, returns true and sets status "2".
        assertFalse(ImportTaskUtils.updatePreDaalProgress(1, 1, recordId));
        assertTrue(ImportTaskUtils.updatePreDaalProgress(1, 0, recordId));
        DynamicObject done = EntityStore.peek("hsas_verifyrecord", recordId);
        assertEquals("2", done.getString("status"));
        // Successes are also mirrored into the app cache under "datapredeal_cache_" plus the
        // record id.
        assertEquals(2, (int) SWCAppCache.get("datapredeal_cache_" + recordId).get("successCount", Integer.class));
        assertFalse(ImportTaskUtils.isCancelPreDeal(recordId));

        String key = "k" + recordId;
        // Counts accumulate across calls: 2 + 1 = 3 successes. A null file URL leaves the cached
        // URL unset until the second call supplies one.
        ImportTaskUtils.updateImportDataProgress(2, 1, key, null);
        ImportTaskUtils.updateImportDataProgress(1, 0, key, "file:/x.xlsx");
        assertEquals(3, (int) SWCAppCache.get("import_cache_" + key).get("successCount", Integer.class));
        assertEquals("file:/x.xlsx", SWCAppCache.get("import_cache_" + key).get("fileUrl", String.class));

        DynamicObject task = StoreRows.save("hsas_importtask", "taskstatus", "1", "count", 9);
        // With no staged rows the task status becomes "0".
        ImportTaskUtils.updateImportTaskStatus(task.getLong("id"));
        assertEquals("0", EntityStore.peek("hsas_importtask", task.getLong("id")).getString("taskstatus"));
        StoreRows.save("hsas_temporarydata", "importtask", task.getLong("id"), "datastatus", "5");
        // With one staged row in data status "5" the status becomes "2". The count is recounted
        // from staged rows, which replaces the earlier 9.
        ImportTaskUtils.updateImportTaskStatus(task.getLong("id"));
        DynamicObject written = EntityStore.peek("hsas_importtask", task.getLong("id"));
        assertEquals("2", written.getString("taskstatus"));
        assertEquals(1, written.getInt("count"));
    }

    @Test
    void dateFilterMatchesOverlappingAndOpenEndedVersions() {
        // The filter window is 2026-01-01 to 2026-01-31. An open end matches, and ends or starts
        // that fall on a bound day match too. Versions ending on 2025-12-31 or starting on
        // 2026-02-01 do not, which gives 3 matches.
        StoreRows.save("v", "name", "open", "bsed", CalFixture.date("2025-06-01"));
        StoreRows.save("v", "name", "ends-on-start", "bsed", CalFixture.date("2025-01-01"),
                "bsled", CalFixture.date("2026-01-01"));
        StoreRows.save("v", "name", "starts-on-end", "bsed", CalFixture.date("2026-01-31"));
        StoreRows.save("v", "name", "before", "bsed", CalFixture.date("2025-01-01"), "bsled", CalFixture.date("2025-12-31"));
        StoreRows.save("v", "name", "after", "bsed", CalFixture.date("2026-02-01"));
        QFilter filter = ImportTaskUtils.getDateFilter(CalFixture.date("2026-01-01"), CalFixture.date("2026-01-31"));
        assertEquals(3, EntityStore.select("v", new QFilter[] {filter}).size());
        assertNull(EntityStore.select("v", new QFilter[] {filter}).stream()
                .filter(v -> v.getString("name").equals("before") || v.getString("name").equals("after"))
                .findAny().orElse(null));
    }
}

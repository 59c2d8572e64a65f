/*
 * Checks how MigrationTemplateHelper resolves template item rows against item master data in the
 * store. analyzeItemDatas and getItemParamMap look items up by unique code, keep only enabled
 * items and add a currency comment. analyzeMatchItem looks entries up by type and id without those
 * filters and keys the result "type-id". The preset-column lists are chosen by write-task type,
 * and a preset can be found by its item id. setUp saves one enabled and one disabled salary item,
 * an attendance business item and a fetch item.
 */
package kd.swc.hsas.business.migrationtpl;

import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.rec;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.common.enums.PresetItemEnum;

class MigrationTemplateHelperTest {

    /**
     * Enabled salary item with data type 1050, currency 人民币 and use org set to org.
     */
    private DynamicObject salaryItem;
    /**
     * Business item with classification "1", which resolves to the hsbs_attbizitem entity.
     */
    private DynamicObject attBizItem;
    /**
     * Use-org id given to the salary item; getItemParamMap must receive it to find the item.
     */
    private long org;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        org = EntityStore.nextId();
        DynamicObject cny = save("bd_currency", "name", "人民币");
        salaryItem = save("hsbs_salaryitem", "number", "SL01", "name", "基本工资", "uniquecode", "U-SL01",
            "datatype", ref("hsbs_datatype", 1050L), "outputcurrency", ref(cny), "status", "C", "enable", "1",
            "useorg", ref("bos_org", org));
        // enable "0", so the unique-code lookups leave it out.
        save("hsbs_salaryitem", "number", "SL02", "name", "停用", "uniquecode", "U-SL02", "status", "C", "enable", "0");
        attBizItem = save("hsbs_bizitem", "number", "BS01", "name", "考勤", "uniquecode", "U-BS01", "status", "C",
            "enable", "1", "classification", "1");
        // Status "A" with enable "1"; it still appears in the analyzeItemDatas result with item
        // type "4".
        save("hsbs_fetchitem", "number", "FT01", "name", "取数", "uniquecode", "U-FT01", "status", "A", "enable", "1");
    }

    /**
     * Builds a collection with one row per pair, setting k1 to pair[0] and k2 to pair[1].
     */
    private static DynamicObjectCollection rows(String[][] pairs, String k1, String k2) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String[] pair : pairs) {
            DynamicObject row = rows.addNew();
            row.set(k1, pair[0]);
            row.set(k2, pair[1]);
        }
        return rows;
    }

    /** Template rows resolved by unique code, with currency comments and kept column settings. */
    @Test
    void resolvesItemsByUniqueCode() {
        // The "XX" category is not one the helper resolves, so its row adds no key even though it
        // repeats U-SL01.
        DynamicObjectCollection itemDatas = rows(new String[][] {{"SL", "U-SL01"}, {"SL", "U-SL02"},
            {"ATTBS", "U-BS01"}, {"FT", "U-FT01"}, {"XX", "U-SL01"}}, "itemcategory", "itemunicodeid");

        Map<String, Map<String, Object>> result = MigrationTemplateHelper.analyzeItemDatas(itemDatas, null);
        // The three keys are U-SL01, U-BS01 and U-FT01; the disabled U-SL02 is dropped.
        assertEquals(3, result.keySet().size());
        Map<String, Object> sl = result.get("U-SL01");
        assertEquals(salaryItem.getPkValue(), sl.get("id"));
        assertEquals(1050L, sl.get("dataTypeId"));
        assertEquals("1", sl.get("itemType"));
        assertEquals("币种：人民币", sl.get("comment"));
        // With no existing settings passed, no matchcolumn is added.
        assertFalse(sl.containsKey("matchcolumn"));
        assertEquals("hsbs_attbizitem", result.get("U-BS01").get("entityName"));
        assertEquals("4", result.get("U-FT01").get("itemType"));

        // Existing settings are keyed by item id. The match column is kept, while the blank
        // comment is replaced by the currency comment.
        Map<String, Object> exist = new HashMap<>();
        exist.put("comment", "");
        exist.put("matchcolumn", "C");
        Map<String, Map<String, Object>> byCode = MigrationTemplateHelper.getItemParamMap("uniquecode",
            Collections.singletonList("U-SL01"), "1", "hsbs_salaryitem",
            Collections.singletonMap((Long) salaryItem.getPkValue(), exist), org);
        assertEquals("C", byCode.get("U-SL01").get("matchcolumn"));
        assertEquals("币种：人民币", byCode.get("U-SL01").get("comment"));
        // The same code under another org id finds nothing, so the lookup is limited by use org.
        assertTrue(MigrationTemplateHelper.getItemParamMap("uniquecode", Collections.singletonList("U-SL01"), "1",
            "hsbs_salaryitem", null, EntityStore.nextId()).isEmpty());
    }

    /** Match entries resolved by id without status/enable filters, keyed "type-id". */
    @Test
    void resolvesMatchItemsById() {
        // Status "A" with enable "0"; analyzeMatchItem still resolves it by id.
        DynamicObject disabled = rec("hsbs_supportitem", "number", "SP01", "name", "辅助", "uniquecode", "U-SP01",
            "status", "A", "enable", "0");
        EntityStore.save(disabled);
        DynamicObjectCollection entries = rows(new String[][] {{"1", salaryItem.getPkValue().toString()},
            {"2", disabled.getPkValue().toString()}, {"3", attBizItem.getPkValue().toString()}}, "itemtype", "itemid");

        Map<String, Map<String, Object>> result = MigrationTemplateHelper.analyzeMatchItem(entries);
        assertEquals(3, result.size());
        Map<String, Object> sl = result.get("1-" + salaryItem.getPkValue());
        assertEquals("SL01", sl.get("itemnumber"));
        // The org value is the salary item's use-org id.
        assertEquals(org, sl.get("org"));
        assertEquals("辅助", result.get("2-" + disabled.getPkValue()).get("itemname"));
        assertEquals("hsbs_attbizitem", result.get("3-" + attBizItem.getPkValue()).get("entityName"));
        // the filtering overload drops the unaudited support item
        assertTrue(MigrationTemplateHelper.getItemParamMap(Arrays.asList((Long) disabled.getPkValue()), "2",
            "hsbs_supportitem", null).isEmpty());
        assertTrue(MigrationTemplateHelper.analyzeMatchItem(new DynamicObjectCollection()).isEmpty());
    }

    /** The preset column lists by write-task type, and look-up by item id. */
    @Test
    void presetColumns() {
        // Write type "0" with true gives exactly these four common columns, in this order.
        assertEquals(Arrays.asList(PresetItemEnum.CALTASK_COMMON_AND_ADD, PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD,
            PresetItemEnum.NAME_COMMON_AND_ADD, PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD),
            MigrationTemplateHelper.getPresetItemEnumList("0", true));
        assertEquals(12, MigrationTemplateHelper.getPresetItemEnumList("1").size());
        assertEquals(13, MigrationTemplateHelper.getPresetItemEnumList("1", true).size());
        // Repeated calls return the same list instance.
        assertSame(MigrationTemplateHelper.getPresetItemEnumList("1"), MigrationTemplateHelper.getPresetItemEnumList("1"));
        // Write type "2" has no preset list.
        assertNull(MigrationTemplateHelper.getPresetItemEnumList("2"));
        assertEquals(PresetItemEnum.CALCOUNT_MULTIME,
            MigrationTemplateHelper.getPresetItemEnum(PresetItemEnum.CALCOUNT_MULTIME.getItemId()));
        assertEquals(PresetItemEnum.NAME_COMMON_AND_ADD,
            MigrationTemplateHelper.getPresetItemEnum(PresetItemEnum.NAME_COMMON_AND_ADD.getItemId()));
        // An id that no preset uses gives null.
        assertNull(MigrationTemplateHelper.getPresetItemEnum(-1L));
    }
}

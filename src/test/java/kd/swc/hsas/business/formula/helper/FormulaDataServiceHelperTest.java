/*
 * Exercises FormulaDataServiceHelper against the catalogue from FormulaCatalogueData, which is
 * rebuilt fresh before each test. The catalogue is a map from category key (funcKey,
 * salaryitemkey, dmkey and others) to a map from display name to item properties. It is built per
 * page and kept in the page cache of a FormView, or built for submit under a cache name and key.
 * The tests cover which items each kind of formula sees, the editor hint lists, look-ups by unique
 * code, id or name, the fetch configuration entry of a fetch item, and turning stored unique-code
 * expressions back into names.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.cache.SWCPageCache;

class FormulaDataServiceHelperTest {

    private FormulaCatalogueData data;

    @BeforeEach
    void setUp() {
        // Clearing first means each test sees exactly one copy of the catalogue records.
        EntityStore.clear();
        data = new FormulaCatalogueData();
    }

    /** The page catalogue of an org's formula on a calculation-block-0 item, then served from the page cache. */
    @Test
    void buildsAndCachesTheEditorCatalogue() {
        // The page cache is tied to this view; the tests use different view ids, p1 and p2.
        FormView view = new FormView("p1");
        DynamicObject formula = FormulaCatalogueData.formula("0", data.baseItem, null);
        // The org record carries id ORG, the useorg that the catalogue records built through
        // enabled() carry.
        formula.set("createorg", FormulaCatalogueData.record("bos_org", "id", FormulaCatalogueData.ORG));
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(view,
                formula);

        // DAYRATE sits under the proration function type, so an ordinary formula sees only MAX.
        assertEquals(Collections.singleton("MAX"), dataMap.get("funcKey").keySet());
        // A formula on the block 0 item lists only that item; the block 1 Bonus item is left out
        // here.
        assertEquals(Collections.singleton("Base pay"), dataMap.get("salaryitemkey").keySet());
        assertEquals("Fixed", dataMap.get("salaryitemkey").get("Base pay").get("salaryitemtype_name"));
        assertEquals(2, ((List<?>) dataMap.get("funcKey").get("MAX").get("entryentity")).size());
        assertEquals("FT_DAYS", dataMap.get("ftitemkey").get("Days").get("uniquecode"));
        // A business item property is keyed as item name, "_@_", property name.
        assertEquals("BSP_LVL", dataMap.get("bspropitemkey").get("Allowance_@_Level").get("uniquecode"));
        // The allowance has two property rows, but only the one with a property is listed.
        assertEquals(1, ((List<?>) dataMap.get("bsitemkey").get("Allowance").get("bizItemPropList")).size());
        assertEquals("加班项目", dataMap.get("bsattitemkey").get("Overtime").get("bizTypeName"));
        assertEquals("SP_RATE", dataMap.get("spitemkey").get("Rate").get("uniquecode"));
        // Keyed as grade name, "_", result item name.
        Map<String, Object> grade = dataMap.get("dmkey").get("Grade_Amount");
        assertEquals("DG01_11", grade.get("id"));
        assertEquals("11", grade.get("resultId"));
        assertEquals(1, ((List<?>) grade.get("conditionList")).size());
        assertEquals("AC_YTD", dataMap.get("ackey").get("YTD").get("uniquecode"));
        // A new SWCPageCache on the same view reads what the catalogue call stored, including per
        // grade unique code a map from result id to result name.
        SWCPageCache pageCache = new SWCPageCache(view);
        assertEquals("Grade", pageCache.get("uniqueCodeRelMap", Map.class).get("DG_G"));
        assertEquals("Amount", ((Map<?, ?>) pageCache.get("dmResultRelMap", Map.class).get("DG_G")).get("11"));

        // a second call reads the page cache, not the store
        EntityStore.clear();
        assertEquals(1, FormulaDataServiceHelper.getFuncData(view, "funcKey", formula).size());
        assertTrue(FormulaDataServiceHelper.getFuncData(null, "funcKey", formula).isEmpty());
    }

    /** A proration formula sees the proration functions but no salary, support items or accumulators. */
    @Test
    void prorationCatalogueInTheAppCache() {
        // Usetype "1" is a proration formula, here with no salary item.
        DynamicObject formula = FormulaCatalogueData.formula("1", null, null);
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemDataForSubmit(
                formula, "formulaTest", "proration_0_0");
        // Two functions, one more than the ordinary formula sees.
        assertEquals(2, dataMap.get("funcKey").size());
        assertTrue(dataMap.get("salaryitemkey").isEmpty());
        assertTrue(dataMap.get("spitemkey").isEmpty());
        assertTrue(dataMap.get("ackey").isEmpty());
        assertEquals(1, dataMap.get("ftitemkey").size());

        // without a formula every enabled salary item is listed; without fetch configuration no fetch item
        EntityStore.delete("hsbs_fetchconfigitem", (kd.bos.orm.query.QFilter[]) null);
        // With no formula there is no calculation block to limit by, and both salary items appear.
        dataMap = FormulaDataServiceHelper.getAllItemDataForSubmit(null, "formulaTest", "all");
        assertEquals(2, dataMap.get("salaryitemkey").size());
        assertTrue(dataMap.get("ftitemkey").isEmpty());
    }

    /** Look-ups and editor hints on the page catalogue. */
    @Test
    void looksUpAndHints() {
        FormView view = new FormView("p2");
        DynamicObject formula = FormulaCatalogueData.formula("0", data.bonusItem, null);
        // Hints come back as lists keyed itemKey, conditionKey and preKey.
        Map<String, Object> hints = FormulaDataServiceHelper.getEditorKey(view, null, formula);
        List<?> itemKeys = (List<?>) hints.get("itemKey");
        // Each entry is a category prefix with the name in brackets; the business item and the
        // attendance item both use BS, and a property uses ".".
        assertTrue(itemKeys.containsAll(java.util.Arrays.asList("SL[Base pay]", "SL[Bonus]", "SP[Rate]", "FC[MAX]",
                "BS[Allowance]", "BS[Overtime]", "BR[Grade]", "FT[Days]", "AC[YTD]", ".[Level]")));
        // Exactly ten, so DAYRATE and nothing else beyond the listed keys is offered.
        assertEquals(10, itemKeys.size());
        assertTrue(((java.util.Set<?>) hints.get("conditionKey")).contains("ELSEIF"));
        assertEquals(".", ((List<?>) hints.get("preKey")).get(7));

        // Functions are found by unique code; an unknown code gives null.
        assertEquals("MAX", FormulaDataServiceHelper.findFuncById("FC_MAX", view, formula).get("name"));
        assertNull(FormulaDataServiceHelper.findFuncById("FC_NONE", view, formula));
        // A grade is found by the catalogue id ("DG01_11") and the grade number; a null id gives
        // null.
        assertEquals("Grade", FormulaDataServiceHelper.findDataGradeById("DG01_11", "DG01", view, formula)
                .get("gradeName"));
        assertNull(FormulaDataServiceHelper.findDataGradeById(null, "DG01", view, formula));

        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(view,
                formula);
        // "Ba" matches only "Base pay"; an empty string matches both salary items.
        assertEquals(1, FormulaDataServiceHelper.findItemByName("Ba", "salaryitemkey", dataMap).size());
        assertEquals(2, FormulaDataServiceHelper.findItemByName("", "salaryitemkey", dataMap).size());
        assertEquals(Collections.singleton("Grade"), FormulaDataServiceHelper.getDMList("dmkey", dataMap));
        assertTrue(FormulaDataServiceHelper.getItemOrFuncList("nokey", dataMap).isEmpty());
        // Flattens the name-to-properties map into a list, one element per item.
        assertEquals(2, FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey")).size());
    }

    /** The fetch configuration entry bound to a fetch item, by configuration type. */
    @Test
    void findsTheFetchConfigurationEntry() {
        // The configuration has two field rows; the item is bound to the second.
        DynamicObject config = FormulaCatalogueData.record("hsbs_fetchconfig", "enable", "1");
        // Nothing binds to this row, so it must not be returned.
        config.getDynamicObjectCollection("fetchfieldentry").addNew().set("field", "a");
        // Its key is read only after the save below, which assigns it.
        DynamicObject bound = config.getDynamicObjectCollection("fetchfieldentry").addNew();
        bound.set("field", "b");
        EntityStore.save(config);
        DynamicObject item = FormulaCatalogueData.save("hsbs_fetchitem", "uniquecode", "FT_X", "enable", "1");
        DynamicObject configItem = FormulaCatalogueData.save("hsbs_fetchconfigitem", "fetchitem", item, "enable",
                "1", "fetchconfig", config, "fetchfieldentry", bound.getPkValue(), "configtype", "0");

        // Only the bound row comes back.
        DynamicObjectCollection entries = FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode("FT_X");
        assertEquals(1, entries.size());
        assertEquals("b", entries.get(0).getString("field"));

        // With configuration type "1" the same item yields null, as does an unknown unique code.
        configItem.set("configtype", "1");
        EntityStore.save(configItem);
        assertNull(FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode("FT_X"));
        assertNull(FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode("FT_NONE"));
    }

    /** Stored unique-code expressions shown with current names. */
    @Test
    void translatesUniqueCodesToNames() {
        DynamicObject formula = FormulaCatalogueData.formula("0", data.bonusItem, null);
        // Uses unique codes throughout; SL_OLD is listed as a dependency but matches no catalogue
        // item.
        formula.set("uniquecodeexp", "IF SL[SL_BASE] > 11 THEN RESULT = BR[DG_G] ( SL[SL_BASE] , 11 ) + SP[SP_RATE]"
                + " + SL[SL_OLD] ENDIF");
        formula.set("dependonsitem", "SL_BASE,SL_OLD");
        formula.set("dependonspitem", "SP_RATE");
        formula.set("dependondatagrade", "DG_G");
        EntityStore.save(formula);
        // Has no expression at all, to check that a failing formula does not stop the others.
        DynamicObject broken = FormulaCatalogueData.formula("0", data.bonusItem, null);
        broken.set("uniquecodeexp", null);
        broken.set("dependonsitem", "SL_BASE");
        EntityStore.save(broken);

        Map<Long, String> texts = new FormulaDataServiceHelper().getCurrentLangFormulaExpForList(
                new java.util.HashSet<>(java.util.Arrays.asList((Long) formula.getPkValue(), (Long) broken.getPkValue())));
        // Known codes become current names, grade result id 11 becomes its result name "Amount",
        // and the unknown SL_OLD is left as it stands.
        assertEquals("IF SL[Base pay] > 11 THEN RESULT = BR[Grade] ( SL[Base pay] , Amount ) + SP[Rate] + SL[SL_OLD]"
                + " ENDIF", texts.get((Long) formula.getPkValue()));
        // the formula without an expression fails and is left out
        assertEquals(1, texts.size());
    }
}

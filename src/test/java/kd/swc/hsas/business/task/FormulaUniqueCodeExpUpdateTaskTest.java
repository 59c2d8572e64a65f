/*
 * Tests the scheduled task that recomputes the stored unique-code expression of formulas tied to a
 * data grade, then disables its job and schedule. saveFormula sets each formula's uniquecodeexp to
 * "old", so any formula the task leaves alone keeps that value. The test covers a graded formula,
 * a formula with no data grade, and a graded formula that names an item missing from the catalogue
 * data.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaCatalogueData;
import kd.swc.hsbp.common.cache.SWCAppCache;

class FormulaUniqueCodeExpUpdateTaskTest {

    private FormulaCatalogueData data;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        data = new FormulaCatalogueData();
    }

    /**
     * Builds a formula on the catalogue's bonus item from the given source text and data grade,
     * then saves it.
     */
    private DynamicObject saveFormula(String originalExp, String dependOnDataGrade) {
        DynamicObject formula = FormulaCatalogueData.formula("0", data.bonusItem, originalExp);
        formula.set("uniquecodeexp", "old");
        formula.set("dependondatagrade", dependOnDataGrade);
        return EntityStore.save(formula);
    }

    /** Formulas on data grades get their unique-code expression again; the task disables itself. */
    @Test
    void recomputesUniqueCodeExpressions() {
        // The source mixes display names, a lower-case else branch, indentation and a trailing
        // comment so the rewrite has each case to handle.
        DynamicObject graded = saveFormula("IF SL[Base pay] > 1000 THEN\n  RESULT = BR[Grade](SL[Base pay], Amount)\n"
                + "else result = 0 // none\nENDIF", "DG_G");
        DynamicObject plain = saveFormula("RESULT = SL[Base pay]", null);
        DynamicObject wrong = saveFormula("RESULT = SL[Missing]", "DG_G");
        // The task runs under a context with user 1, set as the current context.
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        RequestContext.set(context);
        ScheduleServiceHelper.registerTask("t-h08", "job-h08", "sch-h08");
        FormulaUniqueCodeExpUpdateTask task = new FormulaUniqueCodeExpUpdateTask();
        task.setTaskId("t-h08");

        task.execute(context, new HashMap<>());

        // Item and grade names become codes and Amount becomes 11. Keywords are upper-cased,
        // indentation is dropped, parentheses and commas get single spaces, and the comment is
        // kept.
        assertEquals("IF SL[SL_BASE] > 1000 THEN\nRESULT = BR[DG_G] ( SL[SL_BASE] , 11 )\nELSE RESULT = 0 // none\nENDIF",
                EntityStore.peek("hsas_formula", graded.getPkValue()).getString("uniquecodeexp"));
        // The formula without a data grade and the one naming a missing item both keep "old".
        assertEquals("old", EntityStore.peek("hsas_formula", plain.getPkValue()).getString("uniquecodeexp"));
        assertEquals("old", EntityStore.peek("hsas_formula", wrong.getPkValue()).getString("uniquecodeexp"));
        ScheduleManager manager = ServiceFactory.getService(ScheduleManager.class);
        assertTrue(manager.getDisabledJobIds().contains("job-h08"));
        assertTrue(manager.getDisabledScheduleIds().contains("sch-h08"));
        // The task's cache holds no entry under this key once the task finishes.
        assertNull(SWCAppCache.get("formulaUniqueCodeExpUpdate").get("itemformula_1_0_0", java.util.Map.class));
    }
}

/*
 * Fills EntityStore with a small formula-editor catalogue when constructed: a numeric data type,
 * function types and definitions, two salary items, a fetch item with its configuration row, a
 * business item with properties, an attendance item, a support item, a data grade and an
 * accumulator. Records are saved in dependency order, so later records can hold the saved objects
 * of earlier ones, such as the function type, data type and item type. Most go through enabled(),
 * which marks them in use, created by GROUP_ORG and assigned to ORG. Tests read baseItem and
 * bonusItem to attach formulas, and use record() and formula() for unsaved objects they fill and
 * save themselves.
 */
package kd.swc.hsas.business.formula.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.constants.ProrationConstants;

/** Puts a small formula-editor catalogue into the store; records reach each other by reference. */
public final class FormulaCatalogueData {

    /** The org the catalogue is assigned to (use org); the group org above it created the records. */
    public static final long ORG = 20L;
    /**
     * Written as createorg by enabled() and on the hand-built allowance and grade records.
     */
    private static final long GROUP_ORG = 10L;

    /**
     * Calculation block "0"; the catalogue test puts its formula on this item and expects it to be
     * the only salary item listed.
     */
    public DynamicObject baseItem;
    /**
     * Calculation block "1"; a formula on this item sees both salary items in the hint test.
     */
    public DynamicObject bonusItem;

    /**
     * Reads keyValues in pairs: even positions are field names cast to String, odd positions their
     * values. An odd count fails on the last name with ArrayIndexOutOfBoundsException. The object
     * is not saved.
     */
    public static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /**
     * Returns the object from EntityStore.save, which the constructor then stores as a reference
     * in later records.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        return EntityStore.save(record(entity, keyValues));
    }

    /** status C, enable 1, created by the group org for ORG, plus the given fields. */
    private static DynamicObject enabled(String entity, Object... keyValues) {
        // The fixed fields are set after keyValues, so they override any field of the same name
        // passed in.
        DynamicObject object = record(entity, keyValues);
        object.set("status", "C");
        object.set("enable", "1");
        object.set("createorg", GROUP_ORG);
        object.set("useorg", ORG);
        return EntityStore.save(object);
    }

    public FormulaCatalogueData() {
        // The single numeric data type that every item below points to.
        DynamicObject num = save("hsbs_datatype", "showtype", "num");
        DynamicObject funcType = save("hsbs_functype", "number", "FT01", "name", "Math", "index", 1);
        // Built with record() rather than enabled(), so MAX has no createorg or useorg. Its two
        // entry rows must be added before the save and give it two BigDecimal parameters.
        DynamicObject max = record("hsbs_funcdefine", "name", "MAX", "number", "max", "uniquecode", "FC_MAX",
                "functype", funcType, "funcdatatype", "BigDecimal", "index", 1, "status", "C", "enable", "1");
        max.getDynamicObjectCollection("entryentity").addNew().set("paramdatatype", "BigDecimal");
        max.getDynamicObjectCollection("entryentity").addNew().set("paramdatatype", "BigDecimal");
        EntityStore.save(max);
        DynamicObject prorationType = record("hsbs_functype", "number", "FT99", "name", "Proration", "index", 9);
        // The key is set before saving so DAYRATE falls under this function type; the tests expect
        // only MAX for an ordinary formula and two functions for a proration formula.
        prorationType.setPkValue(ProrationConstants.PRORATION_FUNC_TYPE_ID);
        EntityStore.save(prorationType);
        enabled("hsbs_funcdefine", "name", "DAYRATE", "number", "dayrate", "uniquecode", "FC_DAYRATE",
                "functype", prorationType, "funcdatatype", "BigDecimal", "index", 2);

        // Its name "Fixed" shows up as salaryitemtype_name in the catalogue.
        DynamicObject itemType = save("hsbs_salaryitemtype", "number", "SIT01", "name", "Fixed", "index", 1);
        baseItem = enabled("hsbs_salaryitem", "number", "S001", "name", "Base pay", "uniquecode", "SL_BASE",
                "salaryitemtype", itemType, "datatype", num, "calblock", "0", "index", 1);
        bonusItem = enabled("hsbs_salaryitem", "number", "S002", "name", "Bonus", "uniquecode", "SL_BONUS",
                "salaryitemtype", itemType, "datatype", num, "calblock", "1", "index", 2);

        DynamicObject days = enabled("hsbs_fetchitem", "number", "F001", "name", "Days", "uniquecode", "FT_DAYS",
                "datatype", num, "index", 1);
        // This enabled configuration row is what makes "Days" appear; the proration test deletes
        // it and then expects no fetch item.
        save("hsbs_fetchconfigitem", "fetchitem", days, "enable", "1");

        DynamicObject level = save("hsbs_bizitemprop", "name", "Level", "number", "P001", "propuniquecode",
                "BSP_LVL", "datatype", num);
        // Built by hand because the property rows must be added before the single save.
        DynamicObject allowance = record("hsbs_bizitem", "number", "B001", "name", "Allowance", "uniquecode",
                "BS_ALW", "datatype", num, "classification", "0", "index", 1, "status", "C", "enable", "1",
                "createorg", GROUP_ORG, "useorg", ORG);
        allowance.getDynamicObjectCollection("bizitempropentry").addNew().set("bizitemprop", level);
        // a property deleted since: the row stays behind without its property
        allowance.getDynamicObjectCollection("bizitempropentry").addNew().set("bizitemprop", null);
        EntityStore.save(allowance);
        // attitemtype "3" is the value the catalogue test maps to the expected bizTypeName.
        enabled("hsbs_attbizitem", "number", "A001", "name", "Overtime", "uniquecode", "BS_OT", "datatype", num,
                "classification", "1", "attitemtype", "3", "index", 1);
        enabled("hsbs_supportitem", "number", "P001", "name", "Rate", "uniquecode", "SP_RATE", "datatype", num,
                "index", 1);

        // Used as the value type of the grade's result row.
        DynamicObject amountType = save("hsbs_gradevaltype", "number", "1", "name", "Amount");
        // One condition row (id 1) and one result row (id 11). The tests expect the catalogue key
        // "Grade_Amount" and the id "DG01_11", built from the grade number and the result id.
        DynamicObject grade = record("hsas_datagrade", "number", "DG01", "name", "Grade", "uniquecode", "DG_G",
                "iscurrentversion", "1", "index", 1, "status", "C", "enable", "1", "createorg", GROUP_ORG,
                "useorg", ORG);
        DynamicObject condition = grade.getDynamicObjectCollection("conditionentryidentify").addNew();
        condition.set("conditionitemname", "Years");
        condition.set("conditionid", 1L);
        condition.set("seq", 1);
        DynamicObject result = grade.getDynamicObjectCollection("resultentryidentify").addNew();
        result.set("resultitemname", "Amount");
        result.set("resultid", 11L);
        result.set("resultvaltype", amountType);
        result.set("seq", 1);
        EntityStore.save(grade);
        enabled("hsas_accumulator", "number", "AC01", "name", "YTD", "uniquecode", "AC_YTD", "datatype", num);
    }

    /** An hsas_formula of the given use type on the given salary item (may be null). */
    public static DynamicObject formula(String useType, DynamicObject salaryItem, String originalExp) {
        // Unsaved; the tests pass usetype "0" for an ordinary formula and "1" for a proration
        // formula, and save it themselves when needed.
        return record("hsas_formula", "name", "F", "number", "F01", "usetype", useType, "salaryitem", salaryItem,
                "originalexp", originalExp);
    }
}

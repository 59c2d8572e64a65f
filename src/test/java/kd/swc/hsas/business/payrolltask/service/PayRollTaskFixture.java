/*
 * Fills the EntityStore with a payroll group linked to one scene, along with the rule, list rule,
 * list view, period type and two periods they refer to. For the group, scene, rule, list rule and
 * view it saves both a base row and a version row whose boid holds the base key. The constructor
 * saves new rows on every call, so it must run after the store is cleared. Tests then read the
 * fields directly or call source() for an unsaved task draft built from them.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** A payroll group with one scene, their versions, rule, list rule and view, period type and periods. */
class PayRollTaskFixture {

    /**
     * First and last day of the main period; versions start at jan1, and tests move end dates
     * before or after it to make versions invalid.
     */
    final Date jan1 = SWCDateTimeUtils.parseDate((Object) "2026-01-01");
    final Date jan31 = SWCDateTimeUtils.parseDate((Object) "2026-01-31");
    DynamicObject group;
    DynamicObject groupV;
    DynamicObject scene;
    DynamicObject sceneV;
    DynamicObject rule;
    DynamicObject ruleV;
    DynamicObject listRule;
    DynamicObject view;
    DynamicObject viewV;
    DynamicObject periodType;
    DynamicObject dec;
    DynamicObject period;

    /**
     * Field names and values alternate in pairs, and the stored object is returned so its key can
     * be linked from other rows.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject object = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return EntityStore.save(object);
    }

    /**
     * The new object has the same entity type but only the primary key set, so links made with it
     * point at the row without copying its other fields.
     */
    static DynamicObject ref(DynamicObject object) {
        DynamicObject ref = new DynamicObject(object.getDataEntityType());
        ref.setPkValue(object.getPkValue());
        return ref;
    }

    PayRollTaskFixture() {
        rule = save("hsas_calrule", "name", "Rule", "status", "C", "enable", "1");
        // Version rows carry boid = base key, iscurrentversion 0, datastatus 1 and bsed jan1; a
        // task whose end date falls before jan1 finds no valid version.
        ruleV = save("hsas_calrule", "boid", rule.getPkValue(), "iscurrentversion", "0", "datastatus", "1", "bsed", jan1);
        listRule = save("hsas_callistrule", "status", "C", "enable", "1");
        save("hsas_callistrule", "boid", listRule.getPkValue(), "iscurrentversion", "0", "datastatus", "1", "bsed", jan1);
        view = save("hsas_callistview", "status", "C", "enable", "1");
        viewV = save("hsas_callistview", "boid", view.getPkValue(), "iscurrentversion", "0", "datastatus", "1",
                "bsed", jan1);
        periodType = save("hsbs_calperiodtype", "name", "Monthly", "status", "C", "enable", "1");
        // dec is the period just before the main one, and getAttDateRange is expected to return it
        // when the scene's matchattperiod is 1.
        dec = save("hsbs_calperiod", "name", "2025-12", "periodtypeid", periodType.getPkValue(),
                "startdate", SWCDateTimeUtils.parseDate((Object) "2025-12-01"), "enddate", SWCDateTimeUtils.parseDate((Object) "2025-12-31"));
        period = save("hsbs_calperiod", "name", "2026-01", "periodtypeid", periodType.getPkValue(), "startdate", jan1,
                "enddate", jan31, "ratedate", jan31, "paydate", jan31, "perioddate", jan1);
        // islimitadd true is set only here in the fixture, so a saved task showing it true got it
        // from the scene.
        scene = save("hsas_payrollscene", "name", "Normal", "status", "C", "enable", "1", "islimitadd", Boolean.TRUE,
                "callistrule", ref(listRule), "callistview", ref(view));
        sceneV = save("hsas_payrollscene", "boid", scene.getPkValue(), "datastatus", "1", "callistrule", ref(listRule),
                "callistview", ref(view), "calrule", ref(rule), "periodtype", ref(periodType), "aftercal", "1",
                "isenableatt", Boolean.FALSE, "matchattperiod", "1");
        group = save("hsas_payrollgrp", "name", "Staff", "status", "C", "enable", "1");
        // The group version is built by hand because it needs a scene entry before saving; country
        // 86 and the entry's ishandleproration true are the values the saved task is expected to
        // carry.
        groupV = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hsas_payrollgrp"));
        groupV.set("boid", group.getPkValue());
        groupV.set("iscurrentversion", "0");
        groupV.set("datastatus", "1");
        groupV.set("bsed", jan1);
        groupV.set("country", 86L);
        groupV.set("org", save("bos_org", "name", "HQ"));
        DynamicObject entry = groupV.getDynamicObjectCollection("payrollsceneentry").addNew();
        entry.set("payrollscene", ref(scene));
        entry.set("ishandleproration", Boolean.TRUE);
        groupV = EntityStore.save(groupV);
        // The base group gets its own scene entry and is saved again so the stored row includes
        // it.
        group.getDynamicObjectCollection("payrollsceneentry").addNew().set("payrollscene", ref(scene));
        EntityStore.save(group);
    }

    /** The object a task-creation form hands over. */
    DynamicObject source() {
        // Fields hold full fixture objects rather than key-only references, and the draft is never
        // saved here; addPayrollTask is the call expected to store it.
        DynamicObject src = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hsas_calpayrolltask"));
        src.set("name", "Jan payroll");
        src.set("tasktype", "1");
        src.set("payrollgroup", group);
        src.set("payrollgroupv", groupV);
        src.set("payrollscene", scene);
        src.set("payrollscenev", sceneV);
        src.set("callistviewv", viewV);
        src.set("period", period);
        src.set("calrulev", ruleV);
        return src;
    }
}

/*
 * Tests the calculation-step wizard helper. It covers choosing a task's wizard configuration from
 * payroll group and scene, three validation passes over a configuration's step tree and jump
 * rules, and clearing unused step settings. It also covers building display data, resolving
 * metadata paths and property types, pruning field trees by type, and reading list toolbar
 * buttons. Configurations are mostly built in memory with rec and row and never saved, so the
 * helper is exercised on unsaved objects. Each test resets the store and installs a fresh request
 * context, because button captions depend on the request language.
 */
package kd.swc.hsas.business.calstep;

import static kd.swc.hsas.business.StoreRows.rec;
import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.row;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.orm.store.EntityStore;

class CalStepHelperTest {

    /**
     * This one entity number serves both as a record type and as the metadata source for filter,
     * path and button lookups.
     */
    private static final String TASK = "hsas_calpayrolltask";

    @BeforeEach
    void clear() {
        EntityStore.clear();
        // A new context per test undoes the English language that toolbarButtons sets.
        RequestContext.set(new RequestContext());
    }

    /**
     * Saves a step configuration; in these tests status "C" with enable "1" is a usable one, and
     * enable "0" a disabled one.
     */
    private static DynamicObject cfg(String status, String enable) {
        return save("hsas_calstepcfg", "status", status, "enable", enable);
    }

    /** The group's scene entry configuration wins, the scene's is the fallback, a disabled one is ignored. */
    @Test
    void attachesWizardConfigurationToTask() {
        assertTrue(CalStepHelper.isEnableCalstep());
        DynamicObject own = cfg("C", "1");
        DynamicObject sceneCfg = cfg("C", "1");
        // scene1 has a configuration of its own, but the group's entry row for scene1 names
        // another one, which is expected to win.
        DynamicObject scene1 = save("hsas_payrollscene", "calstepcfg", cfg("C", "1"));
        DynamicObject scene2 = save("hsas_payrollscene", "calstepcfg", sceneCfg);
        DynamicObject scene3 = save("hsas_payrollscene", "calstepcfg", cfg("C", "0"));
        DynamicObject group = rec("hsas_payrollgrp");
        row(group, "payrollsceneentry", "payrollscene", ref(scene1), "calstepcfg", own);
        // The scene2 entry row has no configuration, so the scene's own sceneCfg is expected as
        // the fallback.
        row(group, "payrollsceneentry", "payrollscene", ref(scene2));
        EntityStore.save(group);
        long groupId = (Long) group.getPkValue();

        DynamicObject task = rec(TASK);
        CalStepHelper.setCalStepCfg(task, groupId, (Long) scene1.getPkValue());
        assertEquals(own.getPkValue(), task.getDynamicObject("calstepcfg").getPkValue());
        CalStepHelper.setCalStepCfg(task, groupId, (Long) scene2.getPkValue());
        assertEquals(sceneCfg.getPkValue(), task.getDynamicObject("calstepcfg").getPkValue());
        // scene3 is not in the group and its configuration is disabled, so the task keeps the
        // value set by the previous call.
        CalStepHelper.setCalStepCfg(task, groupId, (Long) scene3.getPkValue());
        assertEquals(sceneCfg.getPkValue(), task.getDynamicObject("calstepcfg").getPkValue());
        // setCalStepCfg only fills the field on the object; the task is never written to the
        // store.
        assertNull(EntityStore.peek(TASK, task.getPkValue()));
    }

    /**
     * Adds a cfgtreeent row; pid 0 marks a top-level step, otherwise pid is the parent row's id.
     * The description concatenates both names, so a null name becomes the text "null", as in
     * desc-nulla1 below.
     */
    private static DynamicObject step(DynamicObject cfg, long pid, String stepName, String subStepName) {
        return row(cfg, "cfgtreeent", "pid", pid, "stepname", stepName, "substepname", subStepName, "stepdesc",
            "desc-" + stepName + subStepName);
    }

    /** Step 1: empty number, empty and duplicate step / sub-step names. */
    @Test
    void checkStep1ReportsNamesAndNumber() {
        // The configuration has a name but no number, which is why the number message comes first
        // below.
        DynamicObject cfg = rec("hsas_calstepcfg", "name", "向导");
        // Two top-level steps named A (rows 1 and 2) and one with an empty name (row 3). Under A
        // there are two sub-steps named s (1.1 and 1.2) and one empty sub-step (1.3).
        DynamicObject a = step(cfg, 0L, "A", null);
        step(cfg, 0L, "A", null);
        step(cfg, 0L, "", null);
        long aId = (Long) a.getPkValue();
        step(cfg, aId, null, "s");
        step(cfg, aId, null, "s");
        step(cfg, aId, null, "");

        // The expected order is: the number message, then the sub-step messages (empty, then
        // duplicate), then the step messages (empty, then duplicate).
        assertEquals(Arrays.asList("编码不能为空。", "算发薪向导第1.3行子步骤名称为空。",
            "向导步骤“A”下的子步骤1.1、1.2：子步骤名称“s”重复，请调整。", "算发薪向导第3行向导步骤名称为空。",
            "向导步骤1、2:向导步骤名称“A”重复，请调整。"), CalStepHelper.checkStep1(cfg));
        // A configuration with nothing filled in reports missing name, missing number and no
        // steps.
        assertEquals(Arrays.asList("名称不能为空。", "编码不能为空。", "向导步骤不能为空。"),
            CalStepHelper.checkStep1(rec("hsas_calstepcfg")));
    }

    /** Step 2: leaf steps lacking entity / switched-on filter fields, and filter conditions that fail. */
    @Test
    void checkStep2ReportsLeafSteps() {
        // The step entity points at the task entity, so filter fields are resolved against the
        // task metadata.
        DynamicObject bill = rec("hsas_calstepentity", "entity", rec("bos_entityobject", "number", TASK));
        DynamicObject cfg = rec("hsas_calstepcfg");
        DynamicObject parent = step(cfg, 0L, "P", null);
        // A sub-step with no entity is a leaf missing a required value.
        row(cfg, "cfgtreeent", "pid", parent.getPkValue(), "substepname", "noentity");
        // The person filter is switched on with a target but no calpersonfield, which makes this
        // step incomplete.
        row(cfg, "cfgtreeent", "pid", 0L, "stepname", "nofield", "entity", bill, "iscalpersonfilter", true,
            "calpersontarget", "x");
        // Its filter names org.nosuch, which the task metadata lacks, so it gets its own message
        // naming the missing field.
        row(cfg, "cfgtreeent", "pid", 0L, "stepname", "badfilter", "entity", bill, "isperiodfilter", false,
            "filtercondition", "{\"filterRow\":[{\"fieldName\":\"org.nosuch\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}");
        // Task filter settings are filled in and the filter uses an existing entry path, so this
        // step gets no message. Parent P is not reported either, since it is not a leaf.
        row(cfg, "cfgtreeent", "pid", 0L, "stepname", "ok", "entity", bill, "istaskfilter", true,
            "tasktarget", "t", "taskfield", "f",
            "filtercondition", "{\"filterRow\":[{\"fieldName\":\"entryentity.mulorg.number\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}");

        List<String> messages = CalStepHelper.checkStep2(cfg);
        // The messages are compared as sets, so only the wording of each message matters. Both
        // incomplete steps share one message, with nofield listed before noentity.
        assertEquals(new HashSet<>(Arrays.asList(
            "“nofield”、“noentity”：步骤存在必填项未填写，请及时维护。",
            "“badfilter”：Field org.nosuch does not exist in hsas_calpayrolltask.")), new HashSet<>(messages));
    }

    /** Step 3: jump rules missing status/step and task statuses chosen twice (by caption). */
    @Test
    void checkStep3ReportsJumpRules() {
        DynamicObject cfg = rec("hsas_calstepcfg");
        // Row 1 selects statuses 1 and 2. Row 2 picks status 2 again and has stepentid 0, so it is
        // reported as incomplete, and status 2 is reported as chosen twice, named by its caption.
        row(cfg, "stepdefpageent", "caltaskstatus", "1,2", "stepentid", 5L);
        row(cfg, "stepdefpageent", "caltaskstatus", "2", "stepentid", 0L);
        assertEquals(Arrays.asList("默认跳转规则第2行存在必填项未填写，请及时维护。",
            "默认跳转规则配置中的薪资核算任务状态“待核算”被重复选择，请确认调整。"), CalStepHelper.checkStep3(cfg));
    }

    /** Parents lose entity/filter settings, leaves lose the settings of switched-off filters. */
    @Test
    void removeUnusedInfoCleansSteps() {
        DynamicObject cfg = rec("hsas_calstepcfg");
        // The parent has an entity, a switched-on person filter, a condition and a period start
        // field, none of which a parent keeps.
        DynamicObject parent = row(cfg, "cfgtreeent", "pid", 0L, "entity", rec("hsas_calstepentity"),
            "iscalpersonfilter", true, "filtercondition", "{}", "periodstartfield", "x");
        // In the leaf the task filter is off but has a target, the person filter is on with a
        // field, and the period filter is off with fields set.
        DynamicObject leaf = row(cfg, "cfgtreeent", "pid", parent.getPkValue(), "istaskfilter", false,
            "tasktarget", "t", "iscalpersonfilter", true, "calpersonfield", "f", "isperiodfilter", false,
            "periodstartfield", "x", "periodtarget", "p");
        CalStepHelper.removeUnusedInfo(cfg);
        assertNull(parent.get("entity"));
        assertFalse(parent.getBoolean("iscalpersonfilter"));
        assertNull(parent.get("filtercondition"));
        // periodstartfield is reset to "startdate" on both the parent and the leaf, whatever it
        // held before.
        assertEquals("startdate", parent.getString("periodstartfield"));
        assertNull(leaf.get("tasktarget"));
        // calpersonfield survives because its filter is switched on.
        assertEquals("f", leaf.getString("calpersonfield"));
        assertEquals("startdate", leaf.getString("periodstartfield"));
        assertNull(leaf.get("periodtarget"));
    }

    /** Step parameters for the wizard display. */
    @Test
    @SuppressWarnings("unchecked")
    void customDataForDisplay() {
        DynamicObject cfg = rec("hsas_calstepcfg");
        DynamicObject a = step(cfg, 0L, "A", null);
        step(cfg, 0L, "B", null);
        DynamicObject sub = step(cfg, (Long) a.getPkValue(), null, "a1");

        Map<String, Object> data = CalStepHelper.getCustomData(cfg);
        // isPre comes back as Boolean.FALSE for this configuration.
        assertEquals(Boolean.FALSE, data.get("isPre"));
        List<Map<String, Object>> steps = (List<Map<String, Object>>) data.get("steps");
        assertEquals(Arrays.asList("A", "B"), steps.stream().map(s -> s.get("name")).collect(Collectors.toList()));
        // A, which has a sub-step, is reported not enabled, and the leaf step B is reported
        // enabled.
        assertEquals(Arrays.asList(false, true), steps.stream().map(s -> s.get("enable")).collect(Collectors.toList()));
        Map<String, Object> subStep = ((List<Map<String, Object>>) steps.get(0).get("subSteps")).get(0);
        // The sub-step id is its row's primary key rendered as a string.
        assertEquals(String.valueOf(sub.getPkValue()), subStep.get("id"));
        assertEquals("desc-nulla1", subStep.get("desc"));
        // supplement defaults to an empty string, not null.
        assertEquals("", subStep.get("supplement"));
    }

    /** Filter-panel fields, filter paths, display paths and coarse types from the metadata. */
    @Test
    void metadataPathsAndTypes() {
        // The task form exposes exactly these two filter-panel fields, in this order; an unknown
        // form gives null.
        assertEquals(Arrays.asList("taskstatus", "org.name"), CalStepHelper.getCommonFilterColums(TASK).stream()
            .map(Control::getKey).collect(Collectors.toList()));
        assertNull(CalStepHelper.getCommonFilterColums("hsas_nosuchform"));
        MainEntityType type = CalStepHelper.getEntityTypeByBillId(TASK);
        // The returned type is the same cached instance the metadata cache hands out.
        assertSame(EntityMetadataCache.getDataEntityType(TASK), type);
        // The multi-basedata segment mulorg gets fbasedataid inserted before its property.
        assertEquals("entryentity.mulorg.fbasedataid.number", CalStepHelper.dealFieldForFilter("entryentity.mulorg.number", type));
        // The unknown segment bogus is dropped, turning org.bogus.number into org.number.
        assertEquals("org.number", CalStepHelper.dealFieldForFilter("org.bogus.number", type));
        // The display path joins the caption of each segment with a dot.
        assertEquals("算发薪管理组织.名称", CalStepHelper.getPathNamebyNumber(type, "org.name"));
        // Index 1 skips the leading "t" segment. taskstatus resolves to ComboProp and org to
        // DecimalProp, isdefault resolves to BooleanProp inside the entry's row type, and the
        // entry itself gives null.
        assertEquals("ComboProp", CalStepHelper.getTypeByPath(1, type, "t.taskstatus".split("\\.")));
        assertEquals("DecimalProp", CalStepHelper.getTypeByPath(1, type, "t.org".split("\\.")));
        assertEquals("BooleanProp", CalStepHelper.getTypeByPath(1,
            ((kd.bos.entity.property.EntryProp) type.getProperty("entryentity")).getDynamicCollectionItemPropertyType(),
            "t.isdefault".split("\\.")));
        assertNull(CalStepHelper.getTypeByPath(1, type, "t.entryentity".split("\\.")));
    }

    /**
     * The ids are dot paths whose first segment "t" stands for the root, matching how
     * getTypeByPath is called with index 1.
     */
    private static TreeNode tree() {
        TreeNode root = new TreeNode("", "t", "task");
        root.addChild(new TreeNode("t", "t.name", "name"));
        root.addChild(new TreeNode("t", "t.startdate", "start"));
        TreeNode org = new TreeNode("t", "t.org", "org");
        org.addChild(new TreeNode("t.org", "t.org.number", "number"));
        root.addChild(org);
        return root;
    }

    /** The field tree is typed and pruned of nodes not matching the wanted type. */
    @Test
    void fieldTreePrunedByType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(TASK);
        TreeNode text = tree();
        // Pruning for text keeps name and keeps org because its child number is text, while
        // startdate is dropped. Surviving leaves carry their type as node data.
        CalStepHelper.deleteNotFitNode(text, type, "TextProp");
        assertEquals(Arrays.asList("t.name", "t.org"), text.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("TextProp", text.getChildren().get(1).getChildren().get(0).getData());
        TreeNode date = tree();
        // Pruning for dates keeps only startdate; org goes because no node below it is a date.
        CalStepHelper.deleteNotFitNode(date, type, "DateTimeProp");
        assertEquals(Arrays.asList("t.startdate"), date.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        TreeNode all = tree();
        // An empty wanted type prunes nothing, so all three children remain.
        CalStepHelper.deleteNotFitNode(all, type, "");
        assertEquals(3, all.getChildren().size());
        List<String> notFit = new ArrayList<>();
        // With a null type, filterNode returns false and collects no unfit nodes.
        assertFalse(CalStepHelper.filterNode(all, null, notFit));
        assertTrue(notFit.isEmpty());
    }

    /** List toolbar buttons with an operation, named in the request language. */
    @Test
    void toolbarButtons() {
        Map<String, String> buttons = CalStepHelper.getBtnInfo(TASK);
        // Only the two buttons with an operation come back, and the key order is asserted, so the
        // map must keep insertion order.
        assertEquals(Arrays.asList("tbladdnew", "tbldelete"), new ArrayList<>(buttons.keySet()));
        assertEquals("删除", buttons.get("tbldelete"));
        RequestContext context = new RequestContext();
        // With the language switched to English, tbladdnew gets an English caption while tbldelete
        // keeps the same caption as before.
        context.setLang(Lang.en_US);
        RequestContext.set(context);
        assertEquals("New", CalStepHelper.getBtnInfo(TASK).get("tbladdnew"));
        assertEquals("删除", CalStepHelper.getBtnInfo(TASK).get("tbldelete"));
        // An unknown form gives an empty map here, whereas getCommonFilterColums gives null.
        assertTrue(CalStepHelper.getBtnInfo("hsas_nosuchform").isEmpty());
    }
}

/*
 * Exercises SWCPayRollSceneService against the in-memory EntityStore, which each test starts
 * empty. Rows are saved through the save helper and read back through ids. ids runs the service's
 * filters through SWCDataServiceHelper, so the filter assertions compare primary keys of rows
 * created in the same test. Other tests check the error map built from border entry rows, the
 * look-ups resolved from scheme, scene and task ids, and the form helpers acting on a FormView
 * wired with controls and a plugin.
 */
package kd.swc.hsas.business.payrollscene.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class SWCPayRollSceneServiceTest {

    /**
     * Built from the instance factory once per test instance; the service holds no test data, so
     * sharing it across assertions within a test is harmless.
     */
    private final SWCPayRollSceneService service = SWCPayRollSceneService.createInstance();

    @BeforeEach
    void setUp() {
        // Clearing the store before every test keeps rows from one test out of another's id lists
        // and counts; the size-two check in commonF7Filter depends on only this test's two list
        // rules being present.
        EntityStore.clear();
    }

    /**
     * Arguments must come as field name followed by value, and an odd count makes pairs[i + 1] run
     * past the array; the returned object is the stored one, whose primary key the assertions
     * compare against.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return EntityStore.save(object);
    }

    /**
     * Selects only id through SWCDataServiceHelper and collects the primary keys in query order,
     * so assertions compare key lists rather than whole objects.
     */
    private List<Object> ids(String entity, QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("id", new QFilter[] {filter})) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    void commonF7Filter() {
        // An untyped object is enough here because the service reads only the org and country
        // fields named in the call.
        DynamicObject scene = new DynamicObject();
        scene.set("org", save("bos_org", "name", "HQ"));
        scene.set("country", 86L);
        // The org id is read through the dotted path on the saved org object, giving the key the
        // rules below are created under.
        long org = scene.getLong("org.id");
        // Only this rule matches on org, country and enable together; each of the next three
        // differs in exactly one of them (other org, country 1, enable 0), so a single-key result
        // shows all three conditions are applied.
        DynamicObject ok = save("hsas_calrule", "enable", "1", "status", "C", "createorg", org, "country", 86L);
        save("hsas_calrule", "enable", "1", "status", "C", "createorg", 2L, "country", 86L);
        save("hsas_calrule", "enable", "1", "status", "C", "createorg", org, "country", 1L);
        save("hsas_calrule", "enable", "0", "status", "C", "createorg", org, "country", 86L);
        assertEquals(Collections.singletonList(ok.getPkValue()),
                ids("hsas_calrule", service.getCommonQFilter(scene, "org", "country", "calrule")));

        // With a null country field, the list rules, which carry no country, are matched by org
        // alone, and the rule of org 2 is left out.
        DynamicObject listRule = save("hsas_callistrule", "enable", "1", "status", "C", "org", org);
        save("hsas_callistrule", "enable", "1", "status", "C", "org", 2L);
        assertEquals(Collections.singletonList(listRule.getPkValue()),
                ids("hsas_callistrule", service.getCommonQFilter(scene, "org", null, "callistrule")));
        // For an unrecognised key both list rules come back, including the other org's, so the org
        // condition is not applied for that key.
        assertEquals(2, ids("hsas_callistrule", service.getCommonQFilter(scene, "org", null, "unknown")).size());
    }

    /**
     * Appends a row with its sequence, attach condition and calculation style, plus one
     * multi-base-data sub-row per business item holding the item under fbasedataid.
     */
    private DynamicObject borderRow(DynamicObjectCollection rows, int seq, String attach, DynamicObject style,
                                    DynamicObject... bizItems) {
        DynamicObject row = rows.addNew();
        row.set("seq", seq);
        row.set("attachcondition", attach);
        row.set("salarycalcstyle", style);
        for (DynamicObject item : bizItems) {
            row.getDynamicObjectCollection("calbordermulbd").addNew().set("fbasedataid", item);
        }
        return row;
    }

    @Test
    void borderEntryErrors() {
        // Each pair differs in one property: the Daily style has status A instead of C, and the
        // Leave item has enable 0, so each name in the error map points to a single record.
        DynamicObject goodStyle = save("hsas_salarycalcstyle", "name", "Monthly", "status", "C", "enable", "1");
        DynamicObject badStyle = save("hsas_salarycalcstyle", "name", "Daily", "status", "A", "enable", "1");
        DynamicObject goodItem = save("hsbs_bizitem", "name", "Bonus", "status", "C", "enable", "1");
        DynamicObject badItem = save("hsbs_bizitem", "name", "Leave", "status", "C", "enable", "0");
        DynamicObjectCollection rows = new DynamicObject().getDynamicObjectCollection("calborderentry");
        borderRow(rows, 1, "1", goodStyle, goodItem, badItem);
        borderRow(rows, 2, "1", badStyle);
        // Row 3 has attach condition 0 and a valid style, and none of the expected error values
        // refers to it.
        borderRow(rows, 3, "0", goodStyle);

        // Offending records are reported by name: Daily under salarycalcstyle.id for the style and
        // Leave under errMulBd for the item.
        Map<String, String> errors = service.getErrMarkAndInfoMap(rows);
        assertEquals("2", errors.get("calbordermulbd"));
        assertEquals("Daily", errors.get("salarycalcstyle.id"));
        assertEquals("Leave", errors.get("errMulBd"));
        assertTrue(service.getErrMarkAndInfoMap(new DynamicObjectCollection()).isEmpty());
        // Removing the second row (the Daily style) and the first row's second item (Leave) leaves
        // only valid references, so the map must come back empty.
        rows.remove(1);
        rows.get(0).getDynamicObjectCollection("calbordermulbd").remove(1);
        assertTrue(service.getErrMarkAndInfoMap(rows).isEmpty());
    }

    @Test
    void sceneFieldsAuditedAndEnabled() {
        // The rule is disabled, the period type passes, and the slip view has status A; the result
        // lists the failing fields as keys with the .id suffix.
        DynamicObject rule = save("hsas_calrule", "status", "C", "enable", "0");
        DynamicObject type = save("hsbs_calperiodtype", "status", "C", "enable", "1");
        DynamicObject slip = save("hsbs_salaryslipview", "status", "A", "enable", "1");
        DynamicObject scene = new DynamicObject();
        scene.set("calrule", rule);
        scene.set("periodtype", type);
        scene.set("salaryslipview", slip);
        // With lssuepayslip false the slip view is not reported, so only calrule.id is returned;
        // setting it true adds salaryslipview.id after calrule.id, in that order.
        scene.set("lssuepayslip", Boolean.FALSE);
        assertEquals(Collections.singletonList("calrule.id"), service.checkFieldsAuditAndEnable(scene));
        scene.set("lssuepayslip", Boolean.TRUE);
        assertEquals(Arrays.asList("calrule.id", "salaryslipview.id"), service.checkFieldsAuditAndEnable(scene));
    }

    @Test
    void configurationLookUps() {
        // One scene links the scheme and the gen-biz-data config, and one task points at the scene
        // through payrollscenev, so every look-up below leads from a scheme, scene or task id back
        // to these same rows.
        DynamicObject scheme = save("hsas_schemeaftercal", "number", "S1", "calapprove", Boolean.TRUE);
        DynamicObject genBiz = save("hsas_genbizdata", "isautogenbsed", Boolean.TRUE, "datetype", "2");
        DynamicObject scene = save("hsas_payrollscene", "schemeaftercal", scheme, "genbizdata", genBiz);
        long taskId = (Long) save("hsas_calpayrolltask", "payrollscenev", scene, "startdate",
                kd.swc.hsbp.common.util.SWCDateTimeUtils.parseDate((Object) "2026-01-01")).getPkValue();

        assertEquals("S1", service.getSchemeAfterCalObjById((Long) scheme.getPkValue()).getString("number"));
        assertEquals(scheme.getPkValue(), service.getSceneSchemeAfterCalObj((Long) scene.getPkValue()).get("id"));
        assertEquals("S1", service.getAfterCalObjByTask(taskId).getString("number"));
        assertEquals("2", service.getGenBizDataConfBySceneId((Long) scene.getPkValue()).getString("datetype"));
        assertEquals("2", service.getGenBizDataConfByTaskId(taskId).getString("datetype"));
        // Date.getYear counts years from 1900, so 1900 is added back before comparing with the
        // calendar year.
        assertEquals(2026, service.getTaskDateInfo(taskId).getDate("startdate").getYear() + 1900);
        // Ids with no stored row give null rather than an exception, for the task, scene and
        // scheme look-ups alike.
        assertNull(service.getAfterCalObjByTask(-1L));
        assertNull(service.getGenBizDataConfBySceneId(-1L));
        assertNull(service.getSchemeAfterCalObjById(-1L));
    }

    /**
     * Being both a form plugin and an F7 listener lets one object own the view and serve as the
     * listener the service registers.
     */
    static class ScenePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    }

    @Test
    void formHelpers() {
        // The page id scene-page is later joined to the popup's form id to build the page-cache
        // key checked below.
        FormView view = new FormView("scene-page");
        BasedataEdit calRule = new BasedataEdit("calrule");
        BasedataEdit country = new BasedataEdit("country");
        MainOrgEdit org = new MainOrgEdit("org");
        TextEdit number = new TextEdit("number");
        view.putControl("calrule", calRule);
        view.putControl("country", country);
        view.putControl("org", org);
        view.putControl("number", number);
        ScenePlugin plugin = new ScenePlugin();
        plugin.setView(view);

        // The plugin must become the first before-F7 listener on each named control, and controls
        // not named keep none.
        service.multiSetBeforeF7SelectListener(plugin, "calrule", "country");
        assertSame(plugin, calRule.getBeforeF7SelectListeners().get(0));
        assertSame(plugin, country.getBeforeF7SelectListeners().get(0));

        // The popup is recorded on the view as a FormShowParameter; the test expects Modal show
        // type, the custom parameter passed through, and a close callback whose action id equals
        // the form id.
        service.openPopupOfF7Name("hsas_calrule_f7", plugin, Collections.singletonMap("k", "v"), true);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(Arrays.asList("hsas_calrule_f7", ShowType.Modal, "v", "hsas_calrule_f7"), Arrays.asList(
                shown.getFormId(), shown.getOpenStyle().getShowType(), shown.getCustomParams().get("k"),
                shown.getCloseCallBack().getActionId()));
        assertNotNull(shown.getPageId());
        // The cache key is the form id followed by the view's page id, hsas_calrule_f7 plus
        // scene-page, and its value is the popup's page id.
        assertEquals(shown.getPageId(), plugin.getPageCache().get("hsas_calrule_f7scene-page"));

        // Without the ishis custom parameter org stays enabled; with ishis true, org, number and
        // country are disabled while calrule stays editable.
        service.lockCommonFields(view);
        assertTrue(org.isEnable());
        view.getFormShowParameter().setCustomParam("ishis", Boolean.TRUE);
        service.lockCommonFields(view);
        assertFalse(org.isEnable() || number.isEnable() || country.isEnable());
        assertTrue(calRule.isEnable());
    }
}

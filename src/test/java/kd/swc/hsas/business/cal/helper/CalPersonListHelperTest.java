/*
 * Tests CalPersonListHelper, which backs the payroll person list. It filters person ids by
 * data-permission rules, recounts a task's persons, and opens progress dialogs for refreshing and
 * adding persons. It also formats elapsed time, reports delete results, and syncs extension fields
 * into the calc-list field configuration. Tests arrange records in EntityStore, progress entries
 * in SWCAppCache, and controls on a FormView. They then read back the forms the view was asked to
 * show, its notifications and invoked operations, and the refresh requests logged on
 * ICalPersonService. That log is shared static state, so setUp empties it along with the store.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import remote.hscs.ICalPersonService;

class CalPersonListHelperTest {

    @BeforeEach
    void setUp() {
        // Each test starts with an empty store, user 1 prepared through CalTestData.user, and no
        // logged refresh requests, so request counts start at zero.
        EntityStore.clear();
        user(1L);
        ICalPersonService.REFRESH_REQUESTS.clear();
    }

    /** Ids within the data rule; super user and no rule see everything; the task variant; existence check. */
    @Test
    void dataPermissionFiltering() {
        DynamicObject task = save("hsas_calpayrolltask", "name", "May");
        DynamicObject a = save("hsas_calperson", "org", 10L, "caltask", ref("hsas_calpayrolltask", task.getLong("id")));
        DynamicObject b = save("hsas_calperson", "org", 20L, "caltask", ref("hsas_calpayrolltask", task.getLong("id")));
        Set<Long> both = new HashSet<>(Arrays.asList(a.getLong("id"), b.getLong("id")));

        // No perm_datarule exists yet, so every id passed in comes back unchanged.
        assertEquals(both, CalPersonListHelper.getFitDataRuleIds(1L, "hsas", "hsas_calperson", "p", both));
        // The rule "org = 10" limits user 1 on permission item p to persons with org 10, so only a
        // passes and b (org 20) is dropped.
        save("perm_datarule", "user", 1L, "entity", "hsas_calperson", "permitem", "p", "rule", "org = 10");
        // Passing null instead of an id set makes the helper consider every stored person of the
        // entity. Only a still qualifies.
        assertEquals(Collections.singleton(a.getLong("id")),
                CalPersonListHelper.getFitDataRuleIds(1L, "hsas", "hsas_calperson", "p", null));
        assertEquals(Collections.singleton(a.getLong("id")),
                CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(1L, "hsas", "p", null, task.getLong("id")));
        // The task variant applies the same rule to the task's persons. Restricting the candidates
        // to b, which fails the rule, leaves an empty set.
        assertEquals(Collections.emptySet(), CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(1L, "hsas", "p",
                new Object[] {b.getLong("id")}, task.getLong("id")));
        // Once user 1 is a super user, the rule is bypassed and both ids return.
        save("bos_user", "id", 1L, "issuperuser", true);
        assertEquals(both, CalPersonListHelper.getFitDataRuleIds(1L, "hsas", "hsas_calperson", "p", null));

        EntityStore.delete("hsas_calperson", Collections.singletonList(b.getPkValue()));
        // Only ids that still have a stored record are kept; b was deleted just above.
        assertEquals(Collections.singleton(a.getLong("id")), CalPersonListHelper.checkDataIsExist(both));
    }

    /** The task's person count is recounted from its persons. */
    @Test
    void recountPersons() {
        // The count starts at 0, so the assertion shows the helper overwrites it.
        DynamicObject task = save("hsas_calpayrolltask", "calpersoncount", 0);
        long taskId = task.getLong("id");
        save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", taskId), "calmainid", 0L);
        save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", taskId), "calmainid", 5L);
        // This person points at a different task id and must not be counted. The two above, with
        // calmainid 0 and 5, both count, giving 2.
        save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", EntityStore.nextId()));
        CalPersonListHelper.updatePersonCount(taskId);
        assertEquals(2, EntityStore.peek("hsas_calpayrolltask", taskId).getInt("calpersoncount"));
    }

    /** The refresh progress dialog starts the job once; a recent unfinished run is flagged instead. */
    @Test
    void refreshProgressDialog() {
        DynamicObject task = save("hsas_calpayrolltask", "name", "May");
        long taskId = task.getLong("id");
        FormView view = new FormView("page1");
        // The helper reads the task id from this custom param to find the task name used in the
        // job info.
        view.getFormShowParameter().setCustomParam("payrolltaskdataid", taskId);
        BillList list = new BillList();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(41L));
        list.setSelectedRows(rows);
        // The bill list under key "billlistap" supplies the selected person ids (41) that go into
        // the refresh request.
        view.putControl("billlistap", list);
        // Removing the cached progress for this task means the first call sees no run and starts
        // one.
        SWCAppCache.get("cachekey_hsas_calperson_refresh").remove(CalPersonHelper.getRefreshPersonProgresKey(taskId));

        CalPersonListHelper.showGetRefreshProgress("2", view);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hsas_calgetrefreshprog", shown.getFormId());
        assertEquals("hsas", shown.getCustomParams().get("ServiceAppId"));
        assertEquals("getRefreshListBack", shown.getCloseCallBack().getActionId());
        JSONObject job = JSON.parseObject((String) shown.getCustomParam("sch_clientjobinfo"));
        assertEquals("获取更新内容_May", job.getString("taskName"));
        assertEquals("page1", job.getString("parentId"));
        assertNull(shown.getCustomParam("isHasTask"));
        // One request was logged, and its second element is the selected id list.
        assertEquals(1, ICalPersonService.REFRESH_REQUESTS.size());
        assertEquals(Collections.singletonList(41L), ICalPersonService.REFRESH_REQUESTS.get(0)[1]);

        // The calculation app's stand-in finishes a refresh at once; a run still going is put in the cache.
        CalPersonRefreshProgressInfo running = new CalPersonRefreshProgressInfo();
        running.setProgress(40);
        running.setStartDate(new java.util.Date());
        // A cached entry at progress 40 that started just now counts as recent and unfinished. The
        // dialog is flagged isHasTask and no second request is sent.
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getRefreshPersonProgresKey(taskId), running);
        CalPersonListHelper.showGetRefreshProgress("2", view);
        assertEquals(Boolean.TRUE, view.getShownForms().get(1).getCustomParam("isHasTask"));
        assertEquals(1, ICalPersonService.REFRESH_REQUESTS.size());

        CalPersonRefreshProgressInfo stale = new CalPersonRefreshProgressInfo();
        stale.setProgress(40);
        // A start 31 minutes back is old enough that the helper ignores the cached run and sends a
        // fresh request, raising the count to 2.
        stale.setStartDate(new java.util.Date(System.currentTimeMillis() - 31 * 60 * 1000L));
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getRefreshPersonProgresKey(taskId), stale);
        CalPersonListHelper.showGetRefreshProgress("2", view);
        assertEquals(2, ICalPersonService.REFRESH_REQUESTS.size());

        view.getPageCache().put("calTaskName", "Cached");
        // The add-progress dialog takes the task name from the page cache and copies the boolean
        // argument into isHasTask. It is the fourth shown form, after the three refresh dialogs.
        CalPersonListHelper.showGetAddProgress(view, true);
        FormShowParameter add = view.getShownForms().get(3);
        assertEquals("hsas_getaddperprogress", add.getFormId());
        assertEquals("Cached", add.getCustomParam("calTaskName"));
        assertEquals(Boolean.TRUE, add.getCustomParam("isHasTask"));
    }

    /** Status keys, selected keys, elapsed time, delete results and the person name. */
    @Test
    void listDisplayHelpers() {
        // The static status list matches the instance status map's keys in the same order.
        assertEquals(CalPersonListHelper.getStatusList(), new ArrayList<>(new CalPersonListHelper().getStatusMap().keySet()));
        BillList list = new BillList();
        list.getSelectedRows().add(new ListSelectedRow(3L));
        list.getSelectedRows().add(new ListSelectedRow(1L));
        // Selected pks are returned in selection order (3 then 1), not sorted.
        assertEquals(Arrays.asList(3L, 1L), CalPersonListHelper.getSelectedPkid(list));

        Label label = new Label();
        java.util.Date start = new java.util.Date(0L);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as 01:02:05. The boolean picks the
        // prefix: true gives the finished wording, false the still-running wording.
        CalPersonListHelper.setCostTime(start, label, new java.util.Date(3725000L), true);
        assertEquals("耗时01:02:05", label.getText());
        CalPersonListHelper.setCostTime(start, label, new java.util.Date(5000L), false);
        assertEquals("已耗时00:00:05", label.getText());

        FormView view = new FormView("p");
        // No errors: a success notification plus a refresh.
        CalPersonListHelper.showDelResult(3, new ArrayList<>(), view);
        // A single person with one error shows that error as a notification, then refreshes.
        CalPersonListHelper.showDelResult(1, Collections.singletonList("e1"), view);
        // Several persons with some failures open a form whose caption gives the totals: 5 in all,
        // 5 − 2 = 3 succeeded, 2 failed.
        CalPersonListHelper.showDelResult(5, Arrays.asList("e1", "e2"), view);
        // A null view records nothing, so only three refreshes are seen.
        CalPersonListHelper.showDelResult(5, Arrays.asList("e1"), null);
        assertEquals(Arrays.asList("refresh", "refresh", "refresh"), view.getInvokedOperations());
        assertEquals(Collections.singletonList("删除成功。"), view.getSuccessNotifications());
        assertEquals(Collections.singletonList("e1"), view.getErrorNotifications());
        assertEquals("共5人，删除成功3人，失败2人。", view.getShownForms().get(0).getCaption());

        DynamicObject person = save("hsas_calperson", "name", "Li");
        assertEquals("Li", new CalPersonListHelper().getCalPersonNameByCalPersonId(person.getLong("id")));
        // An id with no stored person yields an empty string rather than null.
        assertEquals("", new CalPersonListHelper().getCalPersonNameByCalPersonId(EntityStore.nextId()));
        assertTrue(CalPersonListHelper.validateRuleVersion(1L, view, false));
    }

    /** Extension fields become, stay in or leave the calc-list field configuration. */
    @Test
    void syncExtensionFields() {
        // The rule object's number matches bizEntityNumber, which lets the helper find the configs
        // already stored for that entity.
        DynamicObject ruleObj = save("hbss_perruleobj", "number", "hsas_personhr");
        save("hsbs_callistfieldcfg", "number", "name", "field", "name", "perruleobj", ruleObj);
        // The nickname and height configs correspond to incoming fields: nickname arrives with
        // delete false, height with delete true.
        DynamicObject keep = save("hsbs_callistfieldcfg", "number", "nickname", "field", "person.nickname",
                "perruleobj", ruleObj);
        DynamicObject drop = save("hsbs_callistfieldcfg", "number", "height", "field", "person.height",
                "perruleobj", ruleObj);

        Map<String, Object> param = new HashMap<>();
        param.put("bizEntityNumber", "hsas_personhr");
        // Seven incoming fields of various control types. Only some produce a config, so the
        // result below lists four ids.
        param.put("data", Arrays.asList(field("nickname", "TextField", false), field("height", "DecimalField", true),
                field("joindate", "DateTimeField", false), field("marital", "ComboField", false),
                field("isvip", "CheckBoxField", false), field("dept", "BasedataField", false),
                field("unknown", "TextField", false)));
        Map<String, Object> result = CalPersonListHelper.syncRelExtProp(param);
        assertEquals(Boolean.TRUE, result.get("success"));
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) ((Map<String, Object>) ((Map<String, Object>) result.get("data"))
                .get("presetDataMap")).get("hsbs_callistfieldcfg");
        // The first id is the nickname config that already existed. The remaining three are newly
        // created configs, checked in order.
        assertEquals(4, ids.size());
        assertEquals(keep.getLong("id"), (long) ids.get(0));
        // The height field flagged for deletion removes its stored config.
        assertNull(EntityStore.peek("hsbs_callistfieldcfg", drop.getPkValue()));
        DynamicObject marital = EntityStore.peek("hsbs_callistfieldcfg", ids.get(1));
        assertEquals("marital", marital.getString("number"));
        // The combo field gets type "5", a field path prefixed with "person.", a display name from
        // the helper, and index 4.
        assertEquals("5", marital.getString("type"));
        assertEquals("person.marital", marital.getString("field"));
        assertEquals("婚姻状况", marital.getString("name"));
        assertEquals(4, marital.getInt("index"));
        assertEquals("4", EntityStore.peek("hsbs_callistfieldcfg", ids.get(2)).getString("type"));
        DynamicObject dept = EntityStore.peek("hsbs_callistfieldcfg", ids.get(3));
        // The base-data field's path gets ".name" appended so the list shows its name. It is also
        // linked to the rule object and not marked as used by a rule.
        assertEquals("person.dept.name", dept.getString("field"));
        assertEquals(6, dept.getInt("index"));
        assertEquals("hsas_personhr", dept.getString("perruleobj.number"));
        assertFalse(dept.getBoolean("isusedbyrule"));

        param.put("data", null);
        // Null field data makes the sync report success false with a message instead of throwing.
        Map<String, Object> failed = CalPersonListHelper.syncRelExtProp(param);
        assertEquals(Boolean.FALSE, failed.get("success"));
        assertTrue(failed.containsKey("message"));
    }

    /**
     * Builds one incoming field map in the shape syncRelExtProp reads: number, control type name
     * and delete flag.
     */
    private static Map<String, Object> field(String number, String type, boolean delete) {
        Map<String, Object> field = new HashMap<>();
        field.put("number", number);
        field.put("type", type);
        field.put("delete", delete);
        return field;
    }
}

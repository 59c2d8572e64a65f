/*
 * Checks the on-hold bill entry form through OnHoldBillHelper, using a FormView that records
 * notifications, shown forms, confirmations and updated views. Person data for a page is kept as
 * JSON in the "personinfo_appcache" app cache under the page id. The helper reads that JSON when
 * saving or submitting bills and writes statuses back into it. Other tests cover the result
 * messages, the release-date dialog, the stop-pay confirmations, row locking from cached statuses,
 * and the salary-file picker filter.
 */
package kd.swc.hsas.business.onhold.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.entry;
import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Reuses the employee, payroll person, salary file and task rows built by
 * OnHoldBillHelperTest.Scene.
 */
class OnHoldBillFormTest {

    private OnHoldBillHelperTest.Scene scene;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        user(9L);
        // The saved-attachment list lives across tests, so it is cleared before each one for the
        // counts below.
        AttachmentFieldServiceHelper.SAVED.clear();
        scene = new OnHoldBillHelperTest.Scene();
    }

    /**
     * The model wraps a new hsas_onholdbill row; the empty anonymous subclass only makes the
     * abstract model usable here.
     */
    private FormView view(String pageId) {
        FormView view = new FormView(pageId, new AbstractFormDataModel(row("hsas_onholdbill")) {
        });
        return view;
    }

    /** Submitting the entry form saves the ticked rows as effective bills and reports the result. */
    @Test
    void submitEntryForm() {
        String employeeId = scene.employee.getString("id");
        JSONObject cache = new JSONObject();
        // Builds the per-employee JSON with a salary file list and a payroll table list; the row
        // ticked below comes from the salary file list.
        OnHoldBillHelper.saveSalaryCache(cache, OnHoldBillHelper.queryPersonRefSalaryListAssembleData(
                Collections.singleton(scene.employee.getLong("id"))));
        OnHoldBillHelper.saveCaltableCache(Collections.singleton(scene.employee.getLong("id")), cache);
        JSONObject fileRow = cache.getJSONObject(employeeId).getJSONArray("salaryfileList").getJSONObject(0);
        fileRow.put("salaryonholdstatus", true);
        fileRow.put("salaryonholdstartdate", "2024-06-10");
        FormView view = view("pg1");
        // Submit reads the person data from this cache entry under the view's page id, so it must
        // be stored before the call.
        SWCAppCache.get("personinfo_appcache").put("pg1", cache);

        // false submits rather than saves. This yields two bills: index 0 for the salary file and
        // index 1, status "2", for the payroll person.
        OnHoldBillHelper.saveOrSubmitOnHoldInfo(view, Collections.singletonList(employeeId), false);
        List<DynamicObject> bills = EntityStore.select("hsas_onholdbill", null);
        assertEquals(2, bills.size());
        assertEquals("2", bills.get(1).getString("status"));
        assertEquals(scene.calPerson.getLong("id"), bills.get(1).getLong("caltableid"));
        assertEquals(bills.get(0).getLong("id"), view.getModel().getValue("id"));
        // After submit the attachment field is reset to an empty array and refreshed. The
        // attachments are saved with the page id.
        assertArrayEquals(new Long[0], (Long[]) view.getModel().getValue("attachment"));
        assertEquals(Collections.singletonList("attachment"), view.getUpdatedViews());
        assertTrue(AttachmentFieldServiceHelper.SAVED.get(0).contains("\"PageId\":\"pg1\""));
        assertEquals(Collections.singletonList("生效成功"), view.getSuccessNotifications());
        assertEquals("2", EntityStore.peek("hsas_calperson", scene.calPerson.getPkValue()).getString("onholdstatus"));
        assertEquals(1, EntityStore.select("hsas_onholdfile", null).size());
        JSONObject stored = SWCAppCache.get("personinfo_appcache").get("pg1", JSONObject.class);
        // The cached payroll table status is updated to "02" so that later edits see the on-hold
        // state.
        assertEquals("02", stored.getJSONObject(employeeId).getJSONArray("caltableList").getJSONObject(0)
                .getString("caltableStatus"));

        fileRow.put("salaryonholdstatus", false);
        // The bill already exists, so confirming again gives one error. The attachments are still
        // saved a second time.
        OnHoldBillHelper.confirmOperate(view, true, Collections.singletonList(employeeId));
        assertEquals(1, view.getErrorNotifications().size());
        assertTrue(view.getErrorNotifications().get(0).contains("已存在停缓发记录"));
        assertEquals(2, AttachmentFieldServiceHelper.SAVED.size());
    }

    /** The result message: success toast, one error toast, or the summary form; texts per operation key. */
    @Test
    void resultMessages() {
        FormView view = view("pg2");
        Map<String, Object> result = new HashMap<>();
        // An empty result with the save key only shows the success toast.
        OnHoldBillHelper.showEditResultMsg(result, "donothing_save", view);
        assertEquals(Collections.singletonList("保存成功"), view.getSuccessNotifications());
        result.put("errorMsgSet", new HashSet<>(Arrays.asList("a，x", "b，y")));
        result.put("successCount", 1);
        result.put("totalRecordCount", 3);
        result.put("totalPersonCount", 2);
        OnHoldBillHelper.showEditResultMsg(result, "donothing_formsubmit", view);
        FormShowParameter summary = view.getShownForms().get(0);
        assertEquals("生效停缓发", summary.getCustomParam("operationName"));
        // Failures are total records minus successes, 3 - 1 = 2. Because there are errors, a
        // summary form is shown instead of a toast.
        assertEquals("共选择2人(3条停缓发记录)，1条成功，2条失败。", summary.getCaption());
        // An unknown key still gets its message entry, with an empty text.
        assertEquals("", OnHoldBillHelper.getEditContentByOperateKey("other").get("other_message"));
        assertEquals("删除成功", OnHoldBillHelper.getEditContentByOperateKey("caltable_deleteentry")
                .get("caltable_deleteentry_operateSuccessTip"));
    }

    /** The release-date dialog and the stop-pay confirmations. */
    @Test
    void releaseAndStopPayDialogs() {
        // b1 is a task bill with status "2" and an interval. b2 is a salary-file bill with status
        // "3" and only a start date. released has status "1".
        DynamicObject b1 = save("hsas_onholdbill", "person", ref("hsas_employee", scene.employee.getLong("id")),
                "caltask", ref("hsas_calpayrolltask", scene.task.getLong("id")), "status", "2",
                "startdate", date("2024-05-10"), "enddate", date("2024-05-31"));
        DynamicObject b2 = save("hsas_onholdbill", "person", ref("hsas_employee", scene.employee.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")), "status", "3", "startdate", date("2024-04-01"));
        DynamicObject released = save("hsas_onholdbill", "status", "1", "startdate", date("2024-01-01"));
        FormView view = view("pg3");

        OnHoldBillHelper.confirmRelPerson(view, Arrays.asList(b1.getLong("id"), b2.getLong("id"), released.getLong("id")));
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("hsas_onholdactualreledate", dialog.getFormId());
        // The earliest start is taken from b1 and b2 only: 2024-04-01. released has an earlier
        // date, 2024-01-01, but is not counted.
        assertEquals("2024-04-01", dialog.getCustomParam("earlistStartDate"));
        assertEquals(Boolean.TRUE, dialog.getCustomParam("swcSecurityFlag"));
        assertEquals("donothing_release", dialog.getCloseCallBack().getActionId());
        OnHoldBillHelper.confirmRelPerson(view, Collections.singletonList(released.getLong("id")));
        // With only the released bill, no earliest date is passed.
        assertNull(view.getShownForms().get(1).getCustomParam("earlistStartDate"));

        OnHoldBillHelper.confirmStopPerson(view, Collections.singletonList(b1.getLong("id")));
        Object[] single = view.getConfirms().get(0);
        // With one bill the message names the person, number and task directly.
        assertEquals("您将对Li(E01)的核算任务“T1”数据进行终止发放。操作后对应的核算任务下该员工无法进行核算及发放，确认继续吗？", single[0]);
        assertEquals(MessageBoxOptions.OKCancel, single[2]);
        assertEquals("donothing_stoppay", single[3]);
        OnHoldBillHelper.confirmStopPerson(view, Collections.singletonList(EntityStore.nextId()));
        // An id with no bill gives an error and no confirmation.
        assertEquals(Collections.singletonList("数据已不存在。"), view.getErrorNotifications());
        OnHoldBillHelper.confirmStopPerson(view, Arrays.asList(b1.getLong("id"), b2.getLong("id")));
        String details = (String) view.getConfirms().get(1)[1];
        // With several bills each one gets its own line ending in \r\n. Task bills show their
        // interval and salary-file bills show their start date.
        assertTrue(details.contains("Li（E01）：核算任务（T1）的停缓发区间“2024-05-10~2024-05-31”。\r\n"));
        assertTrue(details.contains("Li（E01）：人员薪资档案（SF1）的停缓发开始日期2024-04-01。\r\n"));
        OnHoldBillHelper.confirmStopPerson(view, new ArrayList<>());
        // An empty list adds no confirmation.
        assertEquals(2, view.getConfirms().size());
    }

    /** Preview page, row locks from the cached statuses, and the salary-file picker. */
    @Test
    void entryFormViewHelpers() {
        FormView view = view("pg4");
        OnHoldBillHelper.showOnholdPreviewPage(5L, view);
        // The preview opens inside the abstractFlex container, with the person id as a parameter.
        assertEquals(ShowType.InContainer, view.getShownForms().get(0).getOpenStyle().getShowType());
        assertEquals("abstractFlex", view.getShownForms().get(0).getOpenStyle().getTargetKey());
        assertEquals(5L, (Long) view.getShownForms().get(0).getCustomParam("personid"));

        DynamicObject form = view.getModel().getDataEntity();
        entry(form, "salaryentry", "salaryfileinfo", ref("hsas_salaryfile", scene.file.getLong("id")));
        // Two payroll table rows line up with the two cached statuses below.
        entry(form, "caltableentry", "caltableonholdstatus", true);
        entry(form, "caltableentry", "caltableonholdstatus", false);
        LinkedHashMap<String, Object> person = new LinkedHashMap<>();
        person.put("salaryfileList", Collections.singletonList(status("salaryfileStatus", "02")));
        person.put("caltableList", Arrays.asList(status("caltableStatus", "00"), status("caltableStatus", "02")));
        JSONObject cache = new JSONObject();
        cache.put("8", person);
        SWCAppCache.get("personinfo_appcache").put("pg4", cache);
        OnHoldBillHelper.updateEditStatus(view.getModel(), view, 8L);
        // Status "02" locks the row's fields, while "00" leaves row 0 editable.
        assertEquals(Boolean.FALSE, view.getEnable("salaryonholdstartdate#0"));
        assertEquals(Boolean.TRUE, view.getEnable("caltableonholdreason#0"));
        assertEquals(Boolean.FALSE, view.getEnable("caltableonholdstatus#1"));
        assertEquals(Arrays.asList("caltableentry", "salaryentry"), view.getUpdatedViews());

        person.put("caltableList", new ArrayList<>());
        OnHoldBillHelper.updateEditStatus(view.getModel(), view, 8L);
        // An empty cached list clears the payroll table entry.
        assertTrue(view.getModel().getEntryEntity("caltableentry").isEmpty());
        OnHoldBillHelper.updateEditStatus(view.getModel(), view, 99L);
        // Between them, the two further calls report one more updated view, three in all.
        assertEquals(3, view.getUpdatedViews().size());

        OnHoldBillHelper.openSalaryfileListF7(view, "plugin.Cls", scene.employee.getLong("id"));
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("hsas_onholdsalaryfilef7", picker.getBillFormId());
        assertEquals("plugin.Cls", picker.getCloseCallBack().getClassName());
        // The file already in salaryentry is filtered out of the picker; once the entry is cleared
        // it matches again.
        assertFalse(picker.getListFilterParameter().getFilter().matches(scene.file, null));
        form.getDynamicObjectCollection("salaryentry").clear();
        OnHoldBillHelper.openSalaryfileListF7(view, "plugin.Cls", scene.employee.getLong("id"));
        assertTrue(((ListShowParameter) view.getShownForms().get(2)).getListFilterParameter().getFilter().matches(scene.file, null));
    }

    /**
     * Builds a one-key map in the shape of a cached status row.
     */
    private static LinkedHashMap<String, Object> status(String key, String value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}

/*
 * Tests RetroCalService's retro-event handling on a RetroFixture built over a freshly reset
 * TestStore. checkAndCreateRetroEvent validates each request and returns per-request results, with
 * failures before successes. It removes rejected requests from the caller's list and creates one
 * event per usable scene, or reuses an active one. The tests also cover the gray-box switch that
 * blocks the whole call, creating and deleting events on audit, the pre-audit check for changed
 * calc records, and the raw check for empty parameters.
 */
package kd.swc.hsas.business.cal.service;

import static kd.swc.hsas.business.RetroFixture.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.RetroFixture;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsbp.business.servicehelper.SWCGrayFeatureListServiceHelper;
import kd.swc.hsbp.common.constants.CalConstants;

/** Retro events: creation through the API and the audit link. */
class RetroCalServiceEventTest {

    private RetroFixture f;

    @BeforeEach
    void setUp() {
        // Resets the shared store first, so event counts include only what the current test
        // creates.
        TestStore.reset();
        f = RetroFixture.create();
    }

    /**
     * Builds a request from union id, salary file, retro date text, reason id and consume-task
     * type.
     */
    private CreateRetroEventRequest request(String unionId, Long fileId, String date, Long reasonId, String type) {
        CreateRetroEventRequest request = new CreateRetroEventRequest();
        request.setUnionId(unionId);
        request.setSalaryFileId(fileId);
        request.setRetroDate(date);
        request.setRetroReasonId(reasonId);
        request.setConsumeTaskType(type);
        return request;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> result) {
        // The result's "data" entry is cast unchecked to the per-request list the service builds.
        return (List<Map<String, Object>>) result.get("data");
    }

    private static List<DynamicObject> events() {
        return EntityStore.select("hsas_retroevent", null);
    }

    @Test
    void createsOneEventPerValidSceneStampsTheCurrentPeriodAndListsFailuresFirst() {
        // u1 has a valid date, while u2 uses slashes and is rejected for its date format.
        List<CreateRetroEventRequest> requests = new ArrayList<>(Arrays.asList(
                request("u1", f.fileId, "2024-03-15", f.reasonId, "1"),
                request("u2", f.fileId, "2024/03/15", f.reasonId, "1")));
        requests.get(0).setDescription("salary change");
        // The "2" passed here is stamped as eventsource on every created event.
        Map<String, Object> result = new RetroCalService().checkAndCreateRetroEvent(requests, new ArrayList<>(), "2",
                false, 0L);

        // The call as a whole succeeds even though one request failed, and the failure is listed
        // first.
        assertEquals(true, result.get("success"));
        List<Map<String, Object>> data = data(result);
        assertEquals("u2", data.get(0).get("unionId"));
        assertEquals(false, data.get(0).get("success"));
        assertEquals("回溯日期参数值格式有误。", data.get(0).get("message"));
        assertEquals("u1", data.get(1).get("unionId"));
        assertEquals(true, data.get(1).get("success"));
        // One valid request yields two events, one each for scene A and scene B. Summing their
        // scene ids checks both without depending on order.
        assertEquals(2, ((List<?>) data.get(1).get("retroEventIdList")).size());
        List<DynamicObject> events = events();
        assertEquals(2, events.size());
        for (DynamicObject event : events) {
            assertEquals(f.fileId, event.getLong("salaryfile"));
            assertEquals(d("2024-03-15"), event.getDate("retrodate"));
            assertEquals("1", event.getString("refstatus"));
            assertEquals("1", event.getString("eventstatus"));
            assertEquals("2", event.getString("eventsource"));
            assertEquals("salary change", event.getString("description"));
            assertEquals(TestStore.USER_ID, event.getLong("creator"));
        }
        assertEquals(f.sceneA + f.sceneB, events.get(0).getLong("payrollscene") + events.get(1).getLong("payrollscene"));
        // Creating events through this path stamps the current change time on the scene's record
        // entry.
        assertNotNull(f.entry(f.sceneA).getDate("curchangetime"));
    }

    @Test
    void everyRejectedRequestGetsItsMessageAndIsRemovedFromTheList() {
        // A 256-character description is one character over the 255 limit.
        CreateRetroEventRequest longText = request("g", f.fileId, "2024-02-03", f.reasonId, "1");
        char[] text = new char[256];
        Arrays.fill(text, 'x');
        longText.setDescription(new String(text));
        CreateRetroEventRequest sceneC = request("e", f.fileId, "2024-02-04", f.reasonId, "1");
        // Scene C is named explicitly but cannot produce events for this file.
        sceneC.setSceneIdList(Collections.singletonList(f.sceneC));
        List<CreateRetroEventRequest> requests = new ArrayList<>(Arrays.asList(
                request("a", f.fileId, "bad", f.reasonId, "1"),
                request("b", f.fileId, "2024-02-01", f.reasonId, "9"),
                request("c", f.fileId, "2024-02-01", 424242L, "1"),
                request("d", f.fileId, "2024-02-01", f.reasonId, "1"),
                sceneC,
                request("f", 999L, "2024-02-05", f.reasonId, "1"),
                longText,
                request("h", f.fileId, "2024-02-02", f.reasonId, "1"),
                request("h", f.fileId, "2024-02-06", f.reasonId, "1")));
        List<CreateRetroEventResult> results = new ArrayList<>();
        List<Map<String, Object>> data = data(new RetroCalService().checkAndCreateRetroEvent(requests, results, "1",
                false, 0L));

        Map<String, String> messages = new HashMap<>();
        // The first eight entries are the failures, keyed here by union id. The ninth is the
        // single success.
        for (Map<String, Object> item : data.subList(0, 8)) {
            assertEquals(false, item.get("success"));
            messages.put((String) item.get("unionId"), (String) item.get("message"));
        }
        assertEquals("回溯日期参数值格式有误。", messages.get("a"));
        assertEquals("消费任务类型参数值非法，请重新填写。", messages.get("b"));
        assertEquals("薪资回溯原因不可用或不存在。", messages.get("c"));
        assertEquals("人员薪资档案和回溯日期参数重复，请检查后重试。", messages.get("d"));
        assertEquals(f.sceneC + "薪资核算场景不可为当前档案生成回溯事件，请重新填写。", messages.get("e"));
        assertEquals("薪资档案创建薪资回溯事件可用的薪资核算场景为空。", messages.get("f"));
        assertEquals("描述字段长度不能超过255。", messages.get("g"));
        assertEquals("唯一标识参数重复，请检查后重试。", messages.get("h"));
        assertEquals(9, data.size());
        assertEquals(true, data.get(8).get("success"));
        // Rejected requests are removed from the caller's list in place, leaving only the
        // survivor.
        assertEquals(1, requests.size());
        assertEquals(2, events().size());
    }

    @Test
    void anActiveEventIsReusedAndABusinessItemKeepsOnlyScenesWhoseFormulasUseIt() {
        // An active event already exists for this file, scene A and date.
        long existing = TestStore.save("hsas_retroevent", "salaryfile", f.fileId, "payrollscene", f.sceneA,
                "retrodate", d("2024-03-15"), "consumetasktype", "1", "refstatus", "1", "eventstatus", "1")
                .getLong("id");
        // A request with a business item keeps only the scenes whose formulas use that item.
        CreateRetroEventRequest withItem = request("i", f.fileId, "2024-03-20", f.reasonId, "1");
        withItem.setBizItemId(f.bizItemId);
        List<CreateRetroEventRequest> requests = new ArrayList<>(Arrays.asList(
                request("r", f.fileId, "2024-03-15", f.reasonId, "1"), withItem));
        List<Map<String, Object>> data = data(new RetroCalService().checkAndCreateRetroEvent(requests,
                new ArrayList<>(), "1", false, 0L));

        // Request "r" reuses the existing event as its first id and adds a new event for scene B.
        List<?> reused = (List<?>) data.get(0).get("retroEventIdList");
        assertEquals(2, reused.size());
        assertEquals(existing, ((Number) reused.get(0)).longValue());
        List<?> itemEvents = (List<?>) data.get(1).get("retroEventIdList");
        // The business-item request creates one event, for scene A only, which brings the total to
        // three.
        assertEquals(1, itemEvents.size());
        assertEquals(f.sceneA, TestStore.load("hsas_retroevent", itemEvents.get(0)).getLong("payrollscene"));
        assertEquals(3, events().size());
    }

    @Test
    void nothingRunsWhileRetroIsUnderGrayBoxTesting() {
        // With the retro feature under gray-box testing, the call fails as a whole. It creates no
        // events and leaves the change time unset.
        SWCGrayFeatureListServiceHelper.setGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_RETROCAL, true);
        try {
            Map<String, Object> result = new RetroCalService().checkAndCreateRetroEvent(new ArrayList<>(Arrays.asList(
                    request("u1", f.fileId, "2024-03-15", f.reasonId, "1"))), new ArrayList<>(), "1", false, 0L);
            assertEquals(false, result.get("success"));
            assertEquals("回溯计算功能灰度中，请联系管理员。", result.get("message"));
            assertTrue(events().isEmpty());
            assertNull(f.entry(f.sceneA).getDate("curchangetime"));
        } finally {
            SWCGrayFeatureListServiceHelper.setGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_RETROCAL,
                    false);
        }
    }

    @Test
    void auditCreatesAnEventForTheAuditedSceneOnlyAndUnAuditDeletesIt() {
        // The audited task runs on scene A, and one person in it uses the fixture's salary file.
        long task = TestStore.save("hsas_calpayrolltask", "startdate", d("2024-07-01"), "payrollscene", f.sceneA)
                .getLong("id");
        long person = TestStore.save("hsas_calperson", "salaryfile", f.fileId, "caltask", task).getLong("id");
        // A pre-existing event with an ordinary reason, which the later delete must leave alone.
        long other = TestStore.save("hsas_retroevent", "salaryfile", f.fileId, "payrollscene", f.sceneA,
                "retrodate", d("2024-07-01"), "retroreason", f.reasonId).getLong("id");
        RetroCalService svc = new RetroCalService();
        svc.createRetroEventForAudit(Collections.singletonList(person), task);

        List<DynamicObject> events = events();
        assertEquals(2, events.size());
        // The audit event gets the audit reason, the task start as its retro date and consume type
        // "1". Unlike the API path, it does not stamp the change time.
        DynamicObject event = events.get(1);
        assertEquals(f.sceneA, event.getLong("payrollscene"));
        assertEquals(CalConstants.RETRO_REASON_FOR_AUDIT.longValue(), event.getLong("retroreason"));
        assertEquals(d("2024-07-01"), event.getDate("retrodate"));
        assertEquals("1", event.getString("consumetasktype"));
        assertNull(f.entry(f.sceneA).getDate("curchangetime"));

        // Deleting audit events for the file, scene and date removes only the audit-created one.
        new RetroCalService().deleteRetroEventCreatedByAudit(Collections.singletonList(f.fileId), f.sceneA,
                d("2024-07-01"));
        events = events();
        assertEquals(1, events.size());
        assertEquals(other, events.get(0).getLong("id"));
    }

    @Test
    void preAuditCheckReturnsCalculatedPersonsWhoseRecordChangedForTheTaskScene() {
        long task = TestStore.save("hsas_calpayrolltask", "startdate", d("2024-07-01"), "payrollscene", f.sceneA)
                .getLong("id");
        DynamicObject record = TestStore.load("hsas_caltimerecord", f.recordId);
        // Moves scene A's change time past the task start, which marks this file's calc record as
        // changed.
        record.getDynamicObjectCollection("sceneentity").get(0).set("curchangetime", d("2024-07-10"));
        EntityStore.save(record);
        // The listed person has status "5" and a changed record. A status-"5" person on another
        // file and a status-"1" person on this file are both excluded.
        long changed = TestStore.save("hsas_calperson", "salaryfile", f.fileId, "caltask", task, "calstatus", "5",
                "filenumber", "F001").getLong("id");
        long otherFile = TestStore.save("hsas_salaryfile", "status", "C").getLong("id");
        TestStore.save("hsas_calperson", "salaryfile", otherFile, "caltask", task, "calstatus", "5",
                "filenumber", "F002");
        TestStore.save("hsas_calperson", "salaryfile", f.fileId, "caltask", task, "calstatus", "1", "filenumber", "F001");

        Map<Long, String> result = new RetroCalService().checkPersonHasCalRecordChange(task, new ArrayList<>());
        assertEquals(Collections.singletonMap(changed, "F001"), result);
        assertTrue(events().isEmpty());
        // An unknown task yields an empty map, and the check creates no events.
        assertTrue(new RetroCalService().checkPersonHasCalRecordChange(424242L, new ArrayList<>()).isEmpty());
    }

    @Test
    void rawParameterCheckRejectsAMissingRequiredValue() {
        List<CreateRetroEventResult> results = new ArrayList<>();
        Map<String, Object> param = new HashMap<>();
        param.put("unionId", "u1");
        param.put("salaryFileId", f.fileId);
        param.put("retroDate", "2024-03-15");
        RetroCalService svc = new RetroCalService();
        // Without retroReasonId the check fails and adds the required-value message.
        assertFalse(svc.checkCreateRetroEventParamEmpty(param, results));
        assertEquals("必填数据存在空值，请重新填写。", results.get(0).getMessage());
        param.put("retroReasonId", f.reasonId);
        // Once the reason is supplied the check passes without adding another result.
        assertTrue(svc.checkCreateRetroEventParamEmpty(param, results));
        assertEquals(1, results.size());
    }
}

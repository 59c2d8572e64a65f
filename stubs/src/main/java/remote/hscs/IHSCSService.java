// Stand-in for the calculation app's engine service (hscs IHSCSService): accepts runs and applies finished results to the store; the engine itself is not rebuilt.
package remote.hscs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class IHSCSService {

    private static final List<String> CAL_TYPES = Arrays.asList("cal", "preTaxCal", "afterTaxCal");
    private static final List<String> CANCEL_TYPES = Arrays.asList("uncal", "resultcover", "stopcal");

    /** Queues an asynchronous run of the record; an unknown calculation type is refused. */
    public void calculate(Long calTaskId, Long calRecordId, String calType, Boolean resultCheck) {
        // Apart from this type check the stub does nothing: no run starts and no person, record or
        // request changes, whereas the calculation app's service goes on to calculate the record.
        checkType(CAL_TYPES, calType);
    }

    /**
     * Stopping a run ("stopcal") puts the persons back to the status they had before it (from the
     * run's cache, else not calculated) and leaves the record as the caller closed it; a rollback
     * undoes their results (back to not calculated) and closes the record.
     */
    @SuppressWarnings("unchecked")
    public void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIds, String cancelType) {
        checkType(CANCEL_TYPES, cancelType);
        if (!"stopcal".equals(cancelType)) {
            finish(calRecordId, calPersonIds, CalStateEnum.UNCAL.getCode());
            return;
        }
        Map<String, String> oldStatus = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
                .get("oldCalStatusMap", Map.class);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        for (DynamicObject person : personHelper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            String status = oldStatus == null ? null : oldStatus.get(String.valueOf(person.getLong("id")));
            person.set("calstatus", status == null ? CalStateEnum.UNCAL.getCode() : status);
            personHelper.updateOne(person);
        }
    }

    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIds,
                                                   String cancelType) {
        cancelCal(calTaskId, calRecordId, calPersonIds, cancelType);
        List<Map<String, Object>> result = new ArrayList<>(calPersonIds.size());
        for (Long id : calPersonIds) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("calPersonId", id);
            row.put("success", Boolean.TRUE);
            row.put("message", "");
            result.add(row);
        }
        return result;
    }

    /** Calculates the record's cached persons at once: they end calculated, one result map each. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> syncSalaryCal(Long calTaskId, Long calRecordId, String calType) {
        checkType(CAL_TYPES, calType);
        List<Long> ids = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
                .get(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), List.class);
        List<Long> personIds = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                personIds.add(((Number) id).longValue());
            }
        }
        // Each cached person is marked calculated and reported as a success with an empty item
        // list, since no salary item is computed here, unlike the calculation engine, which works
        // out the items' results.
        finish(calRecordId, personIds, CalStateEnum.ALL_CALED.getCode());
        List<Map<String, Object>> result = new ArrayList<>(personIds.size());
        for (Long id : personIds) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("calPersonId", id);
            row.put("success", Boolean.TRUE);
            row.put("status", 200);
            row.put("message", "");
            row.put("itemList", new ArrayList<>());
            result.add(row);
        }
        return result;
    }

    private static void checkType(List<String> known, String type) {
        if (!known.contains(type)) {
            throw new KDBizException("unknown type: " + type);
        }
    }

    private static void finish(Long calRecordId, List<Long> calPersonIds, String calStatus) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        for (DynamicObject person : personHelper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            person.set("calstatus", calStatus);
            personHelper.updateOne(person);
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = recordHelper.queryOne(calRecordId);
        if (record != null) {
            record.set("sucesscount", record.getInt("sucesscount") + calPersonIds.size());
            record.set("calstatus", "2");
            record.set("endtime", new Date());
            recordHelper.updateOne(record);
        }
        CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());
    }
}

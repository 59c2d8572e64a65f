/*
 * Turns the rows ticked on the on-hold entry form into hsas_onholdbill records. For each selected
 * person found in the cache, salary-file rows and calculation-person rows flagged as on hold are
 * checked and turned into bills, and each check failure becomes a message instead of an exception.
 * All bills are saved in one call. The passed rows are then marked in place in the cached JSON, so
 * the caller's cache object shows their new status. On submit the bills get the on-hold status and
 * are applied through OnHoldBillHelper, and the result map reports saved ids, messages and counts.
 */
package kd.swc.hsas.business.onhold.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Saves the rows ticked on the on-hold entry form (kept in the page's app cache by
 * OnHoldBillHelper) as hsas_onholdbill records, and on submit also makes them take effect on the
 * calculation persons, payslips and allocation details.
 */
public class OnHoldBillService {

    private static final Log LOGGER = LogFactory.getLog(OnHoldBillService.class);

    /**
     * Status of a bill that is saved but not yet in effect.
     */
    private static final String STATUS_SAVED = "0";

    /**
     * Row status in the cache after a save ("01") or a submit ("02"); the entry form locks rows
     * whose status is above 1.
     */
    private static final String ROW_SAVED = "01";
    private static final String ROW_EFFECTIVE = "02";

    /**
     * Saves as drafts: bills get STATUS_SAVED, passed rows get ROW_SAVED, and nothing is applied
     * to calculation persons, payslips or allocation details.
     */
    public Map<String, Object> saveOnHold(JSONObject onholdInfoCache, List<String> selectedPersonIdList, String pageId) {
        return saveBills(onholdInfoCache, selectedPersonIdList, false);
    }

    /**
     * Submits: bills get the STATUS_ONHOLD code, passed rows get ROW_EFFECTIVE, and takeEffect
     * runs when at least one bill was saved.
     */
    public Map<String, Object> submitOnHold(JSONObject onholdInfoCache, List<String> selectedPersonIdList, String pageId) {
        return saveBills(onholdInfoCache, selectedPersonIdList, true);
    }

    /**
     * selectedPersonIdList must not be null, and each id must parse as a long, because newBill
     * calls Long.valueOf on it. The result keys are SavePkIds, errorMsgSet, successCount (bills
     * saved), totalRecordCount (ticked rows, rejected ones included) and totalPersonCount.
     */
    private Map<String, Object> saveBills(JSONObject onholdInfoCache, List<String> selectedPersonIdList, boolean effective) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Insertion order keeps the messages in the order rows were checked, and identical message
        // texts appear once.
        Set<String> errorMsgSet = new LinkedHashSet<>(16);
        List<DynamicObject> bills = new ArrayList<>(10);
        List<JSONObject> passedRows = new ArrayList<>(10);
        int totalRecordCount = 0;
        int totalPersonCount = 0;
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // One status is chosen for the whole call, so saved and submitted bills are never mixed in
        // a single save.
        String status = effective ? String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()) : STATUS_SAVED;
        for (String personId : selectedPersonIdList) {
            // A null cache, or a person missing from it, skips that person, who is then not
            // counted in totalPersonCount.
            JSONObject personInfo = onholdInfoCache == null ? null : onholdInfoCache.getJSONObject(personId);
            if (personInfo == null) {
                continue;
            }
            totalPersonCount++;
            String personName = personInfo.getString("personName");
            String personNo = personInfo.getString("personNo");
            JSONArray salaryRows = personInfo.getJSONArray("salaryfileList");
            for (int i = 0; salaryRows != null && i < salaryRows.size(); i++) {
                JSONObject row = salaryRows.getJSONObject(i);
                // Only rows whose flag reads Boolean true become bills; a missing or false flag
                // skips the row without counting it.
                if (!Boolean.TRUE.equals(row.getBoolean("salaryonholdstatus"))) {
                    continue;
                }
                // The row is counted before it is checked, so a rejected row still counts. For
                // example, three ticked rows with one lacking a start date give totalRecordCount 3
                // and successCount 2.
                totalRecordCount++;
                Date startDate = DynamicObject.toDate(row.get("salaryonholdstartdate"));
                if (startDate == null) {
                    errorMsgSet.add(MessageFormat.format(ResManager.loadKDString("{0}（{1}），人员薪资档案“{2}”未填写停缓发开始日期。",
                            "OnHoldBillService_0", "swc-hsas-business"), personName, personNo, row.getString("salaryNumber")));
                    continue;
                }
                DynamicObject bill = newBill(billHelper, row, personId, status, now, userId);
                // A caltableid of 0 marks this as a salary-file bill; takeEffect sends bills with
                // caltableid > 0 down the calculation-person branch and all others down the
                // salary-file branch.
                bill.set("caltableid", 0L);
                bill.set("caltask", 0L);
                bill.set("startdate", startDate);
                bill.set("releasedate", DynamicObject.toDate(row.get("salaryreleasedate")));
                bill.set("isallowcal", row.getBooleanValue("salaryisallowcal"));
                bill.set("cause", row.get("salaryonholdreason"));
                bills.add(bill);
                passedRows.add(row);
            }
            JSONArray calRows = personInfo.getJSONArray("caltableList");
            for (int i = 0; calRows != null && i < calRows.size(); i++) {
                JSONObject row = calRows.getJSONObject(i);
                if (!Boolean.TRUE.equals(row.getBoolean("caltableonholdstatus"))) {
                    continue;
                }
                totalRecordCount++;
                long calPersonId = row.getLongValue("caltable");
                // Any stored bill for this calculation person that is not in the release status
                // blocks a new one. The store is queried once per ticked row.
                QFilter heldFilter = new QFilter("caltableid", "=", calPersonId);
                heldFilter.and(new QFilter("status", "!=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
                if (billHelper.isExists(new QFilter[] {heldFilter})) {
                    errorMsgSet.add(MessageFormat.format(ResManager.loadKDString("{0}（{1}），核算任务“{2}”已存在停缓发记录。",
                            "OnHoldBillService_1", "swc-hsas-business"), personName, personNo, row.getString("caltableCaltaskNumber")));
                    continue;
                }
                DynamicObject bill = newBill(billHelper, row, personId, status, now, userId);
                bill.set("caltableid", calPersonId);
                bill.set("caltask", row.getLongValue("caltask"));
                bill.set("startdate", DynamicObject.toDate(row.get("caltableStartdate")));
                bill.set("enddate", DynamicObject.toDate(row.get("caltableEnddate")));
                bill.set("cause", row.get("caltableonholdreason"));
                bill.set("calamount", row.getString("caltablecalamount"));
                bill.set("calcurrency", row.getString("caltablecalcurrency"));
                bill.set("payoutitem", row.getString("payoutitem"));
                bills.add(bill);
                passedRows.add(row);
            }
        }
        // The bills are saved in a single call after all rows are checked; their ids are read back
        // only after the save.
        DynamicObject[] billArr = bills.toArray(new DynamicObject[0]);
        billHelper.save(billArr);
        List<Long> savePkIds = new ArrayList<>(billArr.length);
        for (DynamicObject bill : billArr) {
            savePkIds.add(bill.getLong("id"));
        }
        // The presence of a caltable key separates calculation-person rows from salary-file rows.
        // For example, a submitted calculation row gets caltableIsPass true and caltableStatus
        // "02", while a saved salary row gets salaryIsPass true and salaryfileStatus "01".
        for (JSONObject row : passedRows) {
            String prefix = row.containsKey("caltable") ? "caltable" : "salary";
            String statusKey = row.containsKey("caltable") ? "caltableStatus" : "salaryfileStatus";
            row.put(prefix + "IsPass", Boolean.TRUE);
            row.put(statusKey, effective ? ROW_EFFECTIVE : ROW_SAVED);
        }
        if (effective && billArr.length > 0) {
            takeEffect(billArr, now, userId);
        }
        LOGGER.info("OnHoldBillService saved {} bills, {} errors", billArr.length, errorMsgSet.size());
        Map<String, Object> result = new HashMap<>(8);
        result.put("SavePkIds", savePkIds);
        result.put("errorMsgSet", errorMsgSet);
        result.put("successCount", billArr.length);
        result.put("totalRecordCount", totalRecordCount);
        result.put("totalPersonCount", totalPersonCount);
        return result;
    }

    /**
     * Fills the fields shared by both bill kinds. Missing numeric keys in the row become 0 through
     * getLongValue, and the person id comes from the cache key, not from the row.
     */
    private DynamicObject newBill(SWCDataServiceHelper billHelper, JSONObject row, String personId, String status,
                                  Date now, long userId) {
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        bill.set("person", Long.valueOf(personId));
        bill.set("salaryfile", row.getLongValue("salaryfile"));
        bill.set("org", row.getLongValue("org"));
        bill.set("adminorg", row.getLongValue("adminorg"));
        bill.set("company", row.getLongValue("company"));
        bill.set("department", row.getLongValue("department"));
        bill.set("position", row.getLongValue("position"));
        bill.set("status", status);
        bill.set("creator", userId);
        bill.set("createtime", now);
        // The bill's attachment field starts as an empty collection; attachments are saved from the form.
        bill.getDynamicObjectCollection("attachment");
        return bill;
    }

    /**
     * Applies the new holds: salary-file bills are recorded as on-hold files and hold the file's
     * persons from their start date; person bills hold their persons; payslips and allocation
     * details follow the persons.
     */
    private void takeEffect(DynamicObject[] bills, Date now, long userId) {
        // Bills are split by caltableid. File start dates are keyed by salary-file id and person
        // start dates by calculation-person id; if two bills share a key, the later bill's start
        // date replaces the earlier one.
        List<DynamicObject> fileBills = new ArrayList<>(bills.length);
        Map<Long, Date> fileStartMap = new HashMap<>(16);
        Map<Long, Date> personStartMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            long calPersonId = bill.getLong("caltableid");
            if (calPersonId > 0) {
                personStartMap.put(calPersonId, bill.getDate("startdate"));
            } else {
                fileBills.add(bill);
                fileStartMap.put(bill.getLong("salaryfile"), bill.getDate("startdate"));
            }
        }
        if (!fileBills.isEmpty()) {
            // The on-hold file records are inserted first. updateCalTableBySalaryFile then returns
            // the calculation persons it held, and only those are passed to the payslip and
            // allocation updates; an empty map skips both.
            OnHoldBillHelper.insertOnHoldFile(now, userId, fileBills.toArray(new DynamicObject[0]));
            Map<Long, String> calPersonOnHoldMap = OnHoldBillHelper.updateCalTableBySalaryFile(
                    new HashSet<>(fileStartMap.keySet()), fileStartMap);
            if (!calPersonOnHoldMap.isEmpty()) {
                OnHoldBillHelper.updatePayDetailByCalPerson(now, userId, calPersonOnHoldMap);
                OnHoldBillHelper.updateAllotDetailByCalPerson(now, userId, calPersonOnHoldMap);
            }
        }
        if (!personStartMap.isEmpty()) {
            // The same id set drives the calculation-table, payslip and allocation updates, in
            // that order.
            Set<Long> calPersonIds = new HashSet<>(personStartMap.keySet());
            OnHoldBillHelper.updateCalTable(calPersonIds, personStartMap);
            OnHoldBillHelper.updatePayDetail(now, userId, calPersonIds);
            OnHoldBillHelper.updateAllotDetail(now, userId, calPersonIds);
        }
    }
}

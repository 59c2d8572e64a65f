/*
 * Moves payroll calculation-person rows (hsas_calperson) through audit and un-audit, and cleans up
 * their pay details, allocation details and approval entries. doAudit marks rows audited and, for
 * task type "0", records audit time on salary files; doUnAudit reverses that, resets states, then
 * through abandonPayDetail and its helpers decides per calculation person whether each unabandoned
 * pay detail is deleted or kept and marked abandoned with a reason. The public query methods
 * (acctModifyIds, bankOfferInvalidedIds, getBankOfferExportedIds, queryReleaseStatusByIds) sort
 * calculation-person ids into sets that a caller can hand to deletePayDetail. Every write goes
 * straight to the data services; the class keeps no state beyond its logger.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class HSASCalListService {

    public final Log log = LogFactory.getLog(HSASCalListService.class);

    /**
     * Sentinel status meaning a pay detail is deleted rather than abandoned; it is also the
     * starting value when the smallest status per calculation person is chosen, so any smaller
     * code replaces it.
     */
    private static final String KEY_DELETE_STATUS = "99";

    /**
     * 审核
     * @param checkedDyObjs
     * @param taxCalEnableStatus
     */
    public void doAudit(DynamicObject[] checkedDyObjs, Boolean taxCalEnableStatus) {
        List<Long> salaryFileIdList = new ArrayList<>(checkedDyObjs.length);
        // Scene, period and task type come from the first row only, so all rows are expected to
        // belong to one calculation task; an empty array throws ArrayIndexOutOfBoundsException
        // here.
        DynamicObject personObj = checkedDyObjs[0];
        Long sceneId = personObj.getLong("caltask.payrollscene.id");
        Long periodId = personObj.getLong("caltask.period.id");
        String taskType = personObj.getString("caltask.tasktype");
        for (DynamicObject dynamicObject : checkedDyObjs) {
            dynamicObject.set("calstatus", CalStateEnum.AUDIT.getCode());
            // taxCalEnableStatus is unboxed, so a null value throws NullPointerException; when
            // true, tax status moves to confirmed together with the audit.
            if (taxCalEnableStatus) {
                dynamicObject.set("taxstatus", TaxStateEnum.CONFIRM.getCode());
            }
            salaryFileIdList.add(dynamicObject.getLong("salaryfile.id"));
        }
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        calTableHelper.update(checkedDyObjs);
        // Only task type "0" records audit time on salary files; flag "1" is passed here, while
        // doUnAudit passes "2".
        if (SWCStringUtils.equals("0", taskType)) {
            RetroCalService retroCalService = new RetroCalService();
            retroCalService.updateSalaryFileCalTimeRecordForAudit(salaryFileIdList, sceneId, periodId, "1");
        }
    }

    /**
     * 反审核
     * @param checkedDyObjs
     * @param allotCalPersonIds
     * @param taxCalEnableStatus
     */
    public void doUnAudit(DynamicObject[] checkedDyObjs, String[] allotCalPersonIds,
                          Boolean taxCalEnableStatus) {
        // Collected in one pass: rejected-approval rows whose approval entries must be reset,
        // unpaid rows split by release state, and salary files for the retro record.
        Set<Long> needUpdateApproveEntId = new HashSet<>(16);
        List<Long> delPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> prepayPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> calPersonIds = new ArrayList<>(checkedDyObjs.length);
        List<Long> salaryFileIdList = new ArrayList<>(checkedDyObjs.length);
        for (DynamicObject dynamicObject : checkedDyObjs) {
            // States are read before any set call, so the later checks in this loop still see the
            // row's original status.
            String calState = dynamicObject.getString("calstatus");
            String onHoldStatus = dynamicObject.getString("onholdstatus");
            String payState = dynamicObject.getString("paystatus");
            // A rejected approval goes back to fully calculated, and its approval-process entry is
            // reset later in updateApproveBillEnt.
            if (CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
                needUpdateApproveEntId.add(dynamicObject.getLong("id"));
                dynamicObject.set("calstatus", CalStateEnum.ALL_CALED.getCode());
            }
            // && binds tighter than ||, so this matches audited rows, or released on-hold rows
            // that were approved; for example an APPROVALED row without release is left alone
            // here.
            if (CalStateEnum.AUDIT.getCode().equals(calState)
                || String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)
                    && CalStateEnum.APPROVALED.getCode().equals(calState)) {
                dynamicObject.set("calstatus", CalStateEnum.ALL_CALED.getCode());
            }
            // Only unpaid rows touch pay details: released on-hold rows go to delPayDetailIdsList
            // (on-hold state updated), the rest to prepayPayDetailIdsList (details abandoned or
            // deleted).
            if (String.valueOf(PayStateEnum.UNPAY.getCode()).equals(payState)) {
                calPersonIds.add(dynamicObject.getLong("id"));
                if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
                    delPayDetailIdsList.add(dynamicObject.getLong("id"));
                } else {
                    prepayPayDetailIdsList.add(dynamicObject.getLong("id"));
                }
            }
            // With tax calculation enabled every row is forced to fully calculated and tax status
            // pulled, overriding the choices above, including an APPROVALED row the earlier checks
            // left unchanged.
            if (taxCalEnableStatus) {
                dynamicObject.set("calstatus", CalStateEnum.ALL_CALED.getCode());
                dynamicObject.set("taxstatus", TaxStateEnum.PULLED.getCode());
            }
            salaryFileIdList.add(dynamicObject.getLong("salaryfile.id"));
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Rows are saved before abandonPayDetail, which reads paystatus for the same ids back from
        // this entity.
        calPersonHelper.update(checkedDyObjs);

        abandonPayDetail(calPersonIds, delPayDetailIdsList, prepayPayDetailIdsList, calPersonHelper);
        if (!SWCArrayUtils.isEmpty(allotCalPersonIds)) {
            // Allocation ids arrive as strings; a non-numeric value throws NumberFormatException.
            List<Long> allotCalPersonIdList = new ArrayList<>(allotCalPersonIds.length);
            for (String allotCalPersonId : allotCalPersonIds) {
                allotCalPersonIdList.add(Long.valueOf(allotCalPersonId));
            }
            // Splits allocation ids into released on-hold rows and the rest; only the rest lose
            // their allocation details.
            List<Long> releaseObjIds = queryReleaseStatusByIds(allotCalPersonIdList);
            List<Long> notReleaseObjsIds = new ArrayList<>(allotCalPersonIds.length);
            Long allotCalPersonId;
            for (String obj : allotCalPersonIds) {
                allotCalPersonId = Long.valueOf(obj);
                if (!releaseObjIds.contains(allotCalPersonId)) {
                    notReleaseObjsIds.add(allotCalPersonId);
                }
            }
            // 未停发的数据反审核后，删除对应的拨付详情的数据。
            QFilter calPersonIdFilter = new QFilter("caltableid", "in", notReleaseObjsIds);
            DeleteServiceHelper.delete("pcs_allotdetail", new QFilter[] { calPersonIdFilter });
            // 启用成本核算时，任务下已无拨付明细则删除拨付任务
            boolean enableCost = CostHelper.isEnableCost();
            if (enableCost) {
                // The task is taken from the first checked row, so only that task's allocation
                // task is checked for removal; a task id of 0 means no task is linked and nothing
                // is checked.
                DynamicObject calPerson = checkedDyObjs[0];
                long taskId = calPerson.getLong("caltask.id");
                if (taskId != 0) {
                    // 计算薪酬任务下是否还有拨付数据，如果没有需要将拨付任务删除
                    SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
                    QFilter filter = new QFilter("caltask.id", "=", taskId);
                    // The count runs after the delete above, so it sees only the allocation
                    // details the task still has.
                    int count = allotDetailHelper.count(new QFilter[] { filter });
                    if (count < 1) {
                        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
                        allotTaskHelper.deleteByFilter(new QFilter[] { filter });
                    }
                }
            }
            // Released rows keep their allocation details; only their on-hold state is updated.
            if (!releaseObjIds.isEmpty()) {
                AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
                allotDetailHelper.updateOnHoldStatus(releaseObjIds);
            }
            // Allocation status returns to "A" for every allocation id, released or not.
            updateCalAllotStatus(allotCalPersonIdList);
        }
        // Runs even when no allocation ids were passed; it returns at once when no rejected rows
        // were found.
        updateApproveBillEnt(needUpdateApproveEntId);
        DynamicObject personObj = checkedDyObjs[0];
        Long sceneId = personObj.getLong("caltask.payrollscene.id");
        Long periodId = personObj.getLong("caltask.period.id");
        String taskType = personObj.getString("caltask.tasktype");
        Date startdate = personObj.getDate("caltask.startdate");
        // For task type "0" the salary-file time record is updated with flag "2", then retro
        // events created by the audit are removed for the same salary files, scene and task start
        // date.
        if (SWCStringUtils.equals("0", taskType)) {
            RetroCalService retroCalService = new RetroCalService();
            retroCalService.updateSalaryFileCalTimeRecordForAudit(salaryFileIdList, sceneId, periodId, "2");
            retroCalService.deleteRetroEventCreatedByAudit(salaryFileIdList, sceneId, startdate);
        }
    }

    /**
     * 作废发放明细
     * @param calPersonIds
     * @param delPayDetailIdsList
     * @param prepayPayDetailIdsList
     * @param calPersonHelper
     */
    private void abandonPayDetail(List<Long> calPersonIds, List<Long> delPayDetailIdsList, List<Long> prepayPayDetailIdsList,
                                  SWCDataServiceHelper calPersonHelper) {
        // Only details of unpaid rows not released from on-hold are loaded, and only those not yet
        // abandoned (false or null).
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", prepayPayDetailIdsList);
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);
        DynamicObject[] payDetailArray = payDetailHelper.query("calpersonid,bankofferstatus,agencypaystate,acctmodifybill,onholdstatus,abandonedstatus,modifytime,modifier,abandonedres,approvebill",
                new QFilter[] {filter});
        // One status per calculation person decides each detail: "99" queues it for deletion, any
        // other code marks it abandoned with that code's reason.
        Map<Long, String> payDetailStatusMap = getPayDetailUnAuditStatusMap(payDetailArray);
        List<Long> payDetailIdNeedDelete = new ArrayList<>(10);
        setPayDetailAbandon(payDetailIdNeedDelete, payDetailStatusMap, payDetailArray);
        // Saving runs before deleting, so abandoned marks persist even when the delete filter
        // skips a queued detail.
        dealPayDetailUnAudit(payDetailIdNeedDelete, payDetailArray);
        // Released on-hold rows get their on-hold state updated instead of having details changed.
        if (!delPayDetailIdsList.isEmpty()) {
            HSASCalListHelper hsasCalListHelper = new HSASCalListHelper();
            hsasCalListHelper.updateOnHoldStatus(delPayDetailIdsList);
        }
        // Every unpaid row, released or not, goes back to uncreated pay status; rows are re-read
        // with only paystatus selected before the update.
        QFilter caltableFilter = new QFilter("id", "in", calPersonIds);
        DynamicObject[] caltableDelArr = calPersonHelper.query("paystatus", new QFilter[] {caltableFilter});
        for (DynamicObject dynamicObject : caltableDelArr) {
            dynamicObject.set("paystatus", PayStateEnum.UNCREATE.getCode());
        }
        calPersonHelper.update(caltableDelArr);
    }

    /**
     * 获取发放明细反审核后对应的状态
     * @param payDetailArray
     */
    private Map<Long, String> getPayDetailUnAuditStatusMap(DynamicObject[] payDetailArray) {
        Map<Long, String> payDetailStatusMap = new HashMap<>(16);
        // Keyed by calculation person; when a person has several details, the approval bill of the
        // last one loaded wins and is used for all of them.
        Map<Long, DynamicObject> approveBillDyMap = new HashMap<>(16);
        for (DynamicObject payDetail : payDetailArray) {
            approveBillDyMap.put(payDetail.getLong("calpersonid"), payDetail.getDynamicObject("approvebill"));
        }
        // Priority per detail: invalidated bank offer, then an account-modify bill, then a
        // finished ("F") approval bill whose template is for pay details; anything else yields
        // "99" (delete).
        for (DynamicObject payDetail : payDetailArray) {
            if (BankOfferEnum.INVALIDED.getCode().equals(payDetail.getString("bankofferstatus"))) {
                setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"),
                        PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getCode());
            } else if (payDetail.getLong("acctmodifybill.id") != 0L) {
                setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"),
                        PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getCode());
            } else {
                DynamicObject approveBillDy = approveBillDyMap.get(payDetail.getLong("calpersonid"));
                if (approveBillDy != null) {
                    Long approveBillId = approveBillDy.getLong("id");
                    if (0L != approveBillId) {
                        // A template is loaded for each detail that has a non-zero approval bill.
                        Long approveBillTplId = approveBillDy.getLong("approvebilltpl.id");
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
                        QFilter qfilter = new QFilter("id", "=", approveBillTplId);
                        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
                        DynamicObject approveBillTplDy = helper.queryOne(selectProperties, new QFilter[] {qfilter});
                        Boolean isPayDetail = ApproveBillService.isPayDetail(approveBillTplDy);
                        String billStatus = approveBillDy.getString("billstatus");
                        log.info("billStatus = {}, isPayDetail = {}", billStatus, isPayDetail);
                        // continue skips the fallback below, so a detail meeting this case never
                        // adds "99".
                        if ("F".equals(billStatus) && isPayDetail) {
                            setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"),
                                    PayDetailAbandonReasonEnum.UNAUDIT.getCode());
                            continue;
                        }
                    }
                }
                // Reached when the approval bill is missing, has id 0, is not in status "F", or
                // its template is not for pay details.
                setPayDetailUnAuditStatus(payDetailStatusMap, payDetail.getLong("calpersonid"), KEY_DELETE_STATUS);
            }
        }
        // Each person ends with the smallest code among its details; for example one detail giving
        // "99" and another giving a code that sorts below "99" leaves that person abandoned, not
        // deleted.
        return payDetailStatusMap;
    }

    /**
     * 设置发放明细反审核后对应业务人员的状态，取最小的状态码
     * @param payDetailStatusMap
     * @param calPersonId
     * @param status
     */
    private void setPayDetailUnAuditStatus(Map<Long, String> payDetailStatusMap, Long calPersonId, String status) {
        // Absent keys start at "99"; codes are compared as strings, so the order is lexicographic,
        // not numeric, and on a tie the equal new status is stored.
        String unAuditStatus = payDetailStatusMap.getOrDefault(calPersonId, KEY_DELETE_STATUS);
        payDetailStatusMap.put(calPersonId, unAuditStatus.compareTo(status) < 0 ? unAuditStatus : status);
    }

    /**
     * 设置发放明细的作废时间/原因
     * @param payDetailIdNeedDelete
     * @param payDetailStatusMap
     * @param payDetailArray
     */
    private void setPayDetailAbandon(List<Long> payDetailIdNeedDelete, Map<Long, String> payDetailStatusMap, DynamicObject[] payDetailArray) {
        // The person-level status applies to every detail of that person, so all its details are
        // either queued for deletion or all abandoned.
        for (DynamicObject payDetail : payDetailArray) {
            String status = payDetailStatusMap.get(payDetail.getLong("calpersonid"));
            if (KEY_DELETE_STATUS.equals(status)) {
                payDetailIdNeedDelete.add(payDetail.getLong("id"));
            } else {
                payDetail.set("abandonedstatus", Boolean.TRUE);
                payDetail.set("modifytime", new Date());
                payDetail.set("modifier", RequestContext.get().getCurrUserId());
                // The stored reason is the description for the status code; the modifier is the
                // current request user.
                payDetail.set("abandonedres", PayDetailAbandonReasonEnum.getDesc(status));
            }
        }
    }

    /**
     * 处理发放明细
     * @param payDetailIdNeedDelete
     * @param payDetailArray
     */
    private void dealPayDetailUnAudit(List<Long> payDetailIdNeedDelete, DynamicObject[] payDetailArray) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // The full array is saved, including details queued for deletion, which carry no changes.
        helper.save(payDetailArray);
        if (payDetailIdNeedDelete == null || payDetailIdNeedDelete.isEmpty()) {
            return;
        }
        // Deletion is narrowed again: the detail must not be abandoned on-hold, not flagged
        // abandoned, its bank offer still not exported, and have no account-modify bill; queued
        // details failing any test remain as saved.
        QFilter filter = new QFilter("id", "in", payDetailIdNeedDelete);
        filter.and(new QFilter("onholdstatus", "!=",
                String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);
        filter.and(new QFilter("bankofferstatus", "=", BankOfferEnum.UNDEXPORT.getCode()));
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 根据人员薪酬的id更新审批过程表
     * @param updateEntIds
     */
    public void updateApproveBillEnt(Set<Long> updateEntIds) {
        // Returning early avoids running the statement with an empty in list.
        if (updateEntIds.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder(
            "update t_hsas_approvebillent set fauditstatus = '1' where fcaltableid in (");
        Object[] entryIds = updateEntIds.toArray();
        // One placeholder per id, comma separated, for example three ids give "in (?,?,?)"; values
        // are bound from entryIds in the same order.
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        // Direct SQL on the approval entry table through SWCConstants.SWC_ROUETE, instead of the
        // entity helpers used elsewhere in this class.
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * 反审核变更算薪人员薪酬明细分摊状态
     * @param allotElimiIds
     */
    private void updateCalAllotStatus(List<Long> allotElimiIds) {
        // Loads only allotstatus and sets it to "A" on every matching row; ids with no row are
        // passed over.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", allotElimiIds);
        DynamicObject[] calPersonDelArr = calTableHelper.query("allotstatus", new QFilter[] {calPersonFilter});
        for (int i = 0; i < calPersonDelArr.length; i++) {
            calPersonDelArr[i].set("allotstatus", "A");
        }
        calTableHelper.update(calPersonDelArr);
    }

    /**
     * 查询用于查看明细的核算人员数据
     * @param filters
     */
    public DynamicObject[] queryCalTableForShowDetail(QFilter[] filters) {
        // Selects only the fields the detail view needs; the filters are passed through unchanged.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,"
                + "salaryfile.employee.empnumber,"
                + "caltask.number,"
                + "paystatus,"
                + "onholdstatus,"
                + "belongperiod";
        return helper.query(selectProperties, filters);
    }

    public Boolean isExsitCalTableForShowDetail(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // True when any given row is in one of these five pay states or has an on-hold status
        // other than a single space; the id filter and this status filter must both hold.
        List<String> payStatus = Arrays.asList(PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYING.getCode(),
                PayStateEnum.PAID.getCode(), PayStateEnum.PREPAREPAY.getCode(), PayStateEnum.PAYFAIL.getCode());
        QFilter status = new QFilter("paystatus", "in", payStatus);
        status.or(new QFilter("onholdstatus", "!=", " "));
        return helper.isExists(new QFilter[] {filter, status});
    }

    /**
     * 删除或作废发放明细数据
     * @param notReleasePkList 需删除发放明细的核算人员id集合
     * @param releasePkList 需更新停发状态的核算人员id集合
     * @param bankOfferInvalidedIds 需作废发放明细的核算人员id集合
     * @param acctModifyCalTableIds 存在账号调整单的核算人员id集合
     */
    public boolean deletePayDetail(List<Long> notReleasePkList, List<Long> releasePkList,
                                   Set<Long> bankOfferInvalidedIds,
                                   Set<Long> acctModifyCalTableIds) {
        // Abandoning runs first, so the delete below, which only takes unabandoned details, keeps
        // the rows just marked.
        if (null != acctModifyCalTableIds && !acctModifyCalTableIds.isEmpty()) {
            setPayDetailAbandonedByAcctModify(acctModifyCalTableIds);
        }
        if (null != bankOfferInvalidedIds && !bankOfferInvalidedIds.isEmpty()) {
            setPayDetailAbandoned(bankOfferInvalidedIds);
        }
        // Details of non-released persons are deleted unless already abandoned or abandoned
        // on-hold; the bank-offer and account-modify tests of dealPayDetailUnAudit are not applied
        // here.
        if (null != notReleasePkList && notReleasePkList.size() != 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            QFilter filter = new QFilter("calpersonid", "in", notReleasePkList);
            filter.and(new QFilter("onholdstatus", "!=",
                    String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
            QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
            abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
            filter.and(abandonedFilter);
            helper.deleteByFilter(new QFilter[] {filter});
        }
        // Released persons keep their details; only their on-hold state changes.
        if (null != releasePkList && releasePkList.size() != 0) {
            HSASCalListHelper hsasCalListHelper = new HSASCalListHelper();
            hsasCalListHelper.updateOnHoldStatus(releasePkList);
        }
        // Always returns true.
        return true;
    }

    /**
     * 检查是否存在有账号调整单的薪酬核算人员
     * @param list 核算人员id集合
     */
    public Set<Long> acctModifyIds(List<Long> list) {
        // Finds unabandoned details, not in released on-hold state, that carry an account-modify
        // bill; the set drops duplicate persons.
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", list);
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);

        QFilter releaseFilter = new QFilter("onholdstatus", "!=",
                String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        filter.and(releaseFilter);

        QFilter modifyBillFilter = new QFilter("acctmodifybill", "!=", 0L);
        filter.and(modifyBillFilter);

        DynamicObject[] dynamicObjects = calPayDetailHelper.query("calpersonid", new QFilter[] {filter});
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIds.add(calPersonId);
        }
        return calPersonIds;
    }

    /**
     * 查询报盘状态非未导出且不属于已导出状态的核算人员id
     * @param list 核算人员id集合
     */
    public Set<Long> bankOfferInvalidedIds(List<Long> list) {
        // Candidates are unabandoned details whose bank offer has left the not-exported state and
        // that have no account-modify bill.
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", list);
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);
        filter.and(new QFilter("bankofferstatus", "!=", BankOfferEnum.UNDEXPORT.getCode()));
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);
        DynamicObject[] dynamicObjects = calPayDetailHelper.query("calpersonid,bankofferstatus", new QFilter[] {filter});
        Set<Long> calPersonIds = new HashSet<>(16);
        // 报盘状态属于已导出状态的核算人员id
        Set<Long> calPersonIdBankOfferExports = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            // A person with any exported detail is excluded even if another detail qualifies; for
            // example person 7 with one exported and one other detail lands in both sets and is
            // removed at the end.
            if (BankOfferEnum.getBankOfferExportArray().contains(bankOfferStatus)) {
                calPersonIdBankOfferExports.add(calPersonId);
            } else {
                calPersonIds.add(calPersonId);
            }
        }
        calPersonIds.removeAll(calPersonIdBankOfferExports);
        return calPersonIds;
    }

    public Set<Long> getBankOfferExportedIds(List<Long> list) {
        QFilter unableFilter = new QFilter("calpersonid", "in", list);
        unableFilter.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferExportArray()));
        // Unlike the other queries here, only an explicit false matches; a null abandonedstatus
        // does not.
        unableFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] query = calPayDetailHelper.query("calpersonid", new QFilter[] {unableFilter});
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIds.add(calPersonId);
        }
        return calPersonIds;
    }

    private void setPayDetailAbandonedByAcctModify(Set<Long> ids) {
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Filters by calpersonid with no abandoned-state test, so every detail of these persons is
        // marked abandoned with the account-modify reason.
        QFilter filter = new QFilter("calpersonid", "in", ids);
        DynamicObject[] dynamicObjects = calPayDetailHelper.query("id,caltableid,abandonedstatus,abandonedres,modifytime,modifier", new QFilter[] {filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getDesc());
        }
        calPayDetailHelper.update(dynamicObjects);
    }

    private void setPayDetailAbandoned(Set<Long> ids) {
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Matches on caltableid; each detail is abandoned, with the offer-ended reason when its
        // bank offer is invalidated and the plain un-audit reason otherwise.
        QFilter filter = new QFilter("caltableid", "in", ids);
        DynamicObject[] dynamicObjects = calPayDetailHelper.query("id,caltableid,abandonedstatus,abandonedres,bankofferstatus,modifytime,modifier", new QFilter[] {filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            if (BankOfferEnum.INVALIDED.getCode().equals(bankOfferStatus)) {
                dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getDesc());
            } else {
                dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.UNAUDIT.getDesc());
            }
        }
        calPayDetailHelper.update(dynamicObjects);
    }

    /**
     * 查询停发状态为已释放的核算人员id
     * @param idList
     */
    public List<Long> queryReleaseStatusByIds(List<Long> idList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idsFilter = new QFilter("id", "in", idList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus", new QFilter[] {idsFilter});
        List<Long> releaseList = new ArrayList<>(idList.size());
        // The enum code is turned into text because on-hold status is compared as a string; ids
        // with no row are absent from the result.
        String releaseStatus = OnHoldStatusEnum.STATUS_RELEASE.getCode() + "";
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            String onHoldStatus = dynamicObject.getString("onholdstatus");
            if (releaseStatus.equals(onHoldStatus)) {
                releaseList.add(id);
            }
        }
        return releaseList;
    }

}

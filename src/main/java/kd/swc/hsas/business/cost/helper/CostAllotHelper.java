/*
 * Static queries that decide the cost-allocation state of a payroll calculation task. Most methods
 * start from the task id. They load the hsas_calpayrolltask record for its payroll date, payroll
 * group version or calculation rule, then check or read the cost set-up results, allocation tasks,
 * cost configurations and adapters tied to it. Each method builds fresh filters and keeps no
 * state, so they can be called in any order. The modify-time checks compare cost configuration
 * changes against a given date, such as the one queryCostAllocationModifyDate returns.
 */
package kd.swc.hsas.business.cost.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class CostAllotHelper {

    /**
     * 判断是否存在成本核算结果
     *
     *
     * @param calTaskId
     * @return
     */
    public static boolean isOwnCostSetUp(Long calTaskId) {
        // True when any pcs_costsetuprst row matches the task's period, the task id and, when one
        // is found, the HR org.
        QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetUpHelper.isExists(new QFilter[] {qFilter});
    }

    /**
     * 根据算薪任务查询成本分摊任务
     *
     *
     * @param calTaskId
     * @return
     */
    public static DynamicObject queryCostAllotByCalTaskId(Long calTaskId) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        // Loads the single pcs_allottask linked to the calculation task, with only id, caltask and
        // costtaskstatus selected.
        return costAllocationHelper.queryOne("id,caltask,costtaskstatus", new QFilter[] {
            new QFilter("caltask.id", "=", calTaskId) });
    }

    /**
     * 查询成本核算结果的过滤条件
     *
     * @param calTaskId
     * @return QFilter
     */
    private static QFilter getCostSetUpPartitionFilter(Long calTaskId) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Of the selected fields, only payrolldate and payrollgroupv.id are used below.
        DynamicObject calTaskDy = calTaskHelper.queryOne("payrollgroup.costadaption.id,payrolldate,payrollgroupv.id",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        Date payrollDate = calTaskDy.getDate("payrolldate");
        QFilter qFilter = new QFilter("belongperiod", "=", payrollDate);
        qFilter.and(new QFilter("caltask.id", "=", calTaskId));
        // A zero org id from CostHelper drops the org condition, so the match then covers any HR
        // org for that period and task.
        long hrOrgId = CostHelper.getOrgIdByPayrollGroupVId(calTaskDy.getLong("payrollgroupv.id"));
        if (hrOrgId != 0L) {
            qFilter.and(new QFilter("hrorg.id", "=", hrOrgId));
        }
        return qFilter;
    }

    public static boolean isOwnErrorCostSetUp(Long calTaskId) {
        QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        // The filter is built new on every call, so adding enable = 0 here does not change what
        // isOwnCostSetUp matches.
        qFilter.and(new QFilter("enable", "=", "0"));
        SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetUpHelper.isExists(new QFilter[] {qFilter});
    }


    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(Long calTaskId) {
        DynamicObject calTaskObj = queryCalPalRollTaskObj(calTaskId);
        Long calRuleHisId = calTaskObj.getLong("calrulev.id");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calrule");
        // Loads the rule version that the task references; calruleitementry is read from this
        // object using the selected salaryitem and iscostallot entry fields.
        DynamicObject calRuleHisObj = serviceHelper.queryOne("salaryitem,iscostallot", calRuleHisId);
        DynamicObjectCollection calRuleItemEntryColl = calRuleHisObj.getDynamicObjectCollection("calruleitementry");
        Map<Long, DynamicObject> salaryItemIdRefIsCostallotCostMap = new HashMap<>(calRuleItemEntryColl.size());
        List<Long> salaryfileItemIdList = new ArrayList<>(calRuleItemEntryColl.size());
        calRuleItemEntryColl.forEach(calRuleItemEntry -> {
            // Only entries flagged iscostallot are kept; for example, entries for items 1 (true),
            // 2 (false) and 3 (true) give ids [1, 3].
            if (calRuleItemEntry.getBoolean("iscostallot")) {
                salaryfileItemIdList.add(calRuleItemEntry.getLong("salaryitem.id"));
            }
        });
        // With no flagged item, an empty map is returned and the salary item query is skipped.
        if (salaryfileItemIdList.isEmpty()) {
            return salaryItemIdRefIsCostallotCostMap;
        }
        // The same helper is switched to hsbs_salaryitem, which must happen before the query
        // below.
        serviceHelper.setEntityName("hsbs_salaryitem");
        DynamicObject[] queryOriginalArray = serviceHelper.queryOriginalArray("id,name",
            new QFilter[] {new QFilter("id", "in", salaryfileItemIdList)});
        for (DynamicObject salaryfileItem : queryOriginalArray) {
            // Keyed by salary item id: repeated ids in the list collapse to one entry, and an id
            // with no salary item row is left out.
            salaryItemIdRefIsCostallotCostMap.put(salaryfileItem.getLong("id"), salaryfileItem);
        }
        return salaryItemIdRefIsCostallotCostMap;
    }

    public static DynamicObject queryCalPalRollTaskObj(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return serviceHelper.queryOne("calrulev.id,org.id,payrollgroup.id,payrollgroupv.id", calTaskId);
    }

    /**
     * 查询分摊最近修改时间-分摊最近修改时间
     * @param calTaskId
     * @return
     */
    public static Date queryCostAllocationModifyDate(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costallocation");
        // Reads the task's pcs_costallocation record with only modifytime selected.
        DynamicObject costAllocation = serviceHelper.queryOriginalOne("modifytime",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        return costAllocation.getDate("modifytime");
    }

    /**
     * 判断是否已经存在已生成的分摊信息
     * @param calTaskIds
     * @return
     */
    public static boolean existCreatedAllotDetailByTaskId(Long calTaskIds) {
        // True when any hsas_calperson row of the given task has allotstatus B.
        QFilter calPersonFilter = new QFilter("caltask", "in", calTaskIds);
        calPersonFilter.and(new QFilter("allotstatus", "=", "B"));
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.isExists(new QFilter[] {calPersonFilter});
    }

    /**
     * 成本配置的最近修改时间大于分摊最近修改时间-成本配置最近修改时间大于分摊最近修改时间
     *
     * @param costAdapterId
     * @param costAllocationModifyDate
     * @return
     */
    public static boolean costCfgModifyTimeIsLaterThanCostAllocationModifyDate(Long costAdapterId, Date costAllocationModifyDate) {
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costcfg");
        QFilter commonFilter = new QFilter("costadapter.id", "=", costAdapterId);
        // Only configurations of these six source types count.
        commonFilter.and(new QFilter("sourcetype.id", "in", new long[] {
                SWCCostConstants.COST_TYPE_DEPT,
                SWCCostConstants.COST_TYPE_POST,
                SWCCostConstants.COST_TYPE_EMP,
                SWCCostConstants.COST_TYPE_SALARYFILE,
                SWCCostConstants.COST_TYPE_ITEM,
                SWCCostConstants.COST_TYPE_SALARYFILEITEM
        }));
        commonFilter.and(new QFilter("datastatus", "=", "1"));
        // Strictly later: a configuration modified at exactly the given time does not count.
        commonFilter.and(new QFilter("modifytime", ">", costAllocationModifyDate));
        commonFilter.and(new QFilter("iscurrentversion", "=", "0"));
        // True if any matching configuration of the adapter changed after the given date.
        return costSetupRstHelper.isExists(new QFilter[] {commonFilter});
    }

    /**
     * 成本配置的最近修改时间大于分摊最近修改时间-成本配置最近修改时间大于分摊最近修改时间
     *
     * @param costAdapterId
     * @param costAllocationModifyDate
     * @return
     */
    public static boolean costCfgModifyTimeIsLaterThanCostAllocationModifyDateByBuCtrl(
            Long costAdapterId, Long caltaskId, Date costAllocationModifyDate) {
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costcfg");
        QFilter commonFilter = new QFilter("costadapter.id", "=", costAdapterId);
        commonFilter.and(new QFilter("sourcetype.id", "in", new long[] {
                SWCCostConstants.COST_TYPE_DEPT,
                SWCCostConstants.COST_TYPE_ITEM,
                SWCCostConstants.COST_TYPE_POST,
                SWCCostConstants.COST_TYPE_EMP,
                SWCCostConstants.COST_TYPE_SALARYFILE,
                SWCCostConstants.COST_TYPE_SALARYFILEITEM
        }));
        commonFilter.and(new QFilter("datastatus", "=", "1"));
        commonFilter.and(new QFilter("modifytime", ">", costAllocationModifyDate));
        commonFilter.and(new QFilter("iscurrentversion", "=", "0"));
        // Unlike the method above, the rows are loaded so CostHelper.filterCostCfgByBuCtrl can
        // narrow them by the task's payroll group version before the decision.
        DynamicObject[] queryResultArray = costSetupRstHelper.query("id,sourcetype,createorg", new QFilter[] {commonFilter});
        DynamicObject dynamicObject = queryCalPalRollTaskObj(caltaskId);
        long payrollGroupVId = dynamicObject.getLong("payrollgroupv.id");
        DynamicObject[] filterQueryResultArray = CostHelper.filterCostCfgByBuCtrl(payrollGroupVId, queryResultArray);
        // A null or empty filtered result counts as no change and gives false.
        if (filterQueryResultArray == null || filterQueryResultArray.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 通过CaltaskId查询最新启用的CostAdapter
     *
     * @param calTaskId
     * @return
     */
    public static DynamicObject queryCostAdapterIdByCalTaskId(Long calTaskId) {
        // 根据算薪任务查询薪资核算组版本
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = serviceHelper.queryOne("payrollgroupv", calTaskId);
        // The task's payroll group version id is the source value matched in the mapping query.
        Long payrollGroupVid = calTaskObj.getLong("payrollgroupv.id");
        serviceHelper.setEntityName("pcs_costadaptionmap");
        // Several mappings may match; ordering by modifytime desc makes queryOne take the most
        // recently modified one with status C.
        DynamicObject dynamicObject = serviceHelper.queryOne("costadaption", new QFilter[] {
            new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
            new QFilter("source", "=", payrollGroupVid),
            new QFilter("status", "=", "C")
        }, "modifytime desc");
        // Returns the adapter object itself, not its id, or null when no mapping matches.
        return dynamicObject == null ? null : dynamicObject.getDynamicObject("costadaption");
    }

    public static boolean validateCert(CalPayRollTask calPayRollTask) {
        // Looks up the certificate group for pcs_allotdetail under a fixed business object id.
        String groupIdByBizObjID = HRCertCommonHelper.getGroupIdByBizObjID("1ANC8T4UC434", "pcs_allotdetail");
        if (SWCStringUtils.isEmpty(groupIdByBizObjID)) {
            // When no group is found, the passed task is marked Cancel as a side effect before
            // false is returned.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        } else {
            return true;
        }
    }
}

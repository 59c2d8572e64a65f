/*
 * Store look-ups for payroll calculation tasks: versions of payroll groups, list rules and list
 * views, the state of base data (audited and enabled, or an effective version), task status and
 * calculation counts. Versioned base data keeps its versions as records with boid (the master
 * id), bsed/bsled (effective from/to), datastatus ("1" effective) and iscurrentversion.
 */
package kd.swc.hsas.business.payrolltask.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资核算任务帮助类
 */
public class PayRollTaskHelper {

    private PayRollTaskHelper() {
    }

    /**
     * 记录已审核且可用
     */
    public static boolean isCurrEntityAuditedAndEnable(String entityName, long pkId) {
        // An id of 0 answers false without a query; querySceneAndGroupDetailInfoMap relies on this
        // when a scene has no list view or rule.
        if (pkId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", pkId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // True only when one record matches the id, audit status C and enable "1" together.
        return new SWCDataServiceHelper(entityName).isExists(new QFilter[] {filter});
    }

    /**
     * 版本已生效
     */
    public static boolean isCurrEntityEffective(String entityName, long versionId) {
        // Only datastatus "1" counts here, a narrower check than the getValidStatus set used by
        // queryVersionAt.
        if (versionId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", versionId);
        filter.and(new QFilter("datastatus", "=", "1"));
        return new SWCDataServiceHelper(entityName).isExists(new QFilter[] {filter});
    }

    /**
     * 指定日期生效的薪资核算组版本ID，无则为0
     */
    public static Long queryCurrentTimePayRollGrpVId(long payRollGrpId, Date date) {
        DynamicObject version = queryVersionAt("hsas_payrollgrp", payRollGrpId, date);
        return version == null ? 0L : version.getLong("id");
    }

    /**
     * 截止日期前有效的核算名单规则版本数
     */
    public static int queryCalListRuleVCount(long calListRuleId, Date endDate) {
        // Counts valid versions whose start bsed is on or before endDate, without looking at
        // bsled; a null endDate counts every valid version of the rule.
        QFilter filter = new QFilter("boid", "=", calListRuleId);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        if (endDate != null) {
            filter.and(new QFilter("bsed", "<=", endDate));
        }
        return new SWCDataServiceHelper("hsas_callistrule").count(new QFilter[] {filter});
    }

    /**
     * 薪资核算组版本的场景分录上该场景的核算名单显示方案ID，无则为0
     */
    public static long queryCalListViewInPayRollGrpScV(long payRollGrpVId, long payRollSceneId) {
        DynamicObject sceneEntry = getSceneEntry(payRollGrpVId, payRollSceneId);
        return sceneEntry == null ? 0L : sceneEntry.getLong("callistview.id");
    }

    /**
     * 薪资核算组（版本）的默认场景及其核算名单显示方案版本、核算名单规则；不可用的不返回。
     * calListViewLocation 说明显示方案取自组的场景分录还是场景。
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long payRollGrpId) {
        Map<String, Long> resultMap = new HashMap<>(8);
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payRollGrpId);
        if (group == null) {
            return resultMap;
        }
        DynamicObjectCollection sceneEntries = group.getDynamicObjectCollection("payrollsceneentry");
        if (sceneEntries.isEmpty()) {
            return resultMap;
        }
        // Only the first scene entry is read, as the group's default scene.
        DynamicObject sceneEntry = sceneEntries.get(0);
        long sceneId = sceneEntry.getLong("payrollscene.id");
        DynamicObject scene = new SWCDataServiceHelper("hsas_payrollscene").queryOne(sceneId);
        // The scene id is returned only when the scene is audited and enabled, but its list view
        // and list rule are still read below even when it is not.
        if (scene != null && isCurrEntityAuditedAndEnable("hsas_payrollscene", sceneId)) {
            resultMap.put("payrollscene", sceneId);
        }
        long calListViewId = sceneEntry.getLong("callistview.id");
        // A list view on the group's scene entry takes precedence over the scene's own.
        // calListViewLocation is set whenever an entry exists, even if the chosen view is then
        // rejected below.
        if (calListViewId != 0L) {
            resultMap.put("calListViewLocation", CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP);
        } else {
            calListViewId = scene == null ? 0L : scene.getLong("callistview.id");
            resultMap.put("calListViewLocation", CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE);
        }
        if (isCurrEntityAuditedAndEnable("hsas_callistview", calListViewId)) {
            // A view version id is added only when the view is audited and enabled and has a
            // version in effect now.
            DynamicObject viewVersion = queryVersionAt("hsas_callistview", calListViewId, new Date());
            if (viewVersion != null) {
                resultMap.put("callistviewv", viewVersion.getLong("id"));
            }
        }
        long calListRuleId = scene == null ? 0L : scene.getLong("callistrule.id");
        if (isCurrEntityAuditedAndEnable("hsas_callistrule", calListRuleId)) {
            resultMap.put("callistrule", calListRuleId);
        }
        return resultMap;
    }

    /**
     * 任务状态，任务不存在为null
     */
    public static String queryTaskStatusByTaskId(Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("taskstatus", taskId);
        return task == null ? null : task.getString("taskstatus");
    }

    /**
     * 期间类型
     */
    public static DynamicObject queryPeriodTypeInfo(Long periodTypeId) {
        if (periodTypeId == null) {
            return null;
        }
        return new SWCDataServiceHelper("hsbs_calperiodtype").queryOne(periodTypeId);
    }

    /**
     * 满足条件的核算任务的最大核算次数，无则为0
     */
    public static int queryTotalCalCount(QFilter filter) {
        // Returns the largest calcount among the matching tasks, not their sum: counts 1, 3 and 2
        // give 3, and no matches give 0.
        int maxCount = 0;
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection("calcount",
                new QFilter[] {filter})) {
            maxCount = Math.max(maxCount, task.getInt("calcount"));
        }
        return maxCount;
    }

    /**
     * 薪资核算组版本的场景分录是否处理分段
     */
    public static String getProrationCalValue(long payRollGrpVId, long payRollSceneId) {
        DynamicObject sceneEntry = getSceneEntry(payRollGrpVId, payRollSceneId);
        // Returns "1" only when the entry exists and its ishandleproration flag is true; a missing
        // group or entry gives "0".
        return sceneEntry != null && sceneEntry.getBoolean("ishandleproration") ? "1" : "0";
    }

    /**
     * 核算名单显示方案当前生效的版本ID，无则为0
     */
    public static Long queryCalListViewVId(Long calListViewId) {
        if (calListViewId == null || calListViewId == 0L) {
            return 0L;
        }
        DynamicObject version = queryVersionAt("hsas_callistview", calListViewId, new Date());
        return version == null ? 0L : version.getLong("id");
    }

    /**
     * The group is loaded by its version id, and the first entry whose scene id matches is
     * returned.
     */
    private static DynamicObject getSceneEntry(long payRollGrpVId, long payRollSceneId) {
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payRollGrpVId);
        if (group == null) {
            return null;
        }
        for (DynamicObject entry : group.getDynamicObjectCollection("payrollsceneentry")) {
            if (entry.getLong("payrollscene.id") == payRollSceneId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Candidates start on or before the date and are sorted newest start first. The first whose
     * bsled is null or not before getDateWithoutMinTs(date) is returned, so among versions still
     * open at the date the latest-starting one wins. With a null date, both date bounds are
     * dropped and the newest-starting valid version is returned.
     */
    private static DynamicObject queryVersionAt(String entityName, long boId, Date date) {
        QFilter filter = new QFilter("boid", "=", boId);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        if (date != null) {
            filter.and(new QFilter("bsed", "<=", date));
        }
        for (DynamicObject version : new SWCDataServiceHelper(entityName).query("id,bsed,bsled",
                new QFilter[] {filter}, "bsed desc")) {
            Date bsled = version.getDate("bsled");
            // A null bsled counts as open-ended, so such a version matches any date on or after
            // its start.
            if (date == null || bsled == null || !bsled.before(SWCDateTimeUtils.getDateWithoutMinTs(date))) {
                return version;
            }
        }
        return null;
    }
}

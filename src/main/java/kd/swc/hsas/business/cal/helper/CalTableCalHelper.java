/*
 * Reads the formula and data-grade versions behind a calculation rule and stores them as
 * calculation-version snapshots. getCalRuleFormula gives a rule version's formula entries.
 * getFormulaGradeData and getGradeVidMap pick the versions in force for a period through
 * addPeriodFilter. createCalVersion saves the chosen formula and grade versions under a new
 * version number, getCalVersionData reads them back in saved order, and getFormulaBaseIdByVid maps
 * version ids back to base ids. All the methods are static, query through SWCDataServiceHelper and
 * share no state.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算计算辅助：计算中记录检查、计算规则公式、公式与数据分级版本、计算版本快照
 */
public class CalTableCalHelper {

    private static final Log logger = LogFactory.getLog(CalTableCalHelper.class);

    /**
     * 核算任务是否有该操作类型的计算记录仍在计算中（calstatus "1"）
     *
     * @param excludeRecordId 不参与判断的计算记录，可为空
     */
    public static boolean checkIsHasCalingRecord(Long calTaskId, String opType, Long excludeRecordId) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("optype", "=", opType);
        filter.and("calstatus", "=", "1");
        if (excludeRecordId != null) {
            filter.and("id", "!=", excludeRecordId);
        }
        // isExists is true as soon as any row matches all the conditions.
        return new SWCDataServiceHelper("hsas_calrecord").isExists(new QFilter[] {filter});
    }

    /** 计算规则版本的薪酬项目公式分录 */
    public static DynamicObjectCollection getCalRuleFormula(Long calRuleVid) {
        // The filter is on the rule version id, so the entries come from that single version.
        return new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
                "id,calruleitementry.formula.id,calruleitementry.seq",
                new QFilter[] {new QFilter("id", "=", calRuleVid)});
    }

    /** 公式在期间内生效的版本，每个公式取生效日期最晚的一个 */
    public static List<DynamicObject> getFormulaGradeData(Date startDate, Date endDate, List<Long> formulaBoIdList) {
        QFilter filter = new QFilter("boid", "in", formulaBoIdList);
        addPeriodFilter(filter, startDate, endDate);
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_formula").queryOriginalCollection(
                "id,originalexp,boid,name,number,salaryitem.name,dependondatagrade,bsed",
                new QFilter[] {filter}, "bsed asc");
        // The rows arrive sorted by bsed ascending, so each later put for the same boid replaces
        // the earlier one and the latest version stays. Example: versions of one formula with bsed
        // in the order v1, v2 keep v2. The LinkedHashMap keeps each boid where it first appeared.
        Map<Long, DynamicObject> latest = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            latest.put(row.getLong("boid"), row);
        }
        return new ArrayList<>(latest.values());
    }

    /** 数据分级唯一编码到其在期间内生效的版本（id、boid、name、uniquecode） */
    public static Map<String, Map<String, Object>> getGradeVidMap(List<String> gradeUnicodeList, Date startDate,
                                                                  Date endDate) {
        QFilter filter = new QFilter("uniquecode", "in", gradeUnicodeList);
        addPeriodFilter(filter, startDate, endDate);
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_datagrade")
                .queryOriginalCollection("id,boid,name,uniquecode", new QFilter[] {filter}, "bsed asc");
        // The same ascending bsed order means the latest version of each unique code wins; being a
        // HashMap, the result has no order.
        Map<String, Map<String, Object>> gradeMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> grade = new HashMap<>(4);
            grade.put("id", row.getLong("id"));
            grade.put("boid", row.getLong("boid"));
            grade.put("name", row.getString("name"));
            grade.put("uniquecode", row.getString("uniquecode"));
            gradeMap.put(row.getString("uniquecode"), grade);
        }
        return gradeMap;
    }

    /** 计算版本快照中的公式与数据分级版本 */
    public static DynamicObjectCollection getCalVersionData(String calVersionNo, Long calRuleVid) {
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev.id", "=", calRuleVid);
        // Sorted by index, which is the order createCalVersion numbered the rows in.
        return new SWCDataServiceHelper("hsas_calversion").queryOriginalCollection(
                "id,datatype,formulav.id,datagradev.id,index", new QFilter[] {filter}, "index asc");
    }

    /** 公式版本ID对应的公式ID（boid） */
    public static List<Long> getFormulaBaseIdByVid(List<Long> formulaVidList) {
        // No sort is given, so the list need not follow formulaVidList. Two version ids of one
        // formula each add its boid, and ids with no row add nothing.
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_formula").queryOriginalCollection("id,boid",
                new QFilter[] {new QFilter("id", "in", formulaVidList)});
        List<Long> boIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            boIds.add(row.getLong("boid"));
        }
        return boIds;
    }

    /**
     * 保存新的计算版本快照并返回版本号：每个公式版本一行（datatype "1"），
     * 每个公式依赖的数据分级版本一行（datatype "2"，带依赖它的公式版本）
     */
    @SuppressWarnings("unchecked")
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        // The generated long id becomes the version number that links every row of this snapshot.
        String calVersionNo = String.valueOf(DB.genLongId("t_hsas_calversion"));
        // The map must hold calRuleHisVid and formulaMap with formulaVidList;
        // formulaVidAndGradeVidMap may be absent.
        Long calRuleVid = (Long) formulaAndGradeMap.get("calRuleHisVid");
        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Long> formulaVidList = (List<Long>) formulaMap.get("formulaVidList");
        Map<Long, List<Long>> formulaVidAndGradeVidMap =
                (Map<Long, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        List<DynamicObject> rows = new ArrayList<>(formulaVidList.size());
        // Index is 1-based and runs across all rows. Example: formula A with grades g1 and g2,
        // then formula B with none, gives A=1, g1=2, g2=3, B=4.
        int index = 0;
        for (Long formulaVid : formulaVidList) {
            // Formula rows get 0 as their grade version; only type "2" rows carry a real one.
            rows.add(newVersionRow(helper, calVersionNo, calRuleVid, "1", formulaVid, 0L, ++index));
            List<Long> gradeVids = formulaVidAndGradeVidMap == null ? null : formulaVidAndGradeVidMap.get(formulaVid);
            if (gradeVids != null) {
                for (Long gradeVid : gradeVids) {
                    rows.add(newVersionRow(helper, calVersionNo, calRuleVid, "2", formulaVid, gradeVid, ++index));
                }
            }
        }
        // Every row of the snapshot is saved in a single call.
        helper.save(rows.toArray(new DynamicObject[0]));
        logger.info("createCalVersion: {} with {} rows", calVersionNo, rows.size());
        return calVersionNo;
    }

    private static DynamicObject newVersionRow(SWCDataServiceHelper helper, String calVersionNo, Long calRuleVid,
                                               String dataType, Long formulaVid, Long gradeVid, int index) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("calversionno", calVersionNo);
        row.set("calrulev", calRuleVid);
        row.set("datatype", dataType);
        row.set("formulav", formulaVid);
        row.set("datagradev", gradeVid);
        row.set("index", index);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        return row;
    }

    /** 历史版本中与期间相交的版本：生效日期不晚于期末，失效日期为空或不早于期初 */
    private static void addPeriodFilter(QFilter filter, Date startDate, Date endDate) {
        // The history-version condition comes from BaseDataHisHelper before the period bounds are
        // added.
        BaseDataHisHelper.addHisVerFilter(filter);
        // A null end date drops the upper bound, so versions starting at any time qualify.
        if (endDate != null) {
            filter.and("bsed", "<=", endDate);
        }
        // A null start date drops the check on bsled, so versions that have already expired still
        // qualify.
        if (startDate != null) {
            filter.and(QFilter.isNull("bsled").or(new QFilter("bsled", ">=", startDate)));
        }
    }
}

/*
 * Builds the data behind a calculation-record report view: one record's header fields, its failed
 * calculation details grouped with counts, its calculation messages and tip messages grouped with
 * counts, and a map of formula ids to names in display order. Record id is the shared key: the
 * header query supplies the version number and formula ids that getFormulaMap then needs. The
 * grouping methods run SQL on the same route, and each reads its result set into plain maps for
 * the view.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 计算记录查看器服务类
 */
public class CalRecordViewHelper {

    /**
     * Returns the single hsas_calrecord row with task, operation, count, version, creator, timing
     * and status fields, loaded in one query by primary key.
     */
    public DynamicObject getCalReportInfoById(Long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        String field =
            "id,caltask.id,caltask.number,caltask.name,caltask.isenableretro,optype,sucesscount,"
                + "failcount,totalcount,salaryitemcount,calversionno,creator.name,starttime,"
                + "endtime,calstatus";
        QFilter filter = new QFilter("id", "=", calRecordId);
        return helper.queryOne(field, new QFilter[]{filter});
    }

    public List<Map<String, Object>> getCalFailGroupInfo(long recordId, String calStatus) {
        StringBuilder sql = new StringBuilder();
        // The database groups failed details by type, element and message. count(0) gives the
        // number of detail rows per group, and groups come back sorted by failure type.
        sql.append("SELECT ffailtype,ferrorelement,ffailmsg,count(0) num ");
        sql.append("FROM t_hsas_caldetail where frecordid = ? ");
        sql.append(" and fcalstatus = ? ");
        sql.append("group by ffailtype,ferrorelement,ffailmsg order by ffailtype asc");
        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(),
            new Object[] {recordId, calStatus}, rs -> {
                List<Map<String, Object>> resultList = new ArrayList<>(10);
                while (rs.next()) {
                    // One map per group row, with readable keys instead of column names; for no
                    // matching details the list is empty, not null.
                    Map<String, Object> result = new HashMap<>(16);
                    result.put("failType", rs.getString("ffailtype"));
                    result.put("errorElement", rs.getString("ferrorelement"));
                    result.put("failMsg", rs.getString("ffailmsg"));
                    result.put("count", rs.getInt("num"));
                    resultList.add(result);
                }
                return resultList;
            });
    }

    public List<Map<String, Object>> getCalMessageGroupData(long recordId) {

        // The SQL grouping leaves one row per distinct (person, formula, message), so the Java
        // pass below counts distinct persons for each formula and message pair.
        final String querySql = " SELECT fcalpersonid,fformulaid,fmessage FROM t_hsas_calmessage "
            + " where frecordid = ? group by fcalpersonid,fformulaid,fmessage ";
        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, querySql, new Object[] {recordId}, rs -> {
            // 按照规则ID和结果进行分组
            Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
            String key = null;
            Map<String, Object> tempMap = null;
            while (rs.next()) {
                long formulaId = rs.getLong("fformulaid");
                String message = rs.getString("fmessage");
                // Formula id and message are joined into one string key. Rows for persons 7 and 8
                // that both have formula 5 and message "m" share key "5m" and end with count 2.
                key = formulaId + message;
                tempMap = resultMap.get(key);
                if (tempMap == null) {
                    tempMap = new HashMap<>(3);
                    tempMap.put("fformulaid", formulaId);
                    tempMap.put("fmessage", message);
                    tempMap.put("count", 1);
                    resultMap.put(key, tempMap);
                } else {
                    // The count is stored boxed, so it is read back, incremented and put again;
                    // the map entry is not updated in place.
                    Integer count = (Integer)tempMap.get("count");
                    count++;
                    tempMap.put("count", count);
                }
            }
            // The result order follows HashMap iteration, not the order of the query.
            return new ArrayList<>(resultMap.values());
        });
    }

    /**
     * 返回提示数据，已经根据类型分组合并
     * 
     * @param recordId 核算记录ID
     * @return 分组统计结果
     */
    public List<Map<String, Object>> getCalTipMessageGroupData(long recordId) {
        // The SQL already counts rows per (type, message). The loop below merges these further by
        // type alone.
        final String querySql =
            " select ftype,fmessage,count(1) count from t_hsas_caltipmessage where frecordid = ? "
                + " group by ftype,fmessage ";

        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, querySql, new Object[] {recordId}, rs -> {
            // 按照类型进行合并
            Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
            Map<String, Object> tempMap = null;
            while (rs.next()) {
                // If a type already has a map, the count of this row is added to it; the message
                // kept is the one from the first row read for that type.
                tempMap = resultMap.get(rs.getString("ftype"));
                if (tempMap != null) {
                    // For example, type "A" with message x counted 2 and message y counted 3
                    // merges into one entry for "A" with message x and count 5.
                    int count = ((Integer)tempMap.get("count")) + rs.getInt("count");
                    tempMap.put("count", count);
                } else {
                    tempMap = new HashMap<>(3);
                    tempMap.put("type", rs.getString("ftype"));
                    tempMap.put("message", rs.getString("fmessage"));
                    tempMap.put("count", rs.getInt("count"));
                    resultMap.put(rs.getString("ftype"), tempMap);
                }
            }
            return new ArrayList<>(resultMap.values());
        });
    }

    /**
     * 根据计算记录的计算方案，获取计算方案的名称
     * 
     * @param formulaIdSet 对应计算方案快照的ID集合
     * @param calVersionNo 核算版本
     * @return Map<计算方案ID,计算方案名称>
     */
    public Map<Long, String> getFormulaMap(Set<Long> formulaIdSet, String calVersionNo) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        String fields = "id,formulav.name,formulav.boid";
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        // The in filter on formulav.boid matches the formula ids that the caller passes, and only
        // within the given calculation version number.
        filter.and("formulav.boid", "in", formulaIdSet);
        // 根据计算方案快照中定义的计算结果的index升序排
        DynamicObjectCollection data =
            helper.queryOriginalCollection(fields, new QFilter[] {filter}, "index asc");
        // LinkedHashMap keeps the index ascending order of the query. If a boid repeats, the later
        // name replaces the value but the key stays where it was first inserted.
        Map<Long, String> formulaMap = new LinkedHashMap<>(data.size());
        for (DynamicObject obj : data) {
            formulaMap.put(obj.getLong("formulav.boid"), obj.getString("formulav.name"));
        }
        return formulaMap;
    }
}

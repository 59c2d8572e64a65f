/*
 * Keeps salary file records in step with related HR data. The set* methods take an array of salary
 * file entities, collect one id from each, run a single query against a related entity, and attach
 * the matching row to a field on each entity without saving anything. The refresh* methods load
 * salary files and write back changed values; the three with no parameters page through the
 * T_HSAS_SALARYFILE tables with raw SQL, 10000 rows at a time, each page in its own new
 * transaction. setAdminorgVid reads empposinfo.adminorgvid, so setEmpposinfo must run first on the
 * same array. Two smaller helpers map calculation styles to the organisations that can use them
 * and read a system parameter.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description: 记录/设置封装
 * 
 */
public class SalaryFileHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileHelper.class);

    /**
     * 将薪酬档案的姓名同步为人员姓名
     */
    public static void refreshFileName(Set<Long> personIds) {

        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // The condition compares the file's own name with the joined person name, so only files
        // whose name is out of date are loaded and rewritten.
        QFilter nameNotEqualFilter = QFilter.of("name != person.name");

        // A null or empty personIds adds no person restriction, so every file whose name differs
        // is refreshed.
        if (!(personIds == null || personIds.size() < 1)) {
            nameNotEqualFilter.and("person.id", "in", personIds);
        }
        LOGGER.info("SalaryFileHelper.refreshFileName...filter= {}", nameNotEqualFilter.toString());
        DynamicObject[] fileDys = fileHelper.query("name, person.name", new QFilter[] {nameNotEqualFilter});
        LOGGER.info("SalaryFileHelper.refreshFileName...fileDys.length= {}", fileDys.length);
        if (SWCArrayUtils.isEmpty(fileDys)) {
            return;
        }
        for (DynamicObject fileDy : fileDys) {
            // The joined person name is copied into the file's own name field, and the whole array
            // is saved in the single update call below.
            fileDy.set("name", fileDy.get("person.name"));
        }
        fileHelper.update(fileDys);
    }

    /**
     * 将薪资档案的行政组织版本同步为岗位任职的行政组织版本
     */
    public static void refreshAdminorgVid(Set<Long> personIds) {

        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Unlike refreshFileName, personIds goes straight into the filter and is not checked for
        // null or empty first.
        QFilter filter = new QFilter("person.id", "in", personIds);
        LOGGER.info("SalaryFileHelper.refreshAdminorgVid...filter= {}", filter.toString());
        DynamicObject[] fileDys = fileHelper.query(
            "adminorg.id, adminorgvid.id, empposinfo.adminorg.id, empposinfo.adminorgvid.id", new QFilter[] {filter});
        LOGGER.info("SalaryFileHelper.refreshAdminorgVid...fileDys.length= {}", fileDys.length);
        if (SWCArrayUtils.isEmpty(fileDys)) {
            return;
        }
        List<DynamicObject> waitSave = new ArrayList<>(10);
        for (DynamicObject fileDy : fileDys) {
            Long adminorgVId = fileDy.getLong("adminorgvid.id");
            Long empAdminOrgVId = fileDy.getLong("empposinfo.adminorgvid.id");
            // Only files whose version differs from the assignment's version are collected, so
            // files that already match are not rewritten.
            if (!adminorgVId.equals(empAdminOrgVId)) {
                fileDy.set("adminorgvid", fileDy.getLong("empposinfo.adminorgvid.id"));
                waitSave.add(fileDy);
            }
        }
        fileHelper.update(waitSave.toArray(new DynamicObject[0]));
    }

    /**
     * 设置员工岗位信息
     */
    public static void setEmpposinfo(DynamicObject[] dataEntities) {

        // Null and zero ids are skipped so they are not sent to the IN filter.
        List<Long> depEmpIds = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("depemp.id");
            if (id != null && id != 0L) {
                depEmpIds.add(id);
            }
        }
        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter depEmpIdFilter = new QFilter("depemp.id", "in", depEmpIds);
        // The result of addHisCurrFilter is not used, so it is called for its effect on
        // depEmpIdFilter, which is also passed to the query.
        BaseDataHisHelper.addHisCurrFilter(depEmpIdFilter);
        DynamicObject[] empPosOrgs = empPosOrgRelHr.query(
            "depemp.id, cmpemp.id, startdate, adminorg.id, adminorgvid.id", new QFilter[] {depEmpIdFilter});
        // When no rows come back, the entities are left exactly as they were.
        if (empPosOrgs != null && empPosOrgs.length > 0) {
            // The map is keyed by depemp id, and the merge function keeps the first row. For
            // example, if two rows share depemp 5, the one the query returned first is attached.
            Map<Long, DynamicObject> empPosOrgMap = Arrays.stream(empPosOrgs)
                .collect(Collectors.toMap(dy -> dy.getLong("depemp.id"), dy -> dy, (k1, k2) -> k1));
            for (final DynamicObject dataEntity : dataEntities) {
                Long depempId = dataEntity.getLong("depemp.id");
                // An entity with no matching row gets null here, which replaces any empposinfo it
                // already held.
                dataEntity.set("empposinfo", empPosOrgMap.get(depempId));
            }
        }
    }

    /**
     * 设置员工雇佣信息
     */
    public static void setEmpentrel(DynamicObject[] dataEntities) {

        List<Long> employeeIds = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("employee.id");
            if (id != null && id != 0L) {
                employeeIds.add(id);
            }
        }
        SWCDataServiceHelper empentrelHr = new SWCDataServiceHelper("hsas_empentrel");
        QFilter employeeIdFilter = new QFilter("employee.id", "in", employeeIds);
        BaseDataHisHelper.addHisCurrFilter(employeeIdFilter);
        // Only rows with datastatus "1" are matched, in addition to the history condition added
        // just above.
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // Only employee.id is selected, so the attached empentrel object carries just that field
        // from the query.
        DynamicObject[] dynamicObjects =
            empentrelHr.query("employee.id", new QFilter[] {employeeIdFilter, dataStatusFilter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Map<Long, DynamicObject> empPosOrgMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (k1, k2) -> k1));
            for (final DynamicObject dataEntity : dataEntities) {
                Long depempId = dataEntity.getLong("employee.id");
                // As in setEmpposinfo, unmatched entities are set to null and, when ids repeat,
                // the first row wins.
                dataEntity.set("empentrel", empPosOrgMap.get(depempId));
            }
        }
    }

    /**
     * 设置人员个人外属性
     */
    public static void setPernontsprop(DynamicObject[] dataEntities) {

        List<Long> personIds = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("person.id");
            if (id != null && id != 0L) {
                personIds.add(id);
            }
        }
        SWCDataServiceHelper empentrelHr = new SWCDataServiceHelper("hsas_pernontsprop");
        QFilter employeeIdFilter = new QFilter("person.id", "in", personIds);
        BaseDataHisHelper.addHisCurrFilter(employeeIdFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // Rows are matched by person id with the same datastatus "1" condition that setEmpentrel
        // uses.
        DynamicObject[] dynamicObjects =
            empentrelHr.query("person.id", new QFilter[] {employeeIdFilter, dataStatusFilter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Map<Long, DynamicObject> empPosOrgMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy, (k1, k2) -> k1));
            for (final DynamicObject dataEntity : dataEntities) {
                Long depempId = dataEntity.getLong("person.id");
                // Each entity gets the first pernontsprop row found for its person, or null when
                // there is none.
                dataEntity.set("pernontsprop", empPosOrgMap.get(depempId));
            }
        }
    }


    /**
     * 设置行政组织版本
     */
    public static void setAdminorgVid(DynamicObject[] dataEntities) {
        for (final DynamicObject dataEntity : dataEntities) {
            // The value is read through empposinfo, so this depends on setEmpposinfo having filled
            // that field on these same entities.
            dataEntity.set("adminorgvid", dataEntity.get("empposinfo.adminorgvid"));
        }

    }

    /**
     * 设置管理范围
     */
    public static void setManagingScope(final DynamicObject[] dataEntities) {
        final List<Long> empIds = new ArrayList<>(10);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dynamicObject = dataEntities[i];
            // The id is a primitive long and only positive values are kept, so entities without
            // this id take no part in the query.
            long tempId = dynamicObject.getLong("depemp.cmpemp.id");
            if (tempId > 0) {
                empIds.add(tempId);
            }
        }
        SWCDataServiceHelper scopeServiceHelper = new SWCDataServiceHelper("hsas_managingscope");
        final QFilter qFilter = new QFilter("cmpemp.id", "in", empIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject[] scopeDyobj = scopeServiceHelper.query("id, cmpemp.id", new QFilter[] {qFilter});
        // When no scope is found, the method returns and no entity is changed.
        if (scopeDyobj == null || scopeDyobj.length == 0) {
            return;
        }
        Map<Long, DynamicObject> map = Arrays.stream(scopeDyobj)
            .collect(Collectors.toMap(obj -> obj.getLong("cmpemp.id"), x -> x, (k1, k2) -> k1));
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dynamicObject = dataEntities[i];
            // The lookup key is the cmpemp id reached through depemp, matching the key used to
            // build the map.
            DynamicObject obj = map.get(dynamicObject.getLong("depemp.cmpemp.id"));
            if (null != obj) {
                // A fresh empty object with only the id set is attached, so the file references
                // the scope by id rather than holding the queried row.
                DynamicObject newMana = scopeServiceHelper.generateEmptyDynamicObject();
                newMana.set("id", obj.getLong("id"));
                dynamicObject.set("managingscope", newMana);
            }
        }
    }

    /**
     * 刷新薪酬档案档案的雇佣关系记录字段
     *
     */
    public static void refreshFileLaborrelrecord() {

        SWCDataServiceHelper depServiceHelper = new SWCDataServiceHelper("hsas_depemp");
        DBRoute dbRoute = new DBRoute("swc");

        // The query picks up to 10000 files that have no T_HSAS_SALARYFILE_B row. Each batch
        // inserts those rows, so running the same query again returns the next files without any
        // offset.
        String QUERY_SQL =
            "SELECT TOP 10000 FID,FDEPEMPID FROM T_HSAS_SALARYFILE F WHERE NOT EXISTS(SELECT 1 FROM T_HSAS_SALARYFILE_B B WHERE B.FID = F.FID) ";
        String INSERT_SQL =
            "INSERT INTO T_HSAS_SALARYFILE_B(FID, FCHANGEREASONID, FLABORRELRECORDID) VALUES(?, ?, ?) ";

        DataSet dateSet = SWCDbUtil.queryDataSet("refreshFileLaborrelrecord", dbRoute, QUERY_SQL);

        Map<Long, Long> idMap = new HashMap<>(10000);
        List<Object[]> insertList = Lists.newArrayListWithExpectedSize(10000);

        boolean failed = false;
        // The loop ends when the query returns no rows or a batch has failed.
        while (!failed && !dateSet.isEmpty()) {
            // Each batch runs in its own new transaction, so a committed batch stays committed
            // even if a later batch fails.
            TXHandle txHandle = TX.requiresNew();
            try {
                while (dateSet.hasNext()) {
                    Row next = dateSet.next();
                    idMap.put(next.getLong("fid"), next.getLong("fdepempid"));
                }
                // The values in idMap are depemp ids; they are used to look up each depemp's
                // labour relation record.
                QFilter qFilter = new QFilter("id", "in", idMap.values());
                DynamicObject[] depDys = depServiceHelper.query("id, laborrelrecord.id", new QFilter[] {qFilter});
                // The map goes from depemp id to laborrelrecord id, keeping the first row for a
                // repeated id.
                Map<Long, Long> labMap = Arrays.stream(depDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("laborrelrecord.id"),
                        (k1, k2) -> k1));
                for (Map.Entry<Long, Long> idRls : idMap.entrySet()) {
                    Long labId = labMap.get(idRls.getValue());
                    if (labId == null) {
                        labId = 0L;
                    }
                    // The values follow INSERT_SQL: file id, change reason 0, and the labour
                    // record id, which is 0 when no depemp was found. For example, file 101 with
                    // depemp 7, whose record is 55, inserts (101, 0, 55).
                    insertList.add(new Object[] {idRls.getKey(), 0, labId});
                }
                SWCDbUtil.executeBatch(dbRoute, INSERT_SQL, insertList);
                txHandle.commit();
            } catch (Exception ex) {
                LOGGER.error("refreshFileLaborrelrecord...error...", ex);
                // A failed batch is logged and rolled back instead of being thrown, and the loop
                // stops because the same rows would be returned again.
                txHandle.markRollback();
                failed = true;
            } finally {
                txHandle.close();
            }
            // Both collections are cleared so the next batch starts empty.
            idMap.clear();
            insertList.clear();
            // 关闭上一批次的
            dateSet.close();
            // 查询下一批次
            dateSet = SWCDbUtil.queryDataSet("refreshFileLaborrelrecord", dbRoute, QUERY_SQL);
        }
        // This closes the last, empty result set that ended the loop.
        dateSet.close();
    }

    /**
     * 刷新档案上的人员外属性
     *
     */
    public static void refreshFilePernontsprop() {
        SWCDataServiceHelper depServiceHelper = new SWCDataServiceHelper("hsas_pernontsprop");
        DBRoute dbRoute = new DBRoute("swc");

        // The query picks B rows whose pernontsprop id is 0 or null, with fid greater than the
        // last id seen, ordered by fid. Paging therefore moves forward by id, and rows written
        // back with 0 are not fetched again in this run.
        String QUERY_SQL =
            "SELECT TOP 10000 FID,FEMPLOYEEID,FPERSONID FROM T_HSAS_SALARYFILE F WHERE EXISTS(SELECT 1 FROM T_HSAS_SALARYFILE_B B WHERE B.FID = F.FID and (fpernontspropid = 0 or fpernontspropid is null ) ) and fid > ? order by fid ";
        String INSERT_SQL = "UPDATE T_HSAS_SALARYFILE_B SET FPERNONTSPROPID = ? WHERE FID =  ? ";

        // The cursor starts at 0, so the first page begins at the lowest fid.
        Long maxId = 0L;
        DataSet dateSet = SWCDbUtil.queryDataSet("refreshFilePernontsprop", dbRoute, QUERY_SQL, maxId);

        Map<Long, Long> idMap = new HashMap<>(10000);
        List<Object[]> insertList = Lists.newArrayListWithExpectedSize(10000);

        while (!dateSet.isEmpty()) {
            TXHandle txHandle = TX.requiresNew();
            try {
                while (dateSet.hasNext()) {
                    Row next = dateSet.next();
                    // Each file id is mapped to its person id, which is the key used to find that
                    // person's pernontsprop row.
                    idMap.put(next.getLong("fid"), next.getLong("fpersonid"));
                    // The rows come in ascending fid order, so the last one read holds the largest
                    // fid, and that becomes the cursor for the next query.
                    maxId = next.getLong("fid");
                }
                QFilter qFilter = new QFilter("person.id", "in", idMap.values());
                // The history condition is ANDed onto the person filter so that only rows passing
                // it are matched.
                qFilter.and(BaseDataHisHelper.getHisCurrFilter());
                DynamicObject[] depDys = depServiceHelper.query("id, person.id", new QFilter[] {qFilter});
                // The map goes from person id to pernontsprop id, keeping the first row for a
                // repeated person.
                Map<Long, Long> labMap = Arrays.stream(depDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy.getLong("id"), (k1, k2) -> k1));
                for (Map.Entry<Long, Long> idRls : idMap.entrySet()) {
                    Long labId = labMap.get(idRls.getValue());
                    if (labId == null) {
                        labId = 0L;
                    }
                    // The parameters follow the UPDATE order, the value first and then the fid.
                    // For example, file 200 whose person has pernontsprop 9 gives (9, 200), and a
                    // person with no match gives (0, 200).
                    insertList.add(new Object[] {labId, idRls.getKey()});
                }
                SWCDbUtil.executeBatch(dbRoute, INSERT_SQL, insertList);
                txHandle.commit();
            } catch (Exception ex) {
                LOGGER.error("refreshFilePernontsprop...error...", ex);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
            idMap.clear();
            insertList.clear();
            // 关闭上一批次的
            dateSet.close();
            // 查询下一批次
            dateSet = SWCDbUtil.queryDataSet("refreshFilePernontsprop", dbRoute, QUERY_SQL, maxId);
        }
        dateSet.close();
    }

    /**
     * 刷新档案上的雇佣关系
     *
     */
    public static void refreshEmpentrel() {
        SWCDataServiceHelper depServiceHelper = new SWCDataServiceHelper("hsas_empentrel");
        DBRoute dbRoute = new DBRoute("swc");

        String QUERY_SQL =
            "SELECT TOP 10000 FID,FEMPLOYEEID,FPERSONID FROM T_HSAS_SALARYFILE F WHERE EXISTS(SELECT 1 FROM T_HSAS_SALARYFILE_B B WHERE B.FID = F.FID and (fempentrelid = 0 or fempentrelid is null ) )  and fid > ? order by fid ";
        // This works like refreshFilePernontsprop but matches on the employee id and fills
        // fempentrelid.
        String INSERT_SQL = "update T_HSAS_SALARYFILE_B set fempentrelid = ? where fid =  ? ";

        Long maxId = 0L;
        DataSet dateSet = SWCDbUtil.queryDataSet("refreshEmpentrel", dbRoute, QUERY_SQL, maxId);

        Map<Long, Long> idMap = new HashMap<>(10000);
        List<Object[]> insertList = Lists.newArrayListWithExpectedSize(10000);

        while (!dateSet.isEmpty()) {
            TXHandle txHandle = TX.requiresNew();
            try {
                while (dateSet.hasNext()) {
                    Row next = dateSet.next();
                    // Here the file id is mapped to its employee id, and the last fid read moves
                    // the cursor forward.
                    idMap.put(next.getLong("fid"), next.getLong("femployeeid"));
                    maxId = next.getLong("fid");
                }
                QFilter qFilter = new QFilter("employee.id", "in", idMap.values());
                qFilter.and(BaseDataHisHelper.getHisCurrFilter());
                DynamicObject[] depDys = depServiceHelper.query("id, employee.id", new QFilter[] {qFilter});
                Map<Long, Long> labMap = Arrays.stream(depDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy.getLong("id"), (k1, k2) -> k1));
                for (Map.Entry<Long, Long> idRls : idMap.entrySet()) {
                    Long labId = labMap.get(idRls.getValue());
                    if (labId == null) {
                        labId = 0L;
                    }
                    // The empentrel id comes first and the file id second, matching the SET and
                    // WHERE order. 0 is written when the employee has no matching row.
                    insertList.add(new Object[] {labId, idRls.getKey()});
                }
                SWCDbUtil.executeBatch(dbRoute, INSERT_SQL, insertList);
                txHandle.commit();
            } catch (Exception ex) {
                LOGGER.error("refreshEmpentrel...error...", ex);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
            idMap.clear();
            insertList.clear();
            // 关闭上一批次的
            dateSet.close();
            // 查询下一批次
            dateSet = SWCDbUtil.queryDataSet("refreshEmpentrel", dbRoute, QUERY_SQL, maxId);
        }
        dateSet.close();
    }

    /**
     * For each organisation, queryBaseData is asked which of the given hsas_salarycalcstyle ids it
     * returns for that organisation, and the result is inverted into style id to organisation ids.
     * For example, with orgs {1, 2}, style 10 returned for both and style 11 only for org 1, the
     * result is {10: {1, 2}, 11: {1}}. A style returned for no organisation is absent from the
     * map.
     */
    public static Map<Long, Set<Long>> getUseableSalaryCalsList(final Set<Long> orgSet, final Set<Long> styleSet) {

        // If either set is null or empty, an immutable empty map is returned, so callers must not
        // add to the result.
        if (CollectionUtils.isEmpty(orgSet) || CollectionUtils.isEmpty(styleSet)) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> result = new HashMap<>(16);

        // One query runs per organisation, so the number of calls grows with the size of orgSet.
        for (Long orgId : orgSet) {
            DynamicObjectCollection tempDataList =
                BaseDataServiceHelper.queryBaseData("hsas_salarycalcstyle", orgId, new QFilter("id", "in", styleSet),
                    "id");

            if (CollectionUtils.isEmpty(tempDataList)) {
                continue;
            }

            for (DynamicObject dynamicObject : tempDataList) {
                long tempId = dynamicObject.getLong("id");
                Set<Long> dataSet = result.computeIfAbsent(tempId, item -> new HashSet<>(16));
                dataSet.add(orgId);
            }
        }

        return result;
    }

    /**
     * 薪酬福利档案的薪酬套是否唯一
     */
    public static boolean isPayrollgroupUnique() {
        // The result defaults to true when the parameter is not configured.
        boolean isPayrollgroupUnique = true;
        String systemParamKey = "swc_hsas_salaryfile_ispayrollgroupunique";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // MapUtils.getString returns "true" when the map is null or the key is missing, so a
        // missing parameter means unique.
        String paramStr = MapUtils.getString(systemParam, systemParamKey, "true");
        if (paramStr != null) {
            // Any stored value other than "true", ignoring case, gives false.
            isPayrollgroupUnique = paramStr.equalsIgnoreCase("true");
        }
        return isPayrollgroupUnique;
    }

}

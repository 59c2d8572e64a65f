/*
 * Transposes payroll calculation results for one calculation task into a per-scheme result table,
 * one row per calculated person, where the table's entity is named by the scheme version's number.
 * transSalaryResult works out three sets of persons: those in the scheme's range, those that
 * already have rows, and those that changed since the last qualifying run. It deletes the rows
 * that must go, then builds new rows in batches of 500, and each item type's TranItemService fills
 * their values. updateTranTask records counts and status on this task and on matching pending
 * tasks, then, under a distributed lock, rolls totals up to any parent task.
 */
package kd.swc.hsas.business.trans;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.sdk.swc.hsas.service.spi.TranItemService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 薪酬结果转置处理类
 * 1、从转置方案中取出转置项目、转置的数据范围
 * 2、转置结果表中已存在且符合转置条件的人员，若自上次转置开始后做了变更，需重新转置
 * 3、转置时，先删除需要删除的人员的转置结果，如果没有要转置的人员则直接结束，否则分批转置并保存
 */
public class TransSalaryResultHelper {

    /**
     * 转置
     * @param transTask 转置任务
     */
    public static void transSalaryResult(DynamicObject transTask) {
        long caltaskId = transTask.getLong("caltask.id");
        long schId = transTask.getLong("caltabletransch.id");
        long schVId = transTask.getLong("caltabletranschv.id");
        // preTransTime is null when no earlier task with status "2" and a method other than delete
        // or clear exists; getChangeList then returns an empty list, so no existing row is rebuilt
        // for being changed.
        Date preTransTime = getPreTransTime(caltaskId, schId);

        Date starttime = transTask.getDate("starttime");
        SWCDataServiceHelper schHelper = new SWCDataServiceHelper("hsbs_caltabletransch");
        DynamicObject schVObj = schHelper.queryOne(schVId);

        String trastrigger = schVObj.getString("trastrigger");
        String method = transTask.getString("method");
        DynamicObjectCollection itementry = schVObj.getDynamicObjectCollection("itementry");
        // 按类别和项目ID，对转置项目分类
        Map<String, Map<Long, DynamicObject>> classItemIds = itementry.stream()
            .collect(Collectors.groupingBy(item -> item.getString("itemtype"),Collectors
                .toMap(item -> item.getLong("item.id"), item -> item, (x, y) -> x)));
        // classItemIds keeps the first entry when an item id repeats within a type. Item details
        // are fetched once per type here, so the batch loop below only looks them up by the same
        // type keys.
        Map<String, Map<Long, Map<String, Object>>> calssItemDetailMap = getCalssItemDetailMap(classItemIds);

        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // With method "clear" this stays empty, so no person is in range: every existing row is
        // marked for deletion and the set of persons to transpose starts empty.
        Set<Long> fitRuleCalpersonIds = new HashSet<>(16);
        if (!SWCStringUtils.equals(method, "clear")) {
            fitRuleCalpersonIds = getFitRuleCalpersonIds(trastrigger, caltaskId, schVObj, calpersonHelper);
        }

        // 取转置数据表的人员Id：（转置结果表）
        SWCDataServiceHelper transTableHelper = new SWCDataServiceHelper(schVObj.getString("number"));
        // Person ids that already have result rows for this calculation task.
        Set<Long> existCalpersonIds = getExsitPersnIds(caltaskId, transTableHelper);

        // 支持转置范围内的人员ID，即在转置结果表中存在且符合转置条件的人员ID；
        Set<Long> existFitRuleCalpersonIds = new HashSet<>(existCalpersonIds);
        // Only persons that already have rows and are still in range are checked for changes;
        // persons that have rows but are out of range are deleted regardless.
        existFitRuleCalpersonIds.retainAll(fitRuleCalpersonIds);

        // 取上次转置开始时点至本次转置开始时点，modifyTime在此范围内的人员ID
        List<Long> changeList = getChangeList(preTransTime, existFitRuleCalpersonIds, starttime, calpersonHelper);

        // 需转置的人员，即符合转置条件+变更的人员
        Set<Long> needTransCalpersonIds = new HashSet<>(fitRuleCalpersonIds);
        // 需删除的人员，即不支持转置范围+变更的人员
        Set<Long> needDelCalpersonIds = new HashSet<>(existCalpersonIds);
        // Example with rows for {1,2,3}, range {2,3,4} and changed {3}: the normal path deletes
        // {1,3} and transposes {3,4}. With "deleteandtrans" both removals are skipped, so it
        // deletes {1,2,3} and transposes {2,3,4}, rebuilding every existing row.
        if (!SWCStringUtils.equals(method, "deleteandtrans")) {
            needDelCalpersonIds.removeAll(fitRuleCalpersonIds);
            needTransCalpersonIds.removeAll(existCalpersonIds);
        }
        // 变更的人员既需删除，也需重新转置
        needTransCalpersonIds.addAll(changeList);
        // Changed persons go into both sets, so their old row is removed before a fresh one is
        // built.
        needDelCalpersonIds.addAll(changeList);
        // 只删除模式
        if (SWCStringUtils.equals(method, "delete")) {
            // Delete-only mode stops here, reporting zero transposed, the deletion count and
            // status "2".
            transTableHelper
                .deleteByFilter(new QFilter("calpersonid", "in", needDelCalpersonIds).toArray());
            // 更新转置任务表
            updateTranTask(transTask, new Date(), 0, needDelCalpersonIds.size(), "2", null);
            return;
        }

        //        先删除，再转置
        if (!needDelCalpersonIds.isEmpty()) {
            // Deletion must run before the saves, because deleting by calpersonid afterwards would
            // also remove the new rows of changed persons.
            transTableHelper
                .deleteByFilter(new QFilter("calpersonid", "in", needDelCalpersonIds).toArray());
        }

        // 走到这说明是转置模式
        // 无须转置的人员
        if (needTransCalpersonIds.isEmpty()) {
            // 更新转置任务表
            updateTranTask(transTask, new Date(), 0, needDelCalpersonIds.size(), "2", null);
            // Nothing left to transpose, so the task is closed with the deletion count only.
            return;
        }
        // 转置逻辑
        // 1、创建人员对应的各自转置结果对象
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(schVObj.getString("number"));
        // Batches of 500 ids; for example, 1,200 persons give batches of 500, 500 and 200, with
        // progress written after each batch.
        List<List<Long>> partition = Lists.partition(new ArrayList<>(needTransCalpersonIds), 500);
        DynamicObject caltask = getCalTaskObj(caltaskId);
        // The currency comes from the payroll group version of the calculation task and is stamped
        // on every new row.
        long currencyId = caltask.getLong("payrollgroupv.currency.id");
        int tranNum = 0;
        for (int i = 0; i < partition.size(); i++) {
            List<Long> part = partition.get(i);
            Map<Long, DynamicObject> tableMap = genTranObjs(part, dataEntityType, caltaskId, currencyId);
            // The services receive this set. Only rows whose calpersonid ends up in it are saved,
            // so a person for whom no service records data gets no row.
            Set<Long> exsitItemCalpersonIds = new HashSet<>(part.size());

            // 按项目取各自项目的计薪结果数据, 填值
            for (Map.Entry<String, Map<Long, DynamicObject>> classEntry : classItemIds.entrySet()) {
                String itemType = classEntry.getKey();
                Map<Long, DynamicObject> itemEntrys = classEntry.getValue();
                Map<Long, Map<String, Object>> itemDetailMap = calssItemDetailMap.get(itemType);
                // One service per item type, picked by the type string; it fills values for that
                // type's items into the rows of this batch.
                TranItemService service = TranItemService.getInstance(itemType);
                service.setItemData(tableMap, itemEntrys, caltask, itemDetailMap, exsitItemCalpersonIds);
            }

            // 本批次所有人员的转置结果表保存
            // 保存转置数据
            DynamicObject[] tables = tableMap.values().stream()
                    .filter(table -> exsitItemCalpersonIds.contains(table.getLong("calpersonid"))).toArray(DynamicObject[]::new);
            // tranNum is a running total across batches. Status "2" is passed only with the last
            // batch (i + 1 == partition.size()); earlier batches pass null, which leaves the
            // status unchanged.
            tranNum = tranNum + tables.length;
            transTableHelper.save(tables);

            updateTranTask(transTask, new Date(), tranNum, needDelCalpersonIds.size(), i + 1 >= partition.size() ? "2" : null, null);
        }
    }




    @NotNull
    private static Map<Long, DynamicObject> genTranObjs(List<Long> part, MainEntityType dataEntityType, long caltaskId,
                                                        long currencyId) {
        // Builds one unsaved row per person, keyed by person id. All rows share one timestamp, and
        // the current user is set as both creator and modifier.
        Map<Long, DynamicObject> tableMap = new HashMap<>(part.size());
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (Long calpersonId : part) {
            DynamicObject table = (DynamicObject)dataEntityType.createInstance();
            table.set("calpersonid", calpersonId);
            table.set("caltaskid", caltaskId);
            table.set("currency", currencyId);
            table.set("creator", currUserId);
            table.set("modifier", currUserId);
            table.set("createtime", now);
            table.set("modifytime", now);
            tableMap.put(calpersonId, table);
        }
        return tableMap;
    }

    /**
     * Loads the full calculation task record; its payroll group version supplies the currency, and
     * the record is handed to every item service.
     */
    private static DynamicObject getCalTaskObj(long caltaskId) {
        SWCDataServiceHelper caltaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return caltaskHelper.queryOne(caltaskId);
    }

    /**
     * 按项目类别获取各项目的详细信息
     */
    private static Map<String, Map<Long, Map<String, Object>>> getCalssItemDetailMap(Map<String, Map<Long, DynamicObject>> classItemIds) {
        // Makes one getItemInfo call per item type, covering all of that type's item ids, and keys
        // the result by type.
        Map<String, Map<Long, Map<String, Object>>> calssItemDetailMap = new HashMap<>(16);
        for (Map.Entry<String, Map<Long, DynamicObject>> entry : classItemIds.entrySet()) {
            TranItemService service = TranItemService.getInstance(entry.getKey());
            Set<Long> itemIds = entry.getValue().keySet();
            Map<Long, Map<String, Object>> itemInfo = service.getItemInfo(itemIds);
            calssItemDetailMap.put(entry.getKey(), itemInfo);
        }
        return calssItemDetailMap;
    }

    /**
     * 计算符合转置范围内的人员id
     */
    private static Set<Long> getFitRuleCalpersonIds(String trastrigger, long caltaskId, DynamicObject schObj,
        SWCDataServiceHelper calpersonHelper) {
        // The trigger determines which calculation statuses qualify. Persons of the task with
        // those statuses form the range, narrowed further by the scheme's datafilter when it is
        // non-empty and yields a filter.
        List<String> calpersonStatus = TransCaltableCommonHelper.getStatusByTrastrigger(trastrigger);
        QFilter filter = new QFilter("caltask", "=", caltaskId);
        filter.and(new QFilter("calstatus", "in", calpersonStatus));
        String datafilter = schObj.getString("datafilter");
        if (SWCStringUtils.isNotEmpty(datafilter)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_calperson");
            QFilter conditionFilter = PermCommonUtil
                .getQFilterFromFilterGridJsonStr(dataEntityType, datafilter);
            if (conditionFilter != null) {
                filter.and(conditionFilter);
            }
        }
        DynamicObjectCollection calpersons =
            calpersonHelper.queryOriginalCollection("id", filter.toArray());
        return calpersons.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 取上次转置开始时点至本次转置开始时点，modifyTime在此范围内的人员ID；没有上次转置时返回空列表
     */
    private static List<Long> getChangeList(Date preTransTime, Set<Long> calpersonIds, Date starttime, SWCDataServiceHelper calpersonHelper) {
        // The window includes both ends, so a person modified exactly at the previous or the
        // current start time counts as changed. Only ids in calpersonIds are checked.
        List<Long> changeList = new ArrayList<>(10);
        if (preTransTime != null) {
            QFilter changefilter = new QFilter("id", "in", calpersonIds);
            changefilter.and("modifytime", "<=", starttime);
            changefilter.and("modifytime", ">=", preTransTime);
            DynamicObjectCollection changePersons = calpersonHelper.queryOriginalCollection("id", changefilter.toArray());
            changeList = changePersons.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        return changeList;
    }

    /**
     * 取转置结果表上记录的人员ID
     */
    private static Set<Long> getExsitPersnIds(long caltaskId, SWCDataServiceHelper transTableHelper) {
        // Returns a set, so several rows for one person collapse to a single id.
        QFilter filter1 = new QFilter("caltaskid", "=", caltaskId);
        DynamicObjectCollection trans = transTableHelper.queryOriginalCollection("id,calpersonid", filter1.toArray());
        return trans.stream().map(o -> o.getLong("calpersonid")).collect(Collectors.toSet());
    }

    /**
     * 获取上次已完成转置的开始时点
     *
     * @param caltaskId 薪酬任务ID
     * @param schId 转置方案ID
     * @return 上次已完成转置的开始时间
     */
    private static Date getPreTransTime(long caltaskId, long schId) {
        // Sorting by starttime descending makes the newest qualifying task win. Its start time,
        // not its end time, becomes the lower bound of the change window.
        SWCDataServiceHelper caltaskHelper = new SWCDataServiceHelper("hsas_caltabletranstask");
        Date preTransTime = null;
        QFilter filter = new QFilter("caltask", "=", caltaskId);
        filter.and("caltabletransch", "=", schId);
        filter.and("method", "not in", Arrays.asList("delete", "clear"));
        filter.and("transtatus", "=", "2");
        DynamicObject preTask = caltaskHelper.queryOne("id,starttime", filter.toArray(), "starttime desc");
        if (preTask != null) {
            preTransTime = preTask.getDate("starttime");
        }
        return preTransTime;
    }

    /**
     * 更新转置任务表相关 所有 未完成的转置任务
     * 1、caltask、caltabletransch、method与当前任务相同，createtime <= 当前任务createtime，结果为未执行或部分执行的任务
     * 2、转置人数、删除人数只更新到当前任务上
     * 3、有上级任务的，同步更新上级任务
     * @param tranTask 转置任务
     * @param endtime 完成时间
     * @param transnum 转置人数
     * @param deleteNum 删除人数
     * @param transtatus 转置状态
     * @param errMsg 错误信息
     */

    public static void updateTranTask(DynamicObject tranTask, Date endtime, Integer transnum, Integer deleteNum,
        String transtatus, String errMsg) {
        // The current task matches its own criteria while its status is still "0" or "1", so it is
        // included. Counts are written only on it, while endtime, status, reason and modifytime go
        // to every matched task. A null argument leaves that field unchanged.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltabletranstask");
        QFilter qFilter = new QFilter("caltask", "=", tranTask.getLong("caltask.id"));
        qFilter.and("caltabletransch", "=", tranTask.getLong("caltabletransch.id"));
        qFilter.and("method", "=", tranTask.getString("method"));
        qFilter.and("transtatus","in", Arrays.asList("0","1"));
        qFilter.and("createtime", "<=", tranTask.getDate("createtime"));
        DynamicObject[] updateTasks = helper
            .query("id,endtime,transnum,transtatus,modifytime,parentid,reason,deletenum", qFilter.toArray());
        Date modifytime = new Date();
        for (DynamicObject updateTask : updateTasks) {
            if (updateTask.getLong("id") == tranTask.getLong("id")) {
                if (transnum != null) {
                    updateTask.set("transnum", transnum);
                }
                if (deleteNum != null) {
                    updateTask.set("deletenum", deleteNum);
                }
            }
            if (endtime != null) {
                updateTask.set("endtime", endtime);
            }
            if (transtatus != null) {
                updateTask.set("transtatus", transtatus);
            }
            if (SWCStringUtils.isNotEmpty(errMsg)) {
                // A message longer than 250 characters is stored as its first 250.
                errMsg = subErrMsg(errMsg);
                updateTask.set("reason", errMsg);
            }
            updateTask.set("modifytime", modifytime);
        }
        helper.update(updateTasks);
        updateParentTaskArr(transtatus, errMsg, updateTasks, helper);
    }



    @NotNull
    private static String subErrMsg(String errMsg) {
        // Cuts messages to at most 250 characters; shorter ones are returned unchanged.
        if (errMsg.length() > 250) {
            errMsg = errMsg.substring(0, 250);
        }
        return errMsg;
    }

    private static void updateParentTaskArr(String transtatus, String errMsg, DynamicObject[] updateTasks,
        SWCDataServiceHelper helper) {
        for (DynamicObject updateTask : updateTasks) {
            // A parent is refreshed for each matched task that has a nonzero parentid, and only
            // when a status was passed. Each refresh recomputes everything from all children.
            long parentid = updateTask.getLong("parentid");
            if (transtatus != null && parentid != 0) {
                uddateParentTask(helper, parentid, transtatus, errMsg);
            }
        }
    }

    private static void uddateParentTask(SWCDataServiceHelper helper, long parentid, String transtatus, String errMsg) {
        // The per-parent lock serializes rollups from concurrent child tasks. tryLock waits up to
        // 300,000 ms, and if the lock is not acquired the parent is left unchanged.
        String key = "updatetransparentlock_" + parentid;
        try (DLock lock = DLock.create(key)) {
            if (lock.tryLock(5 * 60 * 1000)) {
                DynamicObject parentTask = helper.queryOne(parentid);
                DynamicObjectCollection childTask = helper
                    .queryOriginalCollection("transtatus,transnum,deletenum,modifytime",
                        new QFilter("parentid", "=", parentid).toArray());
                // Counts are sums over all children rather than increments. The parent gets status
                // "2" and an end time only when every child has status "2".
                int totalnum = childTask.stream().mapToInt(o -> o.getInt("transnum")).sum();
                int deleteNum = childTask.stream().mapToInt(o -> o.getInt("deletenum")).sum();
                if (childTask.stream().allMatch(o -> SWCStringUtils.equals(o.getString("transtatus"), "2"))) {
                    parentTask.set("transtatus", "2");
                    parentTask.set("endtime", new Date());
                }
                // A caller status of "3" overrides the computed status and writes the error
                // message as the parent's reason.
                dealTranstatusThree(transtatus, errMsg, parentTask);
                parentTask.set("transnum", totalnum);
                parentTask.set("deletenum", deleteNum);
                parentTask.set("modifytime", new Date());
                helper.updateOne(parentTask);
            }
        }
    }

    private static void dealTranstatusThree(String transtatus, String errMsg, DynamicObject parentTask) {
        // When the status is "3", errMsg must be non-null, because subErrMsg calls length() on it.
        if (SWCStringUtils.equals(transtatus, "3")) {
            parentTask.set("transtatus", "3");
            errMsg = subErrMsg(errMsg);
            parentTask.set("reason", errMsg);
        }
    }

}

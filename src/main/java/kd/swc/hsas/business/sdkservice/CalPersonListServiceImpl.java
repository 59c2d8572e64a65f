/*
 * Lets a caller inspect and apply changes to the list of people in a payroll calculation task.
 * getUpdateInfoByTaskId seeds a progress entry in an app cache and asks the remote
 * ICalPersonService to compute the refresh. It then polls that cache entry until it reports 100
 * and returns the add, update and delete id sets. updateCalPerson locks the task and runs the id
 * lists through a chain of static checks; each check strips rejected ids from the caller's lists
 * and records a failure entry, and the remaining ids go to the remote addAndDelPerson call.
 * Because the lists are changed in place, each check sees only the ids that earlier checks left.
 */
package kd.swc.hsas.business.sdkservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.swc.hsas.service.spi.CalPersonListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state apart from the logger; all working data lives in method locals, the shared cache
 * entry and the remote service.
 */
public class CalPersonListServiceImpl implements CalPersonListService {
    private static final Log LOG = LogFactory.getLog(CalPersonListServiceImpl.class);

    /**
     * 获取需要新增人员 ，待更新人员，删除人员
     *
     * @param calTaskId 核算任务Id
     * @param isContainCaled 是否包含已经核算人员
     * @return 返回Map
     */
    public Map<String, Set<Long>> getUpdateInfoByTaskId(Long calTaskId, boolean isContainCaled) {
        // The status check is repeated here because this method is also a public entry point. A
        // missing task, or one that is disused or approved, throws before any cache or remote work
        // happens.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("核算任务不存在。", "CalPersonListServiceImpl_0", "swc-hsas-business", new Object[0]));
        }
        String taskstatus = task.getString("taskstatus");
        if (SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskstatus)
            || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), taskstatus)) {
            throw new KDBizException(
                ResManager.loadKDString("薪资核算任务的状态为“审批通过”或“已废弃”，无可更新核算人员。", "CalPersonListServiceImpl_1", "swc-hsas-business", new Object[0]));
        }
        // A fresh entry is written under the task's key before the remote call, so the poll below
        // reads this run's entry rather than whatever was stored for the task before.
        createProgressInfo(calTaskId);
        List<Long> addhisfileBoids = new ArrayList<Long>(10);
        // The results are read back from the cache entry below, not from this call's return value.
        DispatchServiceHelper.invokeBizService("swc", "hscs", "ICalPersonService", "getCalRefreshList",
            new Object[] {calTaskId, addhisfileBoids, "updateandadd", isContainCaled});
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // Polls at most 300 times with a one-second sleep, so the caller blocks for roughly five
        // minutes before "time out" is thrown. A null entry counts as not finished.
        for (int i = 0; i < 300; i++) {
            CalPersonRefreshProgressInfo progressInfo =
                cache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);
            if (progressInfo == null || progressInfo.getProgress() != 100) {
                // 等待刷新进度完成
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the call with a business exception that
                    // wraps the InterruptedException.
                    throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
                }
                continue;
            }
            // The three sets from the refresh are returned as they are; only updateCalPersonIds is
            // computed here.
            Map<String, Set<Long>> result = new HashMap<String, Set<Long>>(3);
            result.put("addFileHisIds", progressInfo.getAddIds());
            result.put("updateFileIds", progressInfo.getUpdateIds());
            result.put("delFileIds", progressInfo.getDelIds());
            // The update ids are salary-file ids; getCalpersonIdsByFileVids turns them into this
            // task's calperson ids so callers also get the records affected.
            Set<Long> updateIds = progressInfo.getUpdateIds();
            SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            Set<Long> updateCalPersonIds = getCalpersonIdsByFileVids(calTaskId, updateIds, salaryFileHelper);
            result.put("updateCalPersonIds", updateCalPersonIds);
            return result;
        }
        throw new KDBizException("time out");

    }

    /**
     * Two-step lookup: the salary-file ids are first resolved to their boid values. Then this
     * task's calperson rows whose salaryfile matches one of those boids are collected. Ids with no
     * salary-file row drop out, and duplicate calperson ids collapse in the returned set.
     */
    @NotNull
    private static Set<Long> getCalpersonIdsByFileVids(Long calTaskId, Set<Long> updateIds,
        SWCDataServiceHelper salaryFileHelper) {
        QFilter filter = new QFilter("id", "in", updateIds);
        DynamicObjectCollection files = salaryFileHelper.queryOriginalCollection("id,boid", filter.toArray());
        // 获取档案boid
        List<Long> fileIds = files.stream().map(o -> o.getLong("boid")).collect(Collectors.toList());

        // 根据档案查核算人员
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("salaryfile", "in", fileIds);
        personFilter.and("caltask", "=", calTaskId);
        DynamicObjectCollection calpersons = calpersonHelper.queryOriginalCollection("id", personFilter.toArray());
        return calpersons.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取需要新增人员 ，待更新人员，删除人员
     *
     * @param calTaskId 核算任务Id
     * @return 返回Map
     */
    public Map<String, Set<Long>> getUpdateInfoByTaskId(Long calTaskId) {
        // Same as the two-argument form with isContainCaled false; updateCalPerson uses this form.
        return getUpdateInfoByTaskId(calTaskId, false);
    }

    /**
     * Sets status 1, the start time and the show-in-progress flag; the progress value itself is
     * left to the remote refresh to report.
     */
    private static void createProgressInfo(Long calTaskId) {
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = new CalPersonRefreshProgressInfo();
        calPersonRefreshProgressInfo.setStatus(1);
        calPersonRefreshProgressInfo.setStartDate(new Date());
        calPersonRefreshProgressInfo.setShowInProgress(true);
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);
    }

    /**
     * The result map always carries success, message and data. A lock conflict or any exception
     * gives success false with null data; otherwise data holds the per-operation failure entries
     * under add, update and delete. The three input lists must be mutable because the checks
     * remove rejected ids from them. A fixed-size list would throw on remove, and that exception
     * would end in the catch block as a failure.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList,
        List<Long> updateFileIdList) {
        Map<String, Object> resultMap = new HashMap<String, Object>(16);

        boolean islock = false;
        try {
            List<Map<String, Object>> addResultList = new ArrayList<Map<String, Object>>(5000);
            List<Map<String, Object>> delResultList = new ArrayList<Map<String, Object>>(5000);
            List<Map<String, Object>> updateResultList = new ArrayList<Map<String, Object>>(5000);
            // The task is checked before locking, so a bad task never takes the lock.
            checkTask(calTaskId);
            // A non-empty message means the lock was not obtained. The method returns early with
            // islock still false, so the finally block releases nothing.
            String errMsg = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.UPDATE);
            if (SWCStringUtils.isNotEmpty(errMsg)) {
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("message", errMsg);
                resultMap.put("data", null);
                return resultMap;
            }
            islock = true;
            List<Long> allFileIds = new ArrayList<Long>(5000);
            // fileCounts is the raw total, duplicates included, taken before any check removes
            // ids; the message below reports it unchanged.
            int fileCounts = checkParams(addFileIdList, delFileIdList, updateFileIdList, allFileIds);

            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            DynamicObjectCollection files = fileHelper.queryOriginalCollection("id,boid",
                new QFilter("id", "in", allFileIds).toArray());
            // Rows are keyed by salary-file id. The merge function keeps the first row if the same
            // id comes back twice, instead of throwing IllegalStateException.
            Map<Long, DynamicObject> fileMap =
                files.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (x, y) -> x));

            // Duplicate and unknown ids are removed first, so later checks can assume each
            // remaining id appears in fileMap and occurs once per list.
            checkFileId(addFileIdList, addResultList,
                ResManager.loadKDString("添加", "CalPersonListServiceImpl_5", "swc-hsas-business", new Object[0]), fileMap);
            checkFileId(updateFileIdList, updateResultList,
                ResManager.loadKDString("更新", "CalPersonListServiceImpl_6", "swc-hsas-business", new Object[0]), fileMap);
            checkFileId(delFileIdList, delResultList,
                ResManager.loadKDString("删除", "CalPersonListServiceImpl_7", "swc-hsas-business", new Object[0]), fileMap);

            // 该档案不在本核算任务中、或核算状态不为“未计算”，则不可更新
            checkUpdateFile(calTaskId, updateFileIdList, fileMap, fileHelper, updateResultList);
            // 删除名单校验
            checkDelFile(calTaskId, delFileIdList, delResultList);

            // 获取最新名单
            Map<String, Set<Long>> updateInfoByTaskId = this.getUpdateInfoByTaskId(calTaskId);
            // The refresh runs while this task's lock is held and can block for up to the polling
            // limit. Its sets are the current rule-based lists that the requests are checked
            // against.
            Set<Long> addruleIds = updateInfoByTaskId.get("addFileHisIds");
            Set<Long> updateRuleIds = updateInfoByTaskId.get("updateFileIds");
            Set<Long> delRuleIds = updateInfoByTaskId.get("delFileIds");

            // Filled by checkUpdateRule with the boids of accepted updates plus the accepted
            // delete ids.
            List<Long> delSalaryFileBoids = new ArrayList<Long>(5000);

            // 按最新名单重新校验
            checkUpdateRule(addFileIdList, delFileIdList, updateFileIdList, addruleIds, addResultList, updateRuleIds,
                updateResultList, fileMap, delSalaryFileBoids, delRuleIds, delResultList);

            // Accepted updates are sent in this add list, while their boids are sent in the delete
            // list, so the remote call receives each update as both a removal and an addition.
            List<Long> addFileVids = new ArrayList<Long>(5000);
            if (addFileIdList != null) {
                addFileVids.addAll(addFileIdList);
            }
            if (updateFileIdList != null) {
                addFileVids.addAll(updateFileIdList);
            }
            DispatchServiceHelper.invokeBizService("swc", "hscs", "ICalPersonService", "addAndDelPerson",
                new Object[] {calTaskId, addFileVids, delSalaryFileBoids});

            // 拼装消息
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("更新（备份）人员完成，共{0}人",
                "CalPersonListServiceImpl_18", "swc-hsas-business", new Object[] {fileCounts}));

            // Success counts are the list sizes after every check has removed rejected ids;
            // failure counts are the entries collected. For example, add list [7, 7, 9] with 9
            // unknown, and 7 passing the rule check, ends as [7] with two failures. The message
            // then reads 添加成功1人，添加失败2人, while the total above still says 3.
            if (addFileIdList != null) {
                sb.append("，").append(ResManager.loadKDString("添加成功{0}人，添加失败{1}人", "CalPersonListServiceImpl_19",
                    "swc-hsas-business", new Object[] {addFileIdList.size(), addResultList.size()}));
            }
            if (updateFileIdList != null) {
                sb.append("，").append(ResManager.loadKDString("更新成功{0}人，更新失败{1}人", "CalPersonListServiceImpl_20",
                    "swc-hsas-business", new Object[] {updateFileIdList.size(), updateResultList.size()}));
            }
            if (delFileIdList != null) {
                sb.append("，").append(ResManager.loadKDString("删除成功{0}人，删除失败{1}人", "CalPersonListServiceImpl_21",
                    "swc-hsas-business", new Object[] {delFileIdList.size(), delResultList.size()}));
            }
            sb.append("。");
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", sb.toString());
            Map<String, List<Map<String, Object>>> data = new HashMap<String, List<Map<String, Object>>>(16);
            data.put("add", addResultList);
            data.put("update", updateResultList);
            data.put("delete", delResultList);
            resultMap.put("data", data);

        } catch (Exception ex) {
            // Every exception is turned into a failure result rather than rethrown, including the
            // business exceptions from the checks and the polling timeout.
            LOG.error("update service eror", ex);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", ex.getMessage());
            resultMap.put("data", null);
        } finally {
            // Runs on every exit after the lock was taken, including exit by exception.
            if (islock) {
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
        }

        return resultMap;
    }

    /**
     * - 删除档案需在对应核算任务中，且为未计算状态
     * 
     * - 校验档案权限，即只能删除用户范围内的核算人员
     *
     * @param calTaskId
     *            核算任务Id
     * @param delFileIdList
     *            删除档案资料Id
     * @param delResultList
     *            返回的执行结果
     */
    private static void checkDelFile(Long calTaskId, List<Long> delFileIdList, List<Map<String, Object>> delResultList) {
        // A null list is skipped. Each delete id is matched against the task's calperson rows by
        // salaryfile.id and then tested in order: present in the task, calstatus equal to UNCAL,
        // and among the rows the user may delete. The first failed test records one failure and
        // removes the id, which is why each failure is followed by continue.
        if (delFileIdList != null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("salaryfile", "in", delFileIdList);
            filter.and("caltask", "=", calTaskId);
            DynamicObjectCollection calpersons =
                helper.queryOriginalCollection("id,salaryfile.id,calstatus", filter.toArray());
            // If a file appears twice in the task, the merge keeps the first calperson row.
            Map<Long, DynamicObject> calPersonMap = calpersons.stream()
                .collect(Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o, (x, y) -> x));

            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
            Set<Long> exsitPermFileIds;
            // The returned permission filters are extended with the file and task conditions, so
            // the query yields only the permitted rows among the requested deletes.
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter.add(new QFilter("salaryfile", "in", delFileIdList));
                authorizedDataRuleQFilter.add(new QFilter("caltask", "in", calTaskId));
                DynamicObjectCollection permFile =
                    helper.queryOriginalCollection("salaryfile.id", authorizedDataRuleQFilter.toArray(new QFilter[0]));
                exsitPermFileIds = permFile.stream().map(o -> o.getLong("salaryfile.id")).collect(Collectors.toSet());
            } else {
                exsitPermFileIds = new HashSet<Long>();
            }

            for (Iterator<Long> iterator = delFileIdList.iterator(); iterator.hasNext();) {
                Long fileBoid = iterator.next();
                DynamicObject calperson = calPersonMap.get(fileBoid);
                if (calperson == null) {
                    addErrorMsg(delResultList, fileBoid, iterator,
                        ResManager.loadKDString("删除失败，该人员薪资档案不在核算任务中。", "CalPersonListServiceImpl_12", "swc-hsas-business"));
                    continue;
                }
                if (!SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calperson.getString("calstatus"))) {
                    addErrorMsg(delResultList, fileBoid, iterator,
                        ResManager.loadKDString("删除失败，只可对核算状态为“未计算”的核算人员记录操作更新。", "CalPersonListServiceImpl_13",
                            "swc-hsas-business"));
                    continue;
                }

                if (!exsitPermFileIds.contains(fileBoid)) {
                    addErrorMsg(delResultList, fileBoid, iterator,
                        ResManager.loadKDString("删除失败，该人员薪资档案不在权限范围内。", "CalPersonListServiceImpl_14", "swc-hsas-business"));
                }
            }
        }
    }

    /**
     * 只可对该档案在本核算任务中、且核算状态为“未计算”的核算人员记录操作更新。
     * 
     * - 校验是否有该档案的权限
     *
     * @param calTaskId
     *            核算任务Id
     * @param updateFileIdList
     *            更新资料Id
     * @param fileMap
     *            资料Map
     * @param helper
     *            工具类
     * @param updateResultList
     *            返回的结果
     */
    private static void checkUpdateFile(Long calTaskId, List<Long> updateFileIdList, Map<Long, DynamicObject> fileMap,
        SWCDataServiceHelper helper, List<Map<String, Object>> updateResultList) {
        // 该档案不在本核算任务中、或核算状态不为“未计算”，则不可更新
        if (updateFileIdList != null) {
            // The requested ids are salary-file ids. They are resolved to boids through fileMap
            // because the calperson query matches salaryfile against boids. Ids missing from
            // fileMap are skipped in both loops and stay in the list.
            List<Long> updateBoids = new ArrayList<Long>(updateFileIdList.size());
            for (Long fileId : updateFileIdList) {
                DynamicObject file = fileMap.get(fileId);
                if (file == null) {
                    continue;
                }
                long fileBoid = file.getLong("boid");
                updateBoids.add(fileBoid);
            }
            SWCDataServiceHelper caloersonHelper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("salaryfile", "in", updateBoids);
            filter.and("caltask", "=", calTaskId);
            DynamicObjectCollection calpersons =
                caloersonHelper.queryOriginalCollection("id,salaryfile.id,calstatus", filter.toArray());
            Map<Long, DynamicObject> calPersonMap = calpersons.stream()
                .collect(Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o, (x, y) -> x));

            Set<Long> exsitPermFileIds = new HashSet<Long>(updateBoids);

            // Permission is checked on the salary-file entity by file id, unlike deletes, which
            // are checked on calperson rows. For that reason the final test compares the requested
            // id rather than its boid.
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter.add(new QFilter("id", "in", updateFileIdList));
                DynamicObjectCollection permFile =
                    helper.queryOriginalCollection("id", authorizedDataRuleQFilter.toArray(new QFilter[0]));
                exsitPermFileIds = permFile.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            } else {
                exsitPermFileIds = new HashSet<Long>();
            }

            // Applies the same ordered tests as for deletes: in the task, calstatus UNCAL, then
            // permitted. The first failure records an entry and removes the id.
            for (Iterator<Long> iterator = updateFileIdList.iterator(); iterator.hasNext();) {
                Long fileVid = iterator.next();
                DynamicObject file = fileMap.get(fileVid);
                if (file == null) {
                    continue;
                }
                long fileBoid = file.getLong("boid");
                DynamicObject calperson = calPersonMap.get(fileBoid);
                if (calperson == null) {
                    addErrorMsg(updateResultList, fileVid, iterator,
                        ResManager.loadKDString("更新失败，该人员薪资档案不在核算任务中。", "CalPersonListServiceImpl_9", "swc-hsas-business"));
                    continue;
                }
                if (!SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calperson.getString("calstatus"))) {
                    addErrorMsg(updateResultList, fileVid, iterator,
                        ResManager.loadKDString("更新失败，只可对核算状态为“未计算”的核算人员记录操作更新。", "CalPersonListServiceImpl_10",
                            "swc-hsas-business"));
                    continue;
                }

                if (!exsitPermFileIds.contains(fileVid)) {
                    addErrorMsg(updateResultList, fileVid, iterator,
                        ResManager.loadKDString("更新失败，该人员薪资档案不在权限范围内。", "CalPersonListServiceImpl_11", "swc-hsas-business"));
                }

            }
        }
    }

    /**
     * Removes the element the caller's iterator returned last, so it may be called at most once
     * per next(). A second call would throw IllegalStateException, which is why each caller
     * continues right after calling it.
     */
    private static void addErrorMsg(List<Map<String, Object>> updateResultList, Long fileVid,
        Iterator<Long> iterator, String msg) {
        Map<String, Object> tempMap = new HashMap<String, Object>(16);
        tempMap.put("success", Boolean.FALSE);
        tempMap.put("message", msg);
        tempMap.put("salaryFileId", fileVid);
        updateResultList.add(tempMap);
        iterator.remove();
    }

    /**
     * 按最新核算名单重新校验添加、更新、删除的档案，并收集需删除的档案boid。
     */
    private static void checkUpdateRule(List<Long> addFileIdList, List<Long> delFileIdList,
        List<Long> updateFileIdList, Set<Long> addruleIds, List<Map<String, Object>> addResultList,
        Set<Long> updateRuleIds, List<Map<String, Object>> updateResultList, Map<Long, DynamicObject> fileMap,
        List<Long> delSalaryFileBoids, Set<Long> delRuleIds, List<Map<String, Object>> delResultList) {

        // Runs after the refresh, so requests are judged against the current rule sets. Adds must
        // be in addFileHisIds, updates in updateFileIds and deletes in delFileIds.
        if (addFileIdList != null) {
            for (Iterator<Long> iterator = addFileIdList.iterator(); iterator.hasNext();) {
                Long addFileId = iterator.next();
                if (!addruleIds.contains(addFileId)) {
                    addErrorMsg(addResultList, addFileId, iterator,
                        ResManager.loadKDString("添加失败，不符合核算名单筛选条件。", "CalPersonListServiceImpl_15", "swc-hsas-business"));
                }
            }
        }

        if (updateFileIdList != null) {
            for (Iterator<Long> iterator = updateFileIdList.iterator(); iterator.hasNext();) {
                Long updateFileId = iterator.next();
                if (!updateRuleIds.contains(updateFileId)) {
                    addErrorMsg(updateResultList, updateFileId, iterator,
                        ResManager.loadKDString("更新失败，无待更新内容。", "CalPersonListServiceImpl_16", "swc-hsas-business"));
                    continue;
                }
                // Each accepted update that has a row in fileMap adds its boid to the removal list
                // that goes with the re-add.
                DynamicObject file = fileMap.get(updateFileId);
                if (file == null) {
                    continue;
                }
                delSalaryFileBoids.add(file.getLong("boid"));
            }
        }

        if (delFileIdList != null) {
            for (Iterator<Long> iterator = delFileIdList.iterator(); iterator.hasNext();) {
                Long delFileId = iterator.next();
                if (!delRuleIds.contains(delFileId)) {
                    addErrorMsg(delResultList, delFileId, iterator,
                        ResManager.loadKDString("删除失败，该档案符合核算名单筛选条件。", "CalPersonListServiceImpl_17", "swc-hsas-business"));
                }
            }
            // Delete ids are added as they stand after filtering, with no boid lookup, unlike
            // updates.
            delSalaryFileBoids.addAll(delFileIdList);
        }
    }

    /**
     * 汇总添加、删除、更新的档案Id，并校验总数量不超过5000。
     *
     * @return 档案Id总数
     */
    private static int checkParams(List<Long> addFileIdList, List<Long> delFileIdList, List<Long> updateFileIdList,
        List<Long> allFileIds) {
        // A null list counts as zero. For example, 3000 adds and 2001 deletes give 5001 and throw,
        // while exactly 5000 passes. allFileIds receives every id, duplicates included, for the
        // single file query.
        int fileCounts = 0;
        if (addFileIdList != null) {
            fileCounts += addFileIdList.size();
            allFileIds.addAll(addFileIdList);
        }
        if (delFileIdList != null) {
            fileCounts += delFileIdList.size();
            allFileIds.addAll(delFileIdList);
        }
        if (updateFileIdList != null) {
            fileCounts += updateFileIdList.size();
            allFileIds.addAll(updateFileIdList);
        }
        if (fileCounts > 5000) {
            throw new KDBizException(
                ResManager.loadKDString("入参字段值非法,添加、更新、删除ID总和数量上限为5000。", "CalPersonListServiceImpl_3", "swc-hsas-business"));
        }
        return fileCounts;
    }

    /**
     * 校验核算任务的状态和类型
     */
    private static void checkTask(Long calTaskId) {
        // Applies the same status rules as getUpdateInfoByTaskId, and also refuses a task whose
        // tasktype is "2" with the history-import message.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne("id,taskstatus,tasktype", calTaskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("核算任务不存在。", "CalPersonListServiceImpl_0", "swc-hsas-business", new Object[0]));
        }
        String taskstatus = task.getString("taskstatus");
        if (SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskstatus)
            || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), taskstatus)) {
            throw new KDBizException(
                ResManager.loadKDString("薪资核算任务的状态为“审批通过”或“已废弃”，无可更新核算人员。", "CalPersonListServiceImpl_1", "swc-hsas-business", new Object[0]));
        }
        String tasktype = task.getString("tasktype");
        if (SWCStringUtils.equals("2", tasktype)) {
            throw new KDBizException(
                ResManager.loadKDString("薪资核算任务类型为“历史数据导入”，不允许更新核算名单。", "CalPersonListServiceImpl_2", "swc-hsas-business"));
        }
    }

    /**
     * 校验档案Id是否重复、是否存在。
     *
     * @param addFileIdList
     *            需要校验的档案
     * @param addResultList
     *            校验结果存放集合
     * @param operName
     *            操作名称：添加，更新，删除。
     * @param fileMap
     *            档案Map
     */
    private static void checkFileId(List<Long> addFileIdList, List<Map<String, Object>> addResultList, String operName,
        Map<Long, DynamicObject> fileMap) {
        // A null list is skipped. The first occurrence of each id is kept, and every later one is
        // removed with a message naming the id and the operation; for example, [5, 5, 5] keeps one
        // 5 and records two failures. Remaining ids missing from fileMap are then removed with a
        // not-found message.
        if (addFileIdList != null) {
            Set<Long> idSet = new HashSet<>(addFileIdList.size());
            for (Iterator<Long> iterator = addFileIdList.iterator(); iterator.hasNext();) {
                Long fileId = iterator.next();
                if (!idSet.add(fileId)) {
                    Map<String, Object> tempMap = new HashMap<String, Object>(16);
                    tempMap.put("success", Boolean.FALSE);
                    tempMap.put("message", ResManager.loadKDString("档案ID#{0}#重复,{1}失败。", "CalPersonListServiceImpl_4",
                        "swc-hsas-business", new Object[] {fileId, operName}));
                    tempMap.put("salaryFileId", fileId);
                    addResultList.add(tempMap);
                    iterator.remove();
                    continue;
                }
                DynamicObject file = fileMap.get(fileId);
                if (file == null) {
                    Map<String, Object> tempMap = new HashMap<String, Object>(16);
                    tempMap.put("success", Boolean.FALSE);
                    tempMap.put("message", ResManager.loadKDString("档案不存在。", "CalPersonListServiceImpl_8",
                        "swc-hsas-business", new Object[] {fileId, operName}));
                    tempMap.put("salaryFileId", fileId);
                    addResultList.add(tempMap);
                    iterator.remove();
                }
            }
        }
    }
}

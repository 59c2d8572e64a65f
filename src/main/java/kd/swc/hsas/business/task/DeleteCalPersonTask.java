/*
 * Deletes calculation-list persons of a payroll task in permission-checked batches and reports
 * progress through the application cache. execute splits the requested ids into those the data
 * rules allow and those they do not. It rejects allowed ids whose calculation status is not
 * uncalculated, builds localized messages for both rejected groups, and deletes the rest through
 * doDeleteInfo in transactions of up to 5000 ids. One CalPersonOPProgressInfo object is shared
 * across batches and put back into the cache after each one, and the delete lock and payroll-task
 * lock are released whether or not deletion succeeds. deleteProration removes the proration
 * relations of the given persons and marks events that nothing references any more.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class DeleteCalPersonTask {

    private static final Log LOGGER = LogFactory.getLog(DeleteCalPersonTask.class);

    /**
     * Returns the messages for rejected ids. The ids list is changed in place, so it must be
     * mutable, and afterwards it holds only the ids that deletion was tried on.
     */
    public List<String> execute(List<Long> ids, Long taskId) {

        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", "in", ids);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
            // A null rule list adds the always-false condition 1 != 1, so no id is allowed and
            // every existing id is reported as lacking permission.
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter.forEach(filter::and);
            } else {
                filter.and("1", "!=", 1);
            }
            DynamicObjectCollection hasPermsDatas = helper.queryOriginalCollection("id", filter.toArray());
            Set<Long> hasPermIds = hasPermsDatas.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // The requested ids minus the allowed ones form the no-permission group.
            Set<Long> notHasPermIds = new HashSet<>(ids);
            notHasPermIds.removeAll(hasPermIds);

            QFilter permFilter = new QFilter("id", "in", hasPermIds);
            // Status is checked only among allowed ids, so no id lands in both failure groups.
            permFilter.and("calstatus", "!=", CalStateEnum.UNCAL.getCode());
            DynamicObjectCollection statusfails =
                helper.queryOriginalCollection("id,filenumber", permFilter.toArray());
            DynamicObjectCollection noPermFails =
                helper.queryOriginalCollection("id,filenumber", new QFilter("id", "in", notHasPermIds).toArray());

            List<String> errormsglist = new ArrayList<>(statusfails.size() + notHasPermIds.size());
            // Each template's %s takes the file number of a failing record; Locale.ROOT keeps the
            // formatting independent of the server locale.
            String errmsg = ResManager.loadKDString("%s：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。",
                "DeleteCalPersonTask_0", "swc-hsas-business", new Object[0]);
            String noPermMsg =
                ResManager.loadKDString("%s：很抱歉，您没有“删除”“核算名单”的数据规则权限，请联系管理员。",
                    "DeleteCalPersonTask_1", "swc-hsas-business", new Object[0]);

            statusfails.forEach(o -> errormsglist.add(String.format(Locale.ROOT, errmsg, o.getString("filenumber"))));
            noPermFails.forEach(o -> errormsglist.add(String.format(Locale.ROOT, noPermMsg, o.getString("filenumber"))));

            Set<Long> errids = statusfails.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            Set<Long> noPermFailIds = noPermFails.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

            // Failures count as finished from the start. Example: 10 ids, with 2 in the wrong
            // status and 1 without permission, give total 10, fail 3, finish 3 and remain 7. A
            // successful batch of 7 then moves finish to 10, success to 7 and remain to 0.
            CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();
            progressinfo.setTotal(ids.size());
            progressinfo.setFail(errormsglist.size());
            progressinfo.setFailList(errormsglist);
            progressinfo.setFinish(errormsglist.size());
            progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());

            ISWCAppCache appCache = SWCAppCache.get("hsas");
            // Removes both failure groups, so only deletable ids are partitioned.
            ids.removeAll(errids);
            ids.removeAll(noPermFailIds);
            SalaryDetailResultMarkListHelper salaryDetailHelper = new SalaryDetailResultMarkListHelper();

            // Each slice of at most 5000 ids is deleted in its own transaction. A failing slice
            // rolls back alone, and slices already committed stay deleted.
            List<List<Long>> partition = Lists.partition(ids, 5000);
            String delFailMsg = ResManager.loadKDString("%s：删除失败。",
                "DeleteCalPersonTask_2", "swc-hsas-business", new Object[0]);
            for (List<Long> bathids : partition) {
                long successBefore = progressinfo.getSuccess();
                doDeleteInfo(taskId, bathids, helper, salaryDetailHelper, progressinfo, appCache);
                if (progressinfo.getSuccess() == successBefore) {
                    helper.queryOriginalCollection("id,filenumber", new QFilter("id", "in", bathids).toArray())
                        .forEach(o -> errormsglist.add(String.format(Locale.ROOT, delFailMsg, o.getString("filenumber"))));
                }
            }
            // Stores the final progress under the task's delete-progress key once all batches have
            // run.
            appCache.put(CalPersonHelper.getDelPersonProgresKey(taskId), progressinfo);
            return errormsglist;
        } finally {
            // Runs even when an exception escapes, so the delete lock and the payroll-task lock
            // are always released.
            CalPersonHelper.releaseLock(taskId, CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
        }
    }

    /**
     * 批量删除数据
     *
     * @param taskId
     * @param bathids
     * @param helper
     * @param salaryDetailHelper
     * @param progressinfo
     * @param appCache
     */
    private static void doDeleteInfo(Long taskId, List<Long> bathids, SWCDataServiceHelper helper,
        SalaryDetailResultMarkListHelper salaryDetailHelper, CalPersonOPProgressInfo progressinfo,
        ISWCAppCache appCache) {
        // 删除核算人员
        TXHandle txHandle = TX.requiresNew();
        // Every delete and update in this batch shares the new transaction. Any exception marks it
        // for rollback, gets logged, counts the batch as failed, and returns without rethrowing, so
        // execute goes on with the next batch.
        try {
            //删除追溯核算人员、核算人员及其标记记录
            RetroCalHelper.deleteRetroCalPerson(taskId, bathids);
            helper.delete(bathids.toArray());
            salaryDetailHelper.delCalPersonAndDelCalPersonMark(taskId, new HashSet<>(bathids));
            CalPersonHelper.deleteProration(bathids);
            CalResultCoverHelper.cleanPersonCoverData(bathids);
            // Recomputes the person count and the task status after this batch's deletions.
            CalPersonListHelper.updatePersonCount(taskId);
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
            progressinfo.setFinish(progressinfo.getFinish() + bathids.size());
            progressinfo.setSuccess(progressinfo.getSuccess() + bathids.size());
            progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());
            // Publishes progress after each batch, so readers of the cache can follow the deletion
            // as it runs.
            appCache.put(CalPersonHelper.getDelPersonProgresKey(taskId), progressinfo);
        } catch (Exception exception) {
            LOGGER.error("doDeleteInfo error :", exception);
            txHandle.markRollback();
            progressinfo.setFail(progressinfo.getFail() + bathids.size());
            progressinfo.setFinish(progressinfo.getFinish() + bathids.size());
            progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());
            appCache.put(CalPersonHelper.getDelPersonProgresKey(taskId), progressinfo);
            return;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 删除核算人员对应的事件
     *
     * @param calPersonIdList
     */
    public void deleteProration(List<Long> calPersonIdList) {
        // Null or empty input returns at once without querying.
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter[] filters = {new QFilter("calpersonid", "in", calPersonIdList)};
        // Loads the relation rows of these persons together with the event each one points to.
        DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
        if (calProrationRels == null || calProrationRels.length == 0) {
            return;
        }
        // Collects relation primary keys for deletion and their event ids; an event id can repeat
        // when several relations point to the same event.
        Object[] pks = new Object[calProrationRels.length];
        List<Long> eventIds = new LinkedList<>();
        for (int index = 0; index < calProrationRels.length; index++) {
            pks[index] = calProrationRels[index].get("id");
            eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
        }

        helper.delete(pks);

        // After the delete, any relation still pointing at an event keeps that event in use, so
        // those events are dropped from the list. For example, if the deleted relations referenced
        // E1 and E2 and another relation still references E2, only E1 is updated.
        DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id",
            new QFilter[]{new QFilter("prorationevent.id", "in", eventIds)});
        Set<Long> existEventIdSet =
                existRels.stream().map(existRel -> existRel.getLong("prorationevent.id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existEventIdSet)) {
            eventIds.removeAll(existEventIdSet);
        }

        if (!CollectionUtils.isEmpty(eventIds)) {
            // The same helper is reused by switching its entity name, so the order of these calls
            // decides which entity each query, update or delete reaches.
            helper.setEntityName("hsas_prorationevent");
            DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
            for (DynamicObject prorationEvent : prorationEvents) {
                // Each event left with no relation gets referencestatus "1", and all of them are
                // saved in one update.
                prorationEvent.set("referencestatus", "1");
            }
            helper.update(prorationEvents);
        }

        // Records on hsas_slprorationrecord are deleted with the same calpersonid filter that was
        // built for the relations.
        helper.setEntityName("hsas_slprorationrecord");
        helper.deleteByFilter(filters);
    }
}

/*
 * Runs the pre-calculation check for one task and record. When tax calculation is on, one query
 * gets the salary file ids that have a tax-file relation with status "C". Each person whose file
 * is not among them is marked PRECAL_ERROR and gets a hsas_caldetail row. Every other person is
 * marked CALING, passed to the split callback for the calculation-mode split, and then cut into
 * batches that each get a hsas_calbatch row, with the batch id set on its persons. The status
 * changes are made on the passed person objects, and the new rows come back in the result map
 * without being saved.
 */
package kd.swc.hsas.business.cal.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 计算前检查：开启个税计算时核对薪资档案的个税档案关系，失败的核算人员写计算明细，
 * 其余人员置为核算中并分成计算批次（批次与明细都不保存，由调用方在事务中保存）
 */
public class PreCalCheckService {

    private static final Log logger = LogFactory.getLog(PreCalCheckService.class);

    /**
     * Written into every failure detail and every batch row this service builds.
     */
    private final Long calTaskId;

    private final Long calRecordId;

    public PreCalCheckService(Long calTaskId, Long calRecordId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
    }

    /**
     * @return calBatchDataList 待保存的计算批次，calBatchIdList 批次ID，calDetailList 待保存的失败明细，
     *         personSplitCalMap 拆分回调给出的计算方式 - 人员ID
     */
    public Map<String, Object> handlePreTaxCal(DynamicObject[] calPersons, Map<String, String> calModeMap,
                                               boolean openTaxCal, CalPersonSplit split) {
        // Null means no tax-file check, so with tax calculation off every person passes.
        Set<Long> taxFileRelIds = openTaxCal ? queryTaxFileRelFileIds(calPersons) : null;
        DynamicObjectType detailType = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        DynamicObjectCollection calDetailList = new DynamicObjectCollection(detailType, null);
        // Loaded once, so every failure detail carries the same text.
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案。", "PreCalCheckService_0",
                "swc-hsas-business", new Object[0]);
        // passIds keeps the input order, and batches are cut in that order; passPersonMap finds
        // each person's object again when its batch id is set.
        List<Long> passIds = new ArrayList<>(calPersons.length);
        Map<Long, DynamicObject> passPersonMap = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            // A person fails only when the check is on and its salary file id has no matching
            // relation.
            if (taxFileRelIds != null && !taxFileRelIds.contains(calPerson.getLong("salaryfile.id"))) {
                calPerson.set("calstatus", CalStateEnum.PRECAL_ERROR.getCode());
                calDetailList.add(CalHelper.createCalDetailObj(detailType, calPerson, noTaxFileMsg, calRecordId, calTaskId));
                continue;
            }
            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
            passIds.add(calPerson.getLong("id"));
            passPersonMap.put(calPerson.getLong("id"), calPerson);
        }

        DynamicObjectCollection calBatchDataList = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType("hsas_calbatch"), null);
        List<String> calBatchIdList = new ArrayList<>(10);
        // Every batch row of this run gets the same creator and the same create time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 按计算方式拆分通过校验的人员（拆分回调可改写人员状态）
        Map<String, List<Long>> personSplitCalMap = passIds.isEmpty() ? new HashMap<>(0)
                : split.split(passPersonMap.values().toArray(new DynamicObject[0]), calModeMap, calDetailList,
                        openTaxCal, calTaskId, calRecordId);
        // When nobody passes, no batch rows are built and calBatchIdList stays empty.
        if (!passIds.isEmpty()) {
            for (List<Long> batchIds : split.split(passIds)) {
                // The id is generated before any save so it can be written onto the persons at
                // once.
                long batchId = DB.genLongId("t_hsas_calbatch");
                DynamicObject batch = calBatchDataList.addNew();
                batch.set("id", batchId);
                batch.set("caltask", calTaskId);
                batch.set("record", calRecordId);
                batch.set("count", batchIds.size());
                batch.set("creator", userId);
                batch.set("createtime", now);
                calBatchIdList.add(String.valueOf(batchId));
                for (Long id : batchIds) {
                    // Example: with five passing persons and a split size of 2 there are batches
                    // of 2, 2 and 1, so three rows and three ids.
                    passPersonMap.get(id).set("calbatch", batchId);
                }
            }
        }
        // The fail figure is the size of calDetailList, which also counts any details the split
        // callback added to it.
        logger.info("handlePreTaxCal: pass {}, fail {}, batches {}", passIds.size(), calDetailList.size(),
                calBatchIdList.size());
        Map<String, Object> result = new HashMap<>(4);
        result.put("calBatchDataList", calBatchDataList);
        result.put("calBatchIdList", calBatchIdList);
        result.put("calDetailList", calDetailList);
        result.put("personSplitCalMap", personSplitCalMap);
        return result;
    }

    /** 有已审核个税档案关系的薪资档案ID */
    private Set<Long> queryTaxFileRelFileIds(DynamicObject[] calPersons) {
        List<Long> fileIds = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            fileIds.add(calPerson.getLong("salaryfile.id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        // A single "in" query covers all the files, and only relations with status "C" count.
        QFilter filter = new QFilter("salaryfile.id", "in", fileIds);
        filter.and("status", "=", "C");
        // A set, so a file that has several matching relations is counted once.
        Set<Long> relFileIds = new HashSet<>(fileIds.size());
        for (DynamicObject rel : helper.queryOriginalCollection("salaryfile.id", new QFilter[] {filter})) {
            relFileIds.add(rel.getLong("salaryfile.id"));
        }
        return relFileIds;
    }
}

/*
 * Builds the pages and queries used when calculating payroll calculation tasks. It creates modal
 * form parameters for the confirmation and progress pages, turns selected tasks or a task id into
 * CalPayRollTask objects loaded from hsas_calpayrolltask, and picks the hsas_calperson ids that a
 * calculate or cancel operation may act on. The progress-page payload is serialized to JSON under
 * the "params" custom parameter. Progress entries live in the "SWC_PAYROLL_TASK" app cache under
 * keys of the form "process" + batch id + task id, which clearProcessCache removes once a batch
 * has finished.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsas.common.vo.CalProcessVO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * @description: 计算分组帮助类
 */
public class CalPayRollTaskCalHelper {

    /**
     * Log
     */
    private static Log log = LogFactory.getLog(CalPayRollTaskCalHelper.class);

    /**
     * 计算任务进度条参数
     */
    public static final String CAL_PAY_ROLL_TASK_PROCESS_PARAMS = "params";

    /**
     *  根据选中的数据数量显示不同的确认页面
     * @param calPayRollTaskCounts 选中的数据数量
     * @return
     */
    public static FormShowParameter getCalTaskConfirmFormShowParamter(long calPayRollTaskCounts){
        // A count of exactly 1 opens hsas_calmodeconfirm. Any other count, including 0, opens the
        // multi-task page hsas_caltaskconfirm.
        FormShowParameter formShowParameter;
        if (calPayRollTaskCounts == 1) {
            String caption = ResManager.loadKDString("计算方式确认", "CalPayRollTaskCalHelper_0", "swc-hsas-business", new Object[0]);
            formShowParameter = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_calmodeconfirm", caption);
        } else {
            String caption = ResManager.loadKDString("计算确认", "CalPayRollTaskCalHelper_1", "swc-hsas-business", new Object[0]);
            formShowParameter = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caltaskconfirm", caption);
        }
        return formShowParameter;
    }

    /**
     * 根据计算任务分组
     * @param ids 计算任务下的人员Id
     * @param taskId 计算任务
     * @return
     */
    @SdkDeprecated
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(long taskId,Set<Long> ids){
        // The result always holds exactly one entry, keyed by taskId. Only the properties named in
        // the select string are loaded, and the persons are taken from ids as given, not from the
        // database.
        Map<Long, CalPayRollTask> selectCalPayRollTaskMap = new HashMap<>(1);
        DynamicObject calTaskInfo = CalPayRollTaskCalHelper.getCalTaskInfo(taskId, "id,name,number,tasktype,taskstatus,calpersoncount");
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskInfo.getLong("id"));
        calPayRollTask.setName(calTaskInfo.getString("name"));
        calPayRollTask.setNumber(calTaskInfo.getString("number"));
        calPayRollTask.setTaskType(calTaskInfo.getString("tasktype"));
        calPayRollTask.setTaskStatus(calTaskInfo.getString("taskstatus"));
        calPayRollTask.setCalpersoncount(calTaskInfo.getInt("calpersoncount"));
        selectCalPayRollTaskMap.put(taskId, calPayRollTask);
        // The person list is a new ArrayList built from the set, so its order follows the set's
        // iteration order.
        calPayRollTask.setCalPersons(new ArrayList<>(ids));

        return selectCalPayRollTaskMap;
    }

    public static DynamicObject getCalTaskInfo(long taskId, String selectProperties){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");

        // queryOne looks up the record by primary key and loads only the comma-separated
        // properties in selectProperties, so callers must name every field they read later.
        return helper.queryOne(selectProperties, taskId);
    }

    /**
     * 根据计算任务分组
     *
     * @param listSelectedData listSelectedData
     * @return
     */
    @SdkDeprecated
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(ListSelectedRowCollection listSelectedData) {
        Map<Long, CalPayRollTask> selectCalPayRollTaskMap = new HashMap<>(listSelectedData.size());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");

        // Loads all selected tasks in one query rather than one query per row. Name and number are
        // not selected here because they come from the list rows.
        DynamicObjectCollection calTasks = helper.queryOriginalCollection("id,tasktype,taskstatus,calpersoncount",
                new QFilter[] { new QFilter("id", "in",
                listSelectedData.getPrimaryKeyValues()) });

        // Collectors.toMap throws IllegalStateException on duplicate keys. Ids are keyed by
        // primary key, so each task appears once.
        Map<Long, DynamicObject> calTaskMap = calTasks.stream()
                .collect(Collectors.toMap(calTask -> calTask.getLong("id"), calTask -> calTask));

        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            CalPayRollTask calPayRollTask = new CalPayRollTask();
            calPayRollTask.setCalPayRollTaskId((Long) listSelectedDatum.getPrimaryKeyValue());
            calPayRollTask.setName(listSelectedDatum.getName());
            calPayRollTask.setNumber(listSelectedDatum.getNumber());
            // The map is keyed by Long, and the lookup works because the row's primary key value
            // is the same Long that is cast two lines above.
            DynamicObject task = calTaskMap.get(listSelectedDatum.getPrimaryKeyValue());
            calPayRollTask.setTaskType(task.getString("tasktype"));
            calPayRollTask.setTaskStatus(task.getString("taskstatus"));
            calPayRollTask.setCalpersoncount(task.getInt("calpersoncount"));

            selectCalPayRollTaskMap.put((Long) listSelectedDatum.getPrimaryKeyValue(), calPayRollTask);
        }
        return selectCalPayRollTaskMap;
    }

    /**
     * 模态显示页面
     *
     * @param formId
     * @param caption
     * @return
     */
    public static FormShowParameter getModalFormShowParameter(String formId, String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // An empty or null caption leaves the caption unset instead of writing a blank title.
        if (SWCStringUtils.isNotEmpty(caption)){
            formShowParameter.setCaption(caption);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }

    public static FormShowParameter getModalFormShowParameter(String formId) {
       // Delegates with an empty caption, so no caption is set.
       return getModalFormShowParameter(formId,"");
    }

    /**
     * 返回计算进度页面并设置参数
     * @param formId 表单ID
     * @param datas 参数
     * @param traceId 批次号
     * @return
     */
    public static FormShowParameter getCalProcessPage(String formId, List<Map<String, Object>> datas, String traceId, String rootPageId) {
        FormShowParameter showParameter = CalPayRollTaskCalHelper.getModalFormShowParameter(formId);
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = new CalPayRollTaskProcessVO();
        calPayRollTaskProcessVO.setTraceId(traceId);
        // Each map must hold calType (String), calCount (Integer), calRecordId (Long), calTaskId
        // (Long) and calTaskName (String). Any other value type causes a ClassCastException at the
        // cast.
        List<CalProcessVO> calProcessVOS = new ArrayList<>(datas.size());
        for (Map<String, Object> datum : datas) {
            CalProcessVO calProcessVO = new CalProcessVO();
            //计算类型
            calProcessVO.setCalType((String) datum.get("calType"));
            //人员数量
            calProcessVO.setCalCount((Integer) datum.get("calCount"));
            //计算记录ID
            calProcessVO.setCalRecordId((Long) datum.get("calRecordId"));
            //计算任务ID
            calProcessVO.setCalTaskId((Long) datum.get("calTaskId"));
            //计算任务名称
            calProcessVO.setCalPayRollTaskName((String) datum.get("calTaskName"));
            calProcessVOS.add(calProcessVO);
        }
        calPayRollTaskProcessVO.setCalProcessVOs(calProcessVOS);
        //取第一条数据的开始时间
        try {
            // The batch start time comes from the first entry's "starttime" only, so an empty
            // datas list throws IndexOutOfBoundsException here. A value that fails to parse is
            // only logged, and the start time stays unset.
            calPayRollTaskProcessVO.setStartTime(SWCDateTimeUtils.parseDate(datas.get(0).get("starttime") + ""));
        } catch (ParseException exception) {
            log.error("date parse error", exception);
        }
        calPayRollTaskProcessVO.setRootPageId(rootPageId);
        // The whole VO, including traceId and rootPageId, travels as one JSON string under the
        // "params" key for the progress page to read back.
        showParameter.setCustomParam(CAL_PAY_ROLL_TASK_PROCESS_PARAMS, SerializationUtils.toJsonString(calPayRollTaskProcessVO));
        //计算任务的数量
        showParameter.setCustomParam("calTaskCount",datas.size());
        return showParameter;
    }

    /**
     * 根据选中的计算任务过滤允许操作的计算人员ID
     *
     * @param calPayRollTaskId         计算任务
     * @param calPersonOperationEnum   过滤类型
     * @param openTaxCal               开启个税计算
     * @param authorizedDataRuleQFilter 计算组选计算人员权限
     * @return
     */
    public static List<Long> filterCalData(Long calPayRollTaskId, CalPersonOperationEnum calPersonOperationEnum, String openTaxCal, List<QFilter> authorizedDataRuleQFilter) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only person records whose calmainid is 0 are considered, both here and in
        // getCalPersonCount.
        QFilter condition = new QFilter("calmainid","=",0L);
        QFilter calPayRollTaskFilter = new QFilter("caltask", "=", calPayRollTaskId);
        calPayRollTaskFilter.and(condition);
        QFilter operationFilter;
        // Only calculate and cancel-calculate add a calculation-status restriction. Every other
        // operation filters by task, calmainid and permission alone.
        switch (calPersonOperationEnum) {
            case OP_CAL:
                operationFilter = CalPayRollTaskCalHelper.filterCalDataForCal(openTaxCal);
                break;
            case CANCEL_CAL:
                operationFilter = CalPayRollTaskCalHelper.filterCancelCalData(openTaxCal);
                break;
            default:
                operationFilter = null;
                break;
        }
        if (operationFilter != null) {
            calPayRollTaskFilter.and(operationFilter);
        }
        //无权限过滤条件时不返回任何数据
        if (authorizedDataRuleQFilter != null) {
            for (QFilter authFilter : authorizedDataRuleQFilter) {
                calPayRollTaskFilter.and(authFilter);
            }
        }else {
            calPayRollTaskFilter.and(new QFilter("1","!=",1));
        }
        List<Long> calPersonIds = new ArrayList<>(10);
        // Only the id column is fetched, because callers need nothing but the person ids.
        DynamicObject[] query = calPersonHelper.queryOriginalArray("id", new QFilter[]{calPayRollTaskFilter});
        // Returns an empty list, never null, when nothing matches.
        if (query == null || query.length == 0){
            return calPersonIds;
        }
        for (DynamicObject dynamicObject : query) {
            calPersonIds.add(dynamicObject.getLong("id"));
        }
     return calPersonIds;
    }

    /**
     * 取消计算的时候允许操作的条件
     * @param openTaxCal 开启个税计算
     * @return
     */
    private static QFilter filterCancelCalData(String openTaxCal) {
        //未开启个税计算
        if ("0".equals(openTaxCal)) {
            // Only the exact string "0" counts as tax calculation being off. Null or any other
            // value falls through to the wider list, which adds the push, calculate and pull tax
            // error states. Unlike filterCalDataForCal, no on-hold status condition is added.
            return new QFilter("calstatus", "in", new String[]{CalStateEnum.AFTERCAL_ERROR.getCode(),
                    CalStateEnum.ALL_CALED.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode()});
        }
        return new QFilter("calstatus", "in", new String[]{CalStateEnum.PULLTAX_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(),  CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode()});
    }

    /**
     * 计算的时候允许操作的条件
     * @param openTaxCal 开启个税计算
     * @return
     */
    public static QFilter filterCalDataForCal(String openTaxCal) {
        QFilter qFilter = null;
        //未开启个税计算
        if ("0".equals(openTaxCal)) {
            //未计算、预计算失败、部分计算、算后计算失败、全部计算
            qFilter = new QFilter("calstatus", "in", new String[]{CalStateEnum.UNCAL.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                    CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode()});
        } else {
            //未计算、预计算失败、部分计算、推送个税失败、计算个税失败、拉回个税失败、算后计算失败、全部计算
            qFilter = new QFilter("calstatus", "in", new String[]{CalStateEnum.UNCAL.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                    CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
                    CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                    CalStateEnum.ALL_CALED.getCode()});
        }
        // Persons whose on-hold status is stop-pay are excluded whichever status list applies. The
        // enum code is turned into a string by concatenation to match the field's comparison.
        qFilter.and(new QFilter("onholdstatus", "!=", OnHoldStatusEnum.STATUS_STOPPAY.getCode()+""));
        return qFilter;
    }

    /**
     * 清除进度条的缓存
     * @param batchId 批次号
     * @param validDatas 有效的数据
     * @param invalidDatas 无效的数据
     */
    public static void clearProcessCache(String batchId, List<CalPayRollTask> validDatas, List<CalPayRollTask> invalidDatas) {
        //清除进度条缓存
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // Valid and invalid tasks are merged so every task in the batch loses its progress entry,
        // whatever its outcome.
        List<CalPayRollTask> calPayRollTasks = new ArrayList<>(validDatas.size()+invalidDatas.size());
        calPayRollTasks.addAll(validDatas);
        calPayRollTasks.addAll(invalidDatas);
        for (CalPayRollTask validData : calPayRollTasks) {
            // The key is plain concatenation with no separator. For example, batch "B1" and task
            // 100 give "processB1100", which must match the key used when the entry was written.
            appCache.remove("process" + batchId + validData.getCalPayRollTaskId());
        }
    }

    public static void clearProcessCache(CalPayRollTaskContext calPayRollTaskContext) {
        //清除进度条缓存
        String batchId = calPayRollTaskContext.getTraceId();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        CalPayRollTaskCalHelper.clearProcessCache(batchId,validDatas,invalidDatas);
    }

    @SdkDeprecated
    public static int getCalPersonCount(Long calPayRollTaskId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Counts every person of the task with calmainid 0, with no calculation-status or
        // permission filter. This number can therefore be larger than the list filterCalData
        // returns.
        QFilter filter = new QFilter("caltask.id", "=", calPayRollTaskId);
        filter.and(new QFilter("calmainid","=",0L));
        return calPersonHelper.count(new QFilter[]{filter});
    }
}

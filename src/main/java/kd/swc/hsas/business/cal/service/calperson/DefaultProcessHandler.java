/*
 * Tracks and reports the progress of payroll calculation runs through the shared
 * "SWC_PAYROLL_TASK" application cache. Callers of update add success and failure counts under a
 * key built from "process", the batch id and the task id. The static get methods read those same
 * keys back, using the context's trace id as the batch id, and sum them over a list of tasks into
 * totals and a percentage. open shows the modal progress page "hsas_payrolltaskprocess". Progress
 * readings only move if update wrote with the same batch id and task ids that the readers later
 * pass.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪酬算发缺省进度实现
 */
public class DefaultProcessHandler implements ProcessHandler {

    /**
     * 打开算发过程页面
     * @param formView
     * @param caption
     */
    @Override
    public void open(final IFormView formView, final String caption, final Map<String, Object> param) {
        FormShowParameter showParameter = CalPayRollTaskCalHelper
                .getModalFormShowParameter("hsas_payrolltaskprocess");
        showParameter.setCaption(caption);
        if (param != null) {
            // Every caller entry is copied into the page's custom params so the progress page can
            // read them. When param is null, the page gets no custom params and no close callback.
            showParameter.getCustomParams().putAll(param);
            Object closeCallBack = param.get(FORM_PARAM_NAME_CLOSE_CALLBACK);
            // The value under FORM_PARAM_NAME_CLOSE_CALLBACK must be a CloseCallBack or absent,
            // because the cast throws ClassCastException for any other type. An absent entry sets
            // a null callback.
            showParameter.setCloseCallBack((CloseCallBack) closeCallBack);
        }
        formView.showForm(showParameter);
    }

    /**
     * 更新过程数据
     *
     * @param successCount
     * @param failCount
     * @param batchId      批次号
     * @param calPayRollTaskId 任务清单 calPayRollTaskId
     */
    @Override
    public void update(final int successCount, final int failCount, final String batchId, final Long calPayRollTaskId) {
        // The region name must match the one used by get and getTaskProcess, or the readers never
        // see these counts.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // The key is a plain concatenation, so batch "b1" and task 23 give "processb123". The
        // readers build the same string from the trace id.
        HashMap<String, Integer> process = appCache.get("process" + batchId + calPayRollTaskId, HashMap.class);
        // The first report for a key stores the counts as given.
        if (process == null) {
            process = new HashMap<>(2);
            process.put("successCount", successCount);
            process.put("failCount", failCount);
        } else {
            // Later reports add to what is stored, so callers pass increments, not totals. For
            // example, update(3,1) followed by update(2,0) leaves successCount 5 and failCount 1.
            process.put("successCount",
                    process.get("successCount") + successCount);
            process.put("failCount",
                    process.get("failCount") + failCount);
        }
        // The changed map is written back under the same key, so the next update or read sees the
        // new totals.
        appCache.put("process" + batchId + calPayRollTaskId, process);
    }

    /**
     * 根据CalPayRollTaskContext获取进度数据
     * @param calPayRollTaskContext
     * @return
     */
    public static Map<String, Object> get(final CalPayRollTaskContext calPayRollTaskContext) {
        String traceId = calPayRollTaskContext.getTraceId();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // Delete and abandon count one unit per task through getTaskProcess. Every other operation
        // counts the persons of each task.
        if (calPersonOperationEnum == CalPersonOperationEnum.OP_DELETE
                || calPersonOperationEnum == CalPersonOperationEnum.OP_ABANDON) {
            return getTaskProcess(traceId,validDatas,invalidDatas);
        }
        return get(traceId,validDatas,invalidDatas);
    }

    /**
     * 获取算发过程数据
     * @param traceId
     * @param validDatas
     * @param invalidDatas
     * @return
     */
    public static Map<String, Object> get(String traceId,List<CalPayRollTask> validDatas, List<CalPayRollTask> invalidDatas) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        Map<String, Object> result = new HashMap<>(16);
        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        // Each valid task adds its person count to the total, plus any counts update has cached
        // for it. A task with no cache entry yet adds only to the total, which keeps progress
        // below 100.
        for (CalPayRollTask validData : validDatas) {
            sumCount += validData.getCountCalPersons();
            HashMap<String, Integer> map = appCache.get("process" + traceId+validData.getCalPayRollTaskId(), HashMap.class);
            if (map != null) {
                // Both keys are unboxed directly, which relies on update always writing
                // successCount and failCount together.
                Integer successCount = map.get("successCount");
                Integer failCount = map.get("failCount");
                sumSuccessCount += successCount;
                sumFailCount += failCount;
            }
        }
        // Invalid tasks count as fully failed: their person count goes into both the failure sum
        // and the total. It is also stored on the task object through setSumFailCount, which
        // changes the caller's list items.
        for (CalPayRollTask invalidData : invalidDatas) {
            int countCalTables = invalidData.getCountCalPersons();
            invalidData.setSumFailCount(countCalTables);
            sumFailCount += countCalTables;
            sumCount += invalidData.getCountCalPersons();
        }

        result.put("sumFailCount", sumFailCount);
        result.put("sumSuccessCount", sumSuccessCount);
        result.put("sumCount", sumCount);
        // With empty lists or zero persons there is nothing to divide by, so progress is reported
        // as 100 straight away.
        if (sumCount == 0) {
            result.put("progress", new BigDecimal("100"));
            return result;
        }
        // The done/total ratio is rounded half up to two decimals and then multiplied by 100,
        // giving a whole percent with scale 2. For example, 7 of 9 gives 0.78, which becomes
        // 78.00.
        BigDecimal process = new BigDecimal(String.valueOf(sumSuccessCount + sumFailCount))
                .divide(new BigDecimal(String.valueOf(sumCount)), 2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal("100"));
        // Rounding can reach 100 before all work is counted: 199 of 200 gives 0.995, rounded to
        // 1.00. Capping at 99 keeps 100 for the case where done equals total.
        if(process.intValue()==100 && (sumSuccessCount + sumFailCount)!=sumCount){
            process=new BigDecimal("99");
        }
        result.put("progress", process);
        return result;
    }

    /**
     * 删除、废弃等操作 不需要获取算发明细总数
     *
     * @param traceId
     * @param validDatas
     * @param invalidDatas
     * @return
     */
    public static Map<String, Object> getTaskProcess(String traceId, List<CalPayRollTask> validDatas, List<CalPayRollTask> invalidDatas) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        Map<String, Object> result = new HashMap<>(16);
        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        // Each valid task adds exactly one to the total, whatever its person count. The done
        // counts still come from the cache entries that update fills.
        for (CalPayRollTask validData : validDatas) {
            HashMap<String, Integer> map = appCache.get("process" + traceId+validData.getCalPayRollTaskId(), HashMap.class);
            sumCount++;
            if (map != null) {
                Integer successCount = map.get("successCount");
                Integer failCount = map.get("failCount");
                sumSuccessCount += successCount;
                sumFailCount += failCount;
            }
        }

        result.put("sumFailCount", sumFailCount);
        result.put("sumSuccessCount", sumSuccessCount);
        result.put("sumCount", sumCount);
        // Same rules as get: a zero total reports 100, the ratio is rounded to whole percents, and
        // a rounded 100 with work still open is shown as 99.
        if (sumCount == 0) {
            result.put("progress", new BigDecimal("100"));
            return result;
        }
        BigDecimal process = new BigDecimal(String.valueOf(sumSuccessCount + sumFailCount))
                .divide(new BigDecimal(String.valueOf(sumCount)), 2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal("100"));
        if(process.intValue()==100 && (sumSuccessCount + sumFailCount)!=sumCount){
            process=new BigDecimal("99");
        }
        result.put("progress", process);
        return result;
    }

}

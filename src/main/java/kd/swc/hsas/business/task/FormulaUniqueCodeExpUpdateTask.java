/*
 * Recomputes the unique-code expression of every formula that depends on a data grade, saves it
 * back, then disables its own job and schedule so it runs once. updateFormulaData walks the
 * queried formulas, parseFormula builds each expression from the formula and its base-item data,
 * and getAllItemDataMap both loads that data into the app cache and records the cache sub-key it
 * used. Those sub-keys are shared through subKeyList so that execute can remove them from the
 * cache once every formula is done.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 刷新含有识别维度的公式的唯一码表达式字段数据
 */
public class FormulaUniqueCodeExpUpdateTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(FormulaUniqueCodeExpUpdateTask.class);

    /**
     * App cache name under which item data is staged; execute clears only the sub-keys collected
     * during this run.
     */
    private static final String APPKEY = "formulaUniqueCodeExpUpdate";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("FormulaUniqueCodeExpUpdateTask start");
        List<String> subKeyList = new ArrayList<>(10);
        // Fills subKeyList as a side effect; the list can repeat a key when several formulas share
        // one.
        updateFormulaData(subKeyList);
        disableTask();
        ISWCAppCache appCache = SWCAppCache.get(APPKEY);
        for (String key : subKeyList) {
            appCache.remove(key);
        }
        logger.info("FormulaUniqueCodeExpUpdateTask end");
    }

    private void updateFormulaData(List<String> subKeyList) {
        //查询公式数据
        DynamicObject[] formulaData = getFormulaData();
        String uniqueKeyExp = null;
        // Formulas whose parse fails or yields an empty result keep their old uniquecodeexp, yet
        // the whole array is still passed to update.
        for (DynamicObject formula : formulaData) {
            String dataGradStr = formula.getString("dependondatagrade");
            // Skips formulas with no data-grade text that the query filter still returned.
            if(SWCStringUtils.isEmpty(dataGradStr)){
                continue;
            }
            //解析公式
            uniqueKeyExp = parseFormula(formula, subKeyList);
            if (SWCStringUtils.isNotEmpty(uniqueKeyExp)) {
                formula.set("uniquecodeexp", uniqueKeyExp);
            }
        }

        //更新公式
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        helper.update(formulaData);
    }

    private String parseFormula(DynamicObject formula, List<String> subKeyList) {
        String uniqueKeyExp = null;
        // Any exception is logged with the formula name and null is returned, so one formula that
        // fails does not stop the others.
        try{
            //获取公式所有基础项目数据
            Map<String, Map<String, Map<String, Object>>> dataMap = getAllItemDataMap(formula, subKeyList);
            FormulaParseService formulaParse = new FormulaParseService();
            //解析公式
            FormulaInfo formulaInfo = formulaParse.parseFormula(formula, dataMap);
            //格式化数据
            FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();
            List<OriginalNode> nodes = formulaSplitHelper.getOriginalNodesWithComment(formulaInfo.getUniqueKeyCode());
            uniqueKeyExp = FormulaFormatHelper.formatFormula(nodes);
        } catch (Exception ex){
            logger.error("formula {} parseFormula fail", formula.getString("name"));
            logger.error("parseFormula error.", ex);
        }
        return uniqueKeyExp;
    }

    private Map<String, Map<String, Map<String, Object>>> getAllItemDataMap(DynamicObject formula, List<String> subKeyList) {
        //key按用途、算法块、国家和创建组织区分
        String useType = formula.getString("usetype");
        long countryId = formula.getLong("country.id");
        long orgId = formula.getLong("createorg.id");
        String subKey;
        // Use type "1" keys by country and org only, others add the salary item's calc block; e.g.
        // country 1001 and org 2002 give proration_1001_2002, and Locale.ROOT keeps the digits
        // unlocalized.
        if ("1".equals(useType)) {
            subKey = String.format(Locale.ROOT, "proration_%s_%s", countryId, orgId);
        } else {
            String calBlock = formula.getString("salaryitem.calblock");
            subKey = String.format(Locale.ROOT, "itemformula_%s_%s_%s", calBlock, countryId, orgId);
        }

        // Recorded before the data load, so the key is still cleared at the end even if loading
        // throws.
        subKeyList.add(subKey);
        //缓存所有基础项目数据
        return FormulaDataServiceHelper.getAllItemDataForSubmit(formula, APPKEY, subKey);
    }

    private DynamicObject[] getFormulaData() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("dependondatagrade", "!=", " ");
        String fields = "id,boid,originalexp,salaryitem,name,country,areatype,createorg,usetype,uniquecodeexp,dependondatagrade";
        return helper.query(fields, new QFilter[] { filter });
    }

    /**
     * 禁用任务
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // taskId comes from AbstractTask and identifies the running task, from which the job and
        // schedule ids are looked up.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

}

/*
 * Reads salary calculation task records (entity hsas_calpayrolltask) and turns them into maps and
 * list-page parameters that open the calculation-person list in a new main tab. getTaskInfo builds
 * a string map from one task row, and addCalPersonCustomParam copies that map into custom
 * parameters of a ListShowParameter, such as one from getCalTableListForm, so key names in both
 * must stay in step. getSerialIndex and saveSerialNumber read and write a per-prefix counter in
 * hsas_serialnumber. The two mutex checks ask PayrollTaskHelper whether another operation holds
 * the task and return a localized message, or null when nothing blocks.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 生成正式算薪任务工具类
 */
@SdkDeprecated
public class CalPayrollTaskHelper {

    /**
     * Shared logger that records mutex check outcomes and lock errors.
     */
    private static final Log LOGGER = LogFactory.getLog(CalPayrollTaskHelper.class);

    /**
     * 根据任务ID查询任务信息
     * @param id 任务ID
     */
    @SdkDeprecated
    public static DynamicObject queryTaskInfoById(Long id){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Dotted paths such as payrollgroupv.currency.amtprecision pull fields through references,
        // so callers get the currency precision and name without a second query.
        String selPros = "id,number,taskstatus, name, startdate, enddate, ishandleproration,taxitemschemev,country,org,calrulev,paysubjectv,calversionno,tasktype,payrollgroupv.currency.amtprecision,islimitadd,payrollgroupv.currency.name";
        return helper.queryOne(selPros, id);
    }

    /**
     * 根据任务ID查询原始任务数据
     * @param selectProp 查询字段
     * @param id 任务ID
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectProp, Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The caller supplies the comma-separated field list, so the returned object carries only
        // those properties.
        return helper.queryOriginalOne(selectProp, id);
    }

    /**
     * 根据核算任务获取核算人员
     *
     * @param parentPageId 父界面的标识
     * @param calTaskId core task id
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, long calTaskId) {
        ListShowParameter showParameter = new ListShowParameter();
        // The page id joins the parent page id, the literal bill and the task id, e.g. parent P1
        // and task 42 give P1bill42, so the same parent and task always produce the same id.
        showParameter.setPageId(parentPageId + "bill" + calTaskId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // hsas_calperson is the bill entity whose rows are listed, while hsas_calpersonlist set
        // below is the list form that shows them.
        showParameter.setBillFormId("hsas_calperson");
        // The list page gets the task id under payrolltaskdataid; addCalPersonCustomParam sets the
        // same key again.
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setFormId("hsas_calpersonlist");
        return showParameter;
    }

    /**
     * 配置生成正式任务核算人员自定义参数
     *
     * @param calTaskId core task id
     */
    public static void addCalPersonCustomParam(long calTaskId, Map<String, String> taskInfo, ListShowParameter showParameter) {
        // Expects taskInfo shaped as getTaskInfo builds it: keys are read by those exact names and
        // a missing key passes null. Some are renamed on the way, e.g. orgId becomes org,
        // calPeriodVId becomes calPeriodId and calCount becomes calTimes.
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);

        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        // Fixed display flags: isEdit false, isSplitPage and isShowNotCover true, isShowSalaryItem
        // false, and both column lists set to null explicitly.
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        showParameter.setCustomParam("notShowColumns",null);
        showParameter.setCustomParam("editColumns",null);
        showParameter.setCustomParam("isShowSalaryItem",Boolean.FALSE);

    }


    /**
     * 获取核算任务信息
     *
     * @param taskId core task id
     */
    public static Map<String, String> getTaskInfo(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>(16);
        // One query by task id fetches every field the map needs, including ids reached through
        // references such as org.id and calrulev.id.
        DynamicObject dy = helper.queryOne("number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name," +
                        "taskstatus,country.id,payrollgroup.id,payrolldate,payrollgroupv.id," +
                        "tasktype,payrollscenev.id,period.id,callistviewv.id",
                taskId);
        // An unknown task id yields null rather than an empty map, so callers must check before
        // passing the result to addCalPersonCustomParam.
        if (null == dy) {
            return null;
        }

        // get ext param object
        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");
        String calListViewVid = dy.getString("callistviewv.id");

        // countryId is read as a long and stored as its decimal text, unlike the other ids, which
        // go in through getString.
        long countryId = dy.getLong("country.id");
        String calTaskType = dy.getString("tasktype");

        // Values come from version references (payrollscenev, period) and are stored under keys
        // payRollSceneVId and calPeriodVId.
        String payRollSceneId = dy.getString("payrollscenev.id");
        String calPeriodId = dy.getString("period.id");
        // end param object
        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        map.put("countryId", String.valueOf(countryId));
        map.put("payrollgroup", dy.getString("payrollgroup.id"));
        map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
        map.put("payrolldate", dy.getString("payrolldate"));
        map.put("calTaskType", calTaskType);
        map.put("payRollSceneVId", payRollSceneId);
        map.put("calPeriodVId", calPeriodId);
        map.put("calListViewVid", calListViewVid);
        return map;
    }

    public static Map<String, Object> getStatusMap(Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "=", pkId);
        // Queries by an id filter and returns status, person count and type; the type is stored
        // under taskType, not tasktype.
        String selectProps = "id, taskstatus, calpersoncount,tasktype";
        DynamicObject calPayrollTask = serviceHelper.queryOne(selectProps, new QFilter[]{qFilter});
        Map<String, Object> map = new HashMap<>(4);
        map.put("taskstatus",calPayrollTask.getString("taskstatus"));
        // calpersoncount goes in as an Integer while the other two values are strings, so callers
        // must cast accordingly.
        map.put("calpersoncount",calPayrollTask.getInt("calpersoncount"));
        map.put("taskType",calPayrollTask.getString("tasktype"));
        return map;
    }

    public static void openCalPersonListView(AbstractFormPlugin formPlugin, Long calTaskId) {
        // Builds the list parameters from the plugin's own page id, so the person list opens as a
        // new main tab owned by this view.
        ListShowParameter listShowParameter = getCalTableListForm(formPlugin.getView().getPageId(), calTaskId);
        if (listShowParameter == null) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskHelper_0", "swc-hsas-business", new Object[0]);
            formPlugin.getView().showErrorNotification(errorTips);
            return;
        }
        formPlugin.getView().showForm(listShowParameter);
    }

    /**
     * 获取序号
     */
    public static int getSerialIndex(String number){
        int serialIndex = 0;
        // Returns the next serial for a prefix: the stored serialnumber plus one, or 1 when no row
        // exists, e.g. stored 7 gives 8. It only reads; the counter advances only when
        // saveSerialNumber is called with the result. The lookup is fixed to entity
        // hsas_calpayrolltask.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        QFilter filter = new QFilter("prefixserial", "=", number);
        filter.and(new QFilter("entityid", "=", "hsas_calpayrolltask"));
        DynamicObject dy = helper.queryOne("serialnumber", new QFilter[] {filter});
        if (null == dy){
            serialIndex = 1;
        }else {
            serialIndex = dy.getInt("serialnumber") + 1;
        }
        return serialIndex;
    }

    /**
     * 保存序号
     */
    public static void saveSerialNumber(Integer serialIndex,String numberPrefix, String entityName){
        // Writes the counter row keyed by entityName and prefix, storing serialIndex as given
        // without incrementing it.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        QFilter filter = new QFilter("entityid", "=", entityName);
        filter.and(new QFilter("prefixserial", "=", numberPrefix));
        DynamicObject dyObj = helper.queryOne("serialnumber", new QFilter[]{filter});
        // With no row yet, a new one is created carrying prefix, entity and serial; otherwise only
        // serialnumber is overwritten.
        if (null == dyObj){
            dyObj = helper.generateEmptyDynamicObject();
            dyObj.set("prefixserial",numberPrefix);
            dyObj.set("entityid",entityName);
            dyObj.set("serialnumber",serialIndex);
            helper.saveOne(dyObj);
        }else {
            dyObj.set("serialnumber",serialIndex);
            helper.saveOne(dyObj);
        }
    }

    /**
     * 判断核算任务是否互斥
     * @param calPayRollTask 实体
     * @param calPersonOperationEnum 操作Enum
     */
    public static String checkCalPayRollTaskIsMutex(CalPayRollTask calPayRollTask, CalPersonOperationEnum calPersonOperationEnum) {
        //构建锁标识
        String lockKey = "calPayRolTaskMutexLock_" + calPayRollTask.getCalPayRollTaskId();
        String msg = null;
        // One distributed lock per task id makes the check-and-take in PayrollTaskHelper.tryLock
        // happen for one caller at a time across nodes; try-with-resources releases it when the
        // block exits.
        try(DLock lock = DLock.create(lockKey)){
            // Waits up to 60000 ms; on timeout an error is logged and a blocking message is
            // returned.
            if (lock.tryLock(60000L)) {
                CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper.tryLock("hsas_calpayrolltask",
                        String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                // A non-null mutex describes the operation already holding the task; the message
                // names that running operation and the requested one.
                if (calPayRollTaskMutex != null) {
                    LOGGER.info("operationMutexError:{}", calPersonOperationEnum.getOperationKey());
                    CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
                    msg = MessageFormat.format(ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPayrollTaskHelper_2", "swc-hsas-business", new Object[0]), currentOperation.getOperationName(),calPersonOperationEnum.getOperationName());
                    String errorMessage = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法{2}。", "CalPayrollTaskHelper_3",
                            "swc-hsas-business", new Object[0]);
                    // A longer message that also includes the task number is stored on the task
                    // object through setCalPayRollTaskValidatorErrorMsg.
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(errorMessage, calPayRollTask.getNumber(), currentOperation.getOperationName(), calPersonOperationEnum.getOperationName()));
                }
                LOGGER.info("operationMutexSuccess:{}", calPersonOperationEnum.getOperationKey());
            }else {
                LOGGER.error("获取分布式锁超时");
                msg = ResManager.loadKDString("核算任务正在被其他操作占用，请稍后重试。", "CalPayrollTaskHelper_4", "swc-hsas-business", new Object[0]);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
            }
        }catch (Exception e) {
            // Exceptions from creating or using the lock are logged and the method returns a
            // blocking message.
            LOGGER.error("checkCalPayRollTaskIsMutex  create DLock error", e);
            msg = ResManager.loadKDString("核算任务正在被其他操作占用，请稍后重试。", "CalPayrollTaskHelper_4", "swc-hsas-business", new Object[0]);
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
        }
        return msg;
    }


    public static String checkCalTaskIsMutex(Long calTaskId,CalPersonOperationEnum calPersonOperationEnum) {
        // Unlike the method above, this only looks up an existing mutex and takes no lock. With
        // mutex type userTask the key becomes taskId@userId, e.g. task 42 and user 1001 give
        // 42@1001, so the check covers only the current user's hold.
        String taskMutexType = CalPersonHelper.getCalTaskMutexType ();
        String pkId = String.valueOf(calTaskId);
        if("userTask".equals(taskMutexType)) {
            pkId = pkId + "@" + RequestContext.get().getCurrUserId();
        }
        CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", pkId, calPersonOperationEnum.getOperationKey());
        if (calPayRollTaskMutex != null) {
            CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
            // Same message text and resource key as the locked check, so both paths report a
            // conflict the same way.
            return MessageFormat.format(ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPayrollTaskHelper_2", "swc-hsas-business", new Object[0]), currentOperation.getOperationName(),calPersonOperationEnum.getOperationName());
        }
        return null;
    }


    public static boolean checkHasRetro(Long taskId) {
		SWCDataServiceHelper  helper = new SWCDataServiceHelper("hsas_retrotaskref");
		// True when at least one hsas_retrotaskref row has this task as srctask; rows are counted
		// rather than loaded.
		QFilter filter = new QFilter("srctask.id", "=", taskId);
		int count = helper.count(filter.toArray());
		return count > 0;
	}
    
}

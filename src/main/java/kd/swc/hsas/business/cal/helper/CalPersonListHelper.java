/*
 * Provides helper routines behind the payroll calculation-person list. It builds modal progress
 * forms and starts the refresh job. It applies data-permission rules to hsas_calperson ids,
 * recounts the persons of a task, and shows elapsed time and delete results. It also syncs
 * extended entity fields into hsbs_callistfieldcfg rows. showGetRefreshProgress builds on
 * getProgressView and createProgressInfo, and shares progress state through the
 * "cachekey_hsas_calperson_refresh" app cache, keyed per task. The two permission methods combine
 * a data-rule filter with an id or task filter and return the matching ids. syncRelExtProp wraps
 * dealCalListCfgExtField so that failures come back inside a result map instead of as an
 * exception.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.RuleParamTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算人员工具类
 */
public class CalPersonListHelper {

    private static final Log logger = LogFactory.getLog(CalPersonListHelper.class);

    /**
     * Resource project name used by the ResManager lookups of this class, except the progress
     * title in showGetRefreshProgress, which loads from "swc-hsas-formplugin".
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 根据表单id获取进度条页面
     *
     * @param jobFormInfo
     * @param formId
     * @param closeCallBack
     * @return
     */
    public FormShowParameter getProgressView(Map<String, Object> jobFormInfo, String formId, CloseCallBack closeCallBack) {
        // Only builds the modal form parameter and does not open it; callers such as
        // showGetRefreshProgress add their own custom params and then call showForm.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");

        // jobinfo转为json字符串传给客户端
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        formShowParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

    /**
     * 工具条状态分组栏
     *
     * @return
     */
    public Map<String, String> getStatusMap() {
        // A LinkedHashMap keeps insertion order, so the status groups appear in the order written
        // here; the keys are the same five that getStatusList returns.
        LinkedHashMap<String, String> statusMap = new LinkedHashMap<>(16);
        statusMap.put("calstatus", ResManager.loadKDString("核算状态", "CalPersonListHelper_0", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("taxstatus", ResManager.loadKDString("个税数据状态", "CalPersonListHelper_1", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("paystatus", ResManager.loadKDString("发放状态", "CalPersonListHelper_2", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("allotstatus", ResManager.loadKDString("分摊状态", "CalPersonListHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("salarystatus", ResManager.loadKDString("工资条状态", "CalPersonListHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
        return statusMap;
    }

    /**
     * 获取实体对应的状态实体列表
     *
     * @return
     */
    public static List<String> getStatusList() {
        // The same five status keys as getStatusMap, in the same order but without labels; a new
        // list is built on every call, so callers may change it.
        List<String> statusList = new ArrayList<>();
        statusList.add("calstatus");
        statusList.add("taxstatus");
        statusList.add("paystatus");
        statusList.add("allotstatus");
        statusList.add("salarystatus");
        return statusList;
    }


    /**
     * 查询核算人员表数据是否存在
     *
     * @param fitDataRuleIds
     * @return
     */
    public static Set<Long> checkDataIsExist(Set<Long> fitDataRuleIds) {
        // Returns the subset of the given ids that still has rows in hsas_calperson; for example
        // {1,2,3} with row 2 gone yields {1,3}.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", fitDataRuleIds);
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[]{filter});
        return result.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * @param userId:
     * @param appId:
     * @param entityNumber:权限实体编码
     * @param permItemId:基础权限项
     * @param ids:
     * @return java.util.Set<java.lang.Long>
     * @description:查询有权限的对象ID
     */
    @SdkDeprecated
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId, Object ids) {
        // 过滤条件组
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);

        // 从请求上下文中取出当前用户ID并判断是否超级用户
        long currUserId = RequestContext.get().getCurrUserId();
        // The super-user check uses the request's current user, while the data rule below is
        // fetched for the userId argument.
        boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (superUser) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user is supper user.");
            // "1 = 1" matches every row, so a super user gets every id of the entity, limited only
            // by the optional id filter.
            QFilter qFilter = new QFilter("1", "=", 1);
            qFilters.add(qFilter);
        } else {
            // 非超级用户走正常的流程
            // 数据规则对象QFilter
            QFilter qFilter = (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                    "getDataRule", new Object[]{userId, appId, entityNumber,
                            permItemId, new HashMap<String, Object>()});
            if (qFilter == null) {
                // 未配置数据规则时，默认所有人都有权限查看
                qFilter = new QFilter("1", "=", 1);
            }
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }

        // With a null ids argument there is no id restriction, and every row that the rule filter
        // allows is returned; ids is typed Object, so any value the "in" filter accepts can be
        // passed.
        if (ids != null) {
            qFilters.add(new QFilter("id", "in", ids));
        }

        // All filters go into one query, so a row must satisfy both the data rule and the id
        // filter for its id to be returned.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        return objs.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * @Description :获取核算人员数据权限内的核算人员Ids
     * @param userId     当前用户Id
     * @param appId      应用Id
     * @param permItemId 当前权限项
     * @return 返回核算人员权限内Ids
     */
    public static Set<Long> getCalPersonFitDataRuleIdsByCalTask(long userId, String appId, String permItemId, Object[] calPersonIds, Long calTaskId) {
        // 过滤条件组
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        // Follows the same permission flow as getFitDataRuleIds, but fixed to the hsas_calperson
        // entity.
        String entityNumber = "hsas_calperson";
        // 从请求上下文中取出当前用户ID并判断是否超级用户
        long currUserId = RequestContext.get().getCurrUserId();
        boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (superUser) {
            QFilter qFilter = new QFilter("1", "=", 1);
            qFilters.add(qFilter);
        } else {
            // 非超级用户走正常的流程
            // 数据规则对象QFilter
            QFilter qFilter = (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                    "getDataRule", new Object[]{userId, appId, entityNumber,
                            permItemId, new HashMap<String, Object>()});
            if (qFilter == null) {
                // 未配置数据规则时，默认所有人都有权限查看
                qFilter = new QFilter("1", "=", 1);
            }
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }
        // A null or empty id array falls back to every person of the task; otherwise only the
        // given ids are used and calTaskId is ignored, so ids [5,6] with task 9 return whichever
        // of 5 and 6 the rule allows.
        if (calPersonIds == null || calPersonIds.length == 0) {
            qFilters.add(new QFilter("caltask.id", "in", calTaskId));
        } else {
            qFilters.add(new QFilter("id", "in", calPersonIds));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        return objs.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * Returns the selected primary keys in selection order; each key must be a Long or the cast
     * throws ClassCastException, and an empty selection gives an empty list.
     */
    public static List<Long> getSelectedPkid(BillList billList) {
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectedRowIdList = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            selectedRowIdList.add((Long) row.getPrimaryKeyValue());
        }
        return selectedRowIdList;
    }

    /**
     * 显示耗时
     *
     * @param startDate 开始核算时间
     * @param timeLabel 显示耗时控件
     * @param endDate   结束时间
     * @param isFinish  是否完成
     */
    public static void setCostTime(Date startDate, Label timeLabel, Date endDate, Boolean isFinish) {
        // A null endDate means "up to now", so a run that is still going shows its running time;
        // startDate must not be null.
        Date end = new Date();
        if (endDate != null) {
            end = endDate;
        }
        long between = end.getTime() - startDate.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // The millisecond difference is formatted as a UTC time of day to get an HH:mm:ss
        // duration; for example 3,725,000 ms gives 01:02:05.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        // isFinish is unboxed here, so null throws NullPointerException; true picks the
        // finished-time text and false the elapsed-so-far text.
        if (isFinish) {
            timeLabel.setText(String.format(Locale.ROOT, ResManager.loadKDString("耗时%s", "CalPersonListHelper_6", SWC_HSAS_BUSINESS, new Object[0]), hms));
        } else {
            timeLabel.setText(String.format(Locale.ROOT, ResManager.loadKDString("已耗时%s", "CalPersonListHelper_5", SWC_HSAS_BUSINESS, new Object[0]), hms));
        }


    }

    /**
     * 更新核算任务中的核算人数
     *
     * @param calTaskId
     */
    public static void updatePersonCount(Long calTaskId) {
        // Counts the hsas_calperson rows linked to the task and stores the count in calpersoncount
        // on the task row.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        int count = calpersonHelper.count(new QFilter[]{taskFilter});
        // Loads only id and calpersoncount; queryOne is not null-checked, so the task must exist.
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }

    /**
     * 显示进度条
     *
     * @param refreshType
     * @param view
     */
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        // Builds the progress form used when fetching refresh content for the current task, and
        // starts the refresh unless a recent run for the task is still in the cache.
        CalPersonListHelper calPersonListHelper = new CalPersonListHelper();
        //进度条关闭回调
        CloseCallBack closeCallBack = new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonListViewPlugin",
                "getRefreshListBack");
        // The task id comes from the page's "payrolltaskdataid" custom param; the name comes from
        // the page cache and is queried from hsas_calpayrolltask only when the cache has none.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        if (SWCStringUtils.isEmpty(calTaskName)) {
            SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject calTask = calTaskHelper.queryOne("name", calTaskId);
            calTaskName = calTask.getString("name");
        }
        String title = String.format(Locale.ROOT, ResManager.loadKDString("获取更新内容_%s", "CalPersonOperateList_6", "swc-hsas-formplugin", new Object[0]), calTaskName);
        Map<String, Object> jobFormInfo = new HashMap<>(16);
        jobFormInfo.put("calTaskId", calTaskId);
        jobFormInfo.put("calTaskName", calTaskName);
        jobFormInfo.put("refreshType", refreshType);
        jobFormInfo.put("parentId", view.getPageId());
        jobFormInfo.put("taskName", title);
        FormShowParameter formShowParameter = calPersonListHelper.getProgressView(jobFormInfo, "hsas_calgetrefreshprog", closeCallBack);
        // refreshType, calTaskId and calTaskName are set as separate custom params as well as
        // inside the JSON job info.
        formShowParameter.setCustomParam("refreshType", refreshType);
        formShowParameter.setCustomParam("calTaskId", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        // The keys of the rows selected in "billlistap" go to the refresh service; with no
        // selection an empty list is sent.
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // The cached progress entry for this task is read to decide whether a refresh is already
        // running.
        CalPersonRefreshProgressInfo progressInfo = appCache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId),
                CalPersonRefreshProgressInfo.class);
        //已经在执行且未超过半小时，提示有任务正在执行
        if (progressInfo != null && progressInfo.getProgress() < 100 &&
                (new Date()).before(SWCDateTimeUtils.addMinute(progressInfo.getStartDate(), 30L))) {
            // Flags an existing run when the entry is below 100 percent and started less than 30
            // minutes ago; for example, a run started at 10:00 that is at 40 percent blocks a new
            // run at 10:20, but at 10:31 it is treated as stale and a new run starts.
            formShowParameter.setCustomParam("isHasTask", Boolean.TRUE);
        } else {
            //创建一个缓存记录进度
            createProgressInfo(calTaskId);
            // The progress entry is written before the service call, so another request that reads
            // the cache during the run finds it; the service gets the task id, the selected ids
            // and the refresh type.
            SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList",
                    new Object[]{calTaskId, selectIds, refreshType});
        }
        // The progress form opens in both branches; only its isHasTask flag and whether a job was
        // started differ.
        view.showForm(formShowParameter);
    }

    /**
     * 显示获取添加人员页面
     *
     * @param view
     */
    public static void showGetAddProgress(IFormView view) {
        // Opens hsas_getaddperprogress modally with the task id and name; no job is started and no
        // cache check is made here, and the name may be null because there is no fallback query.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("payrolltaskdataid", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        formShowParameter.setFormId("hsas_getaddperprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        view.showForm(formShowParameter);
    }

    /**
     * 显示获取添加人员页面
     *
     * @param view
     */
    public static void showGetAddProgress(IFormView view, boolean isHastask) {
        // Same as the single-argument overload, but also passes isHasTask so the progress form
        // knows whether a task is already running.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("payrolltaskdataid", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        formShowParameter.setFormId("hsas_getaddperprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        formShowParameter.setCustomParam("isHasTask", isHastask);
        view.showForm(formShowParameter);
    }

    /**
     * 创建一个进度缓存
     */
    private static void createProgressInfo(Long calTaskId) {
        // Overwrites any entry under the task's key; its start date is where
        // showGetRefreshProgress measures the 30-minute window from.
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = new CalPersonRefreshProgressInfo();
        calPersonRefreshProgressInfo.setStatus(1);
        calPersonRefreshProgressInfo.setStartDate(new Date());
        calPersonRefreshProgressInfo.setShowInProgress(true);
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);
    }

    /**
     * 根据核算人员id获取名称
     *
     * @param calPersonId
     * @return
     */
    public String getCalPersonNameByCalPersonId(long calPersonId) {
        // Returns the person's name, or an empty string instead of null when no hsas_calperson row
        // has that id.
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String field = "name";
        QFilter filter = new QFilter("id", "=", calPersonId);
        DynamicObject calPersonObj = calpersonHelper.queryOriginalOne(field, new QFilter[]{filter}, null);
        if (calPersonObj != null) {
            return calPersonObj.getString("name");
        }
        return "";
    }

    /**
     * 校验规则版本是否一致
     *
     * @param taskId
     * @param view
     * @param isAdd
     * @return
     */
    @SdkDeprecated
    public static boolean validateRuleVersion(Long taskId, IFormView view, boolean isAdd) {
        // Returns true for every input; the arguments are not read.
        return true;
    }

    /**
     * 显示错误信息
     *
     * @Param total
     * @param errMsgList
     * @param view
     */
    public static void showDelResult(int total, List<String> errMsgList, IFormView view) {
        // With no view there is nothing to refresh or notify, so the method returns at once.
        if (view == null) {
            return;
        }
        // The failure count is the size of errMsgList, so the list must be non-null and hold one
        // message per failed person.
        int fail = errMsgList.size();
        // The list refreshes before any message, so deleted rows disappear whether or not some
        // deletions failed.
        view.invokeOperation("refresh");
        if (fail == 0) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "CalPersonListHelper_7", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }

        // 单条时只有一种结果(失败)，没必要用弹窗显示结果信息
        if (total == 1) {
            view.showErrorNotification(errMsgList.get(0));
        } else {
            // Placeholders {0},{1},{2} get total, successes and failures; for example total 5 with
            // 2 messages gives 5, 3 and 2, and the full error list is shown in the
            // operation-result form.
            String title = ResManager.loadKDString("共{0}人，删除成功{1}人，失败{2}人。",
                    "CalPersonListHelper_8", SWC_HSAS_BUSINESS, new Object[]{total, (total - fail), fail});
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(CalPersonOperationEnum.OP_DELCALPERSON.getOperationName(), title, errMsgList);
            view.showForm(resultParameter);
        }
    }

    /**
     * 同步扩展属性到核算名单字段配置
     *
     * @param param
     * @return
     */
    public static Map<String, Object> syncRelExtProp(Map<String, Object> param) {
        // The result always has "success"; it holds "data" on success and "message" after an
        // exception.
        Map<String, Object> result = new HashMap<>();
        try {
            if (result.containsKey("success")) {
                return result;
            }
            Map<String, Object> datas = CalPersonListHelper.syncRelExtPropCore(param);
            result.put("success", Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            logger.error("CalPersonListHelper...syncRelExtProp.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    /**
     * 同步扩展属性到核算名单字段配置的核心处理
     *
     * @param param
     * @return
     */
    private static Map<String, Object> syncRelExtPropCore(Map<String, Object> param) {
        // Wraps the filled presetDataMap under the key "presetDataMap" in the returned data.
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();
        // 动态属性与核算人员配置
        dealCalListCfgExtField(param, presetDataMap);
        result.put("presetDataMap", presetDataMap);
        return result;
    }

    /**
     * 处理扩展字段核算人员配置
     *
     * @param param
     * @param presetDataMap
     */
    public static void dealCalListCfgExtField(Map<String, Object> param, Map<String, Object> presetDataMap) {
        // param must hold "bizEntityNumber" and "data", a list of field maps with "number", "type"
        // and "delete"; field config rows are kept, deleted or created for that entity.
        logger.info("param:{}", param);
        // String.valueOf turns a missing key into "null", which matches no config rows, so the
        // method returns before any metadata lookup.
        String bizEntityNumber = String.valueOf(param.get("bizEntityNumber"));
        List<Long> setIds = new ArrayList<>(10);
        List<Long> delIds = new ArrayList<>(10);
        List<DynamicObject> saveCfgs = new ArrayList<>(10);
        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter filter = new QFilter("perruleobj.number", "=", bizEntityNumber);
        DynamicObject[] cfgs = cfgHelper.query(SWCHisBaseDataHelper.getSelectProperties(cfgHelper.getEntityName()), filter.toArray());
        // When the entity has no config rows yet, nothing is created, and presetDataMap stays
        // unchanged.
        if (cfgs == null || cfgs.length < 1) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizEntityNumber);
        // Maps each row's number to its row; if numbers repeat, the first row wins.
        Map<String, DynamicObject> paramMap = Arrays.stream(cfgs).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (existing, replacement) -> existing));
        String preKey = null;
        DynamicObject cfgtpl = null;
        // Finds the first row whose field path contains a dot, apart from "org.name"; its prefix
        // becomes preKey and that row becomes the template for new rows, so "person.gender" gives
        // preKey "person".
        for (DynamicObject cfg : cfgs) {
            cfgtpl = cfg;
            String calpersonField = cfgtpl.getString("field");
            if (calpersonField.contains(".") && !"org.name".equals(calpersonField)) {
                preKey = calpersonField.split("\\.")[0];
                break;
            }
        }

        // Without a dotted path there is no prefix to build new field paths from, so nothing is
        // saved.
        if (SWCStringUtils.isEmpty(preKey)) {
            return;
        }
        // New rows are numbered after the existing ones: with 4 rows the first new index is 5.
        int index = cfgs.length + 1;
        List<String> personInfoEntitys = Arrays.asList("hsas_personhr", "hsas_employee", "hsas_pernontsprop");
        // For the three person-info entities, the count covers rows of all three, so numbering
        // continues across them; for example 10 rows in total give a start of 11.
        if (personInfoEntitys.contains(bizEntityNumber)) {
            index = cfgHelper.count(new QFilter[]{new QFilter("perruleobj.number", "in", personInfoEntitys)}) + 1;
        }
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // "data" must be present; a null list throws NullPointerException in the loop.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) param.get("data");
        for (Map<String, Object> field : fields) {
            String fieldkey = String.valueOf(field.get("number"));
            String type = String.valueOf(field.get("type"));
            Boolean isDelete = (Boolean) field.get("delete");
            IDataEntityProperty property = allFields.get(fieldkey);
            // Fields missing from the entity metadata are skipped, as are the listed control
            // types, which are judged by the "type" string sent in param and not by the metadata.
            if (property == null) {
                continue;
            } else if ("BasedataPropField".equals(type) ||
                    "MulBasedataField".equals(type) ||
                    "AttachmentPanelAp".equals(type) ||
                    "DateTimeField".equals(type)) {
                continue;
            }
            // An existing row is kept when not marked deleted and queued for deletion when it is;
            // "delete" must be non-null for existing rows, because it is unboxed here.
            DynamicObject cfgDb = paramMap.get(fieldkey);
            if (cfgDb != null && !isDelete) {
                setIds.add(cfgDb.getLong("id"));
                continue;
            } else if (cfgDb != null) {
                delIds.add(cfgDb.getLong("id"));
                continue;
            }
            // A new row takes its name from the property's display name, starts unused by rules
            // and view schemes, and copies perruleobj from the template row.
            DynamicObject cfg = cfgHelper.generateEmptyDynamicObject();
            cfg.set("name", property.getDisplayName());
            cfg.set("isusedbyrule", Boolean.FALSE);
            cfg.set("isusedbyviewsch", Boolean.FALSE);
            cfg.set("perruleobj", cfgtpl.get("perruleobj"));
            cfg.set("number", fieldkey);
            cfg.set("index", index);
            cfg.set("field", preKey + '.' + fieldkey);
            // Basedata fields point at their name, so preKey "person" and key "dept" give the path
            // "person.dept.name"; any property class not listed below is skipped.
            if (property instanceof BasedataProp) {
                cfg.set("type", RuleParamTypeEnum.DYNAMICOBJECT.getValue());
                cfg.set("field", preKey + '.' + fieldkey + '.' + "name");
            } else if (property instanceof TextProp) {
                cfg.set("type", RuleParamTypeEnum.STRING.getValue());
            } else if (property instanceof DateTimeProp) {
                cfg.set("type", RuleParamTypeEnum.DATE.getValue());
            } else if (property instanceof ComboProp) {
                cfg.set("type", RuleParamTypeEnum.ENUM.getValue());
            } else if (property instanceof BooleanProp) {
                cfg.set("type", RuleParamTypeEnum.BOOLEAN.getValue());
            } else if (property instanceof DecimalProp) {
                cfg.set("type", RuleParamTypeEnum.NUMBER.getValue());
            } else {
                continue;
            }
            saveCfgs.add(cfg);
            // index grows only when a row is added, so the new rows get consecutive numbers.
            index++;
        }
        // New rows are saved before the deletions run, and their ids are collected only after the
        // save.
        cfgHelper.save(saveCfgs.toArray(new DynamicObject[0]));
        cfgHelper.delete(delIds.toArray());
        saveCfgs.forEach(savedCfg -> setIds.add(savedCfg.getLong("id")));
        // Stores, under the config entity name, the ids of kept and newly created rows; deleted
        // rows are left out.
        presetDataMap.put(cfgHelper.getEntityName(), setIds);
    }
}

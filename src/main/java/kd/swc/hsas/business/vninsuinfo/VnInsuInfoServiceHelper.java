/*
 * Synchronizes social insurance records of the "hrpi_vninsuinfo" entity from a request map holding
 * "operateKey", "datasource", "batchKey", "dealWay" and a "data" list of items. synVnInsuInfo
 * sends dealWay "0" to the delete path. Otherwise checkInfo validates each item, getDataList
 * splits the passing items into updates or additions by matching employee, insurance unit and
 * overlapping dates, and the two are written through updateVnInsuInfo and getSaveVnInsuInfoResult.
 * Every write ends in processOperationResult, which appends per-record entries to the shared
 * result map's "data" list and sets its "success" and "message" keys when a save or delete fails.
 */
package kd.swc.hsas.business.vninsuinfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.common.enums.InsuredStatusEnum;
import kd.swc.hsas.common.utils.HsasDateUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Holds only static methods and a logger. Each call builds its own result map, which is passed
 * down and mutated by the helpers rather than returned from them.
 */
public class VnInsuInfoServiceHelper {
    private static final Log log = LogFactory.getLog(VnInsuInfoServiceHelper.class);
    /**
     * Field list for the overlap lookup in getDataList; only employee, vninsurunit and the two
     * dates are read from what it loads.
     */
    public static final String SELECT_FIELDS = "id,employee,startdate,enddate,sinumber,vninsurunit,nationality,insuredstatus,insurancetypes";
    public static final String UPDATE = "update";
    public static final String ADD = "add";
    /**
     * These codes, together with the literal "3", are keys into getOperateKeyMap. They are used to
     * pick localized operation names for log lines and per-record messages, not to route the
     * request.
     */
    public static final String OPERATEKEY_UPDATE = "2";
    public static final String OPERATEKEY_ADD = "1";
    public static final String OPERATE_KEY_DELETE = "0";

    /**
     * 越南社保信息同步
     */
    public static Map<String, Object> synVnInsuInfo(Map<String, Object> params) {
        // 操作字典转换
        Map<String, String> operateKeyMap = getOperateKeyMap();
        // The start line is logged only when operateKey, datasource and batchKey are all present.
        // An unknown operateKey logs a null operation name.
        setLog(params, operateKeyMap);

        String dealWay = MapUtils.getString(params, "dealWay");
        // The delete path builds its own key map and runs its own validation, so none of the add
        // or update checks below apply to it.
        if ("0".equals(dealWay)) {
            return deleteVnInsuInfo(params); // 执行删除操作
        }

        // 数据校验
        Set<String> uniqueCodeSet = new HashSet<>(8);
        // checkInfo puts the uniqueCode of each item that passed into uniqueCodeSet and reports
        // each item in result "data". Only a missing request, missing header keys or an empty data
        // list make the top-level "success" FALSE.
        Map<String, Object> result = checkInfo(params, uniqueCodeSet);
        if (Boolean.TRUE.equals(result.get("success"))) {
            // An empty set here means every item failed its checks. The result is returned with
            // top-level success TRUE and only failure entries in "data".
            if (uniqueCodeSet.isEmpty()) {
                return result; // 如果没有有效的 uniqueCode，直接返回校验结果
            }
            // Items that passed the checks are reported by the update or save below.
            ((List<Map<String, Object>>) result.get("data")).removeIf(data -> Boolean.TRUE.equals(data.get("success")));
            try {
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("data");
                // Only items whose uniqueCode passed validation are classified. The returned map
                // holds a key only when its list is non-empty.
                Map<String, List<Map<String, Object>>> dataListMap = getDataList(dataList, uniqueCodeSet);
                if (dataListMap.containsKey(UPDATE)) {
                    // Updates run before additions, and both append their per-record entries to
                    // the same "data" list.
                    updateVnInsuInfo(dataListMap.get(UPDATE), result, operateKeyMap.get(OPERATEKEY_UPDATE));
                }
                if (dataListMap.containsKey(ADD)) {
                    getSaveVnInsuInfoResult(dataListMap.get(ADD), result, operateKeyMap.get(OPERATEKEY_ADD));
                }
                // The end line is logged only when both writes finished without throwing; unlike
                // setLog, it does not check for missing header keys.
                getEndLog(params, operateKeyMap);
            } catch (Exception e) {
                // 异常处理
                log.error("System exception, please try again later...", e);
                // Any exception, including the RuntimeException that executeBatchSave throws for a
                // failed batch, replaces "data" with an empty list. Per-item validation failures
                // and entries from batches already written are dropped. Nothing in this method
                // undoes records saved before the exception.
                result.put("data", new ArrayList<>());
                result.put("success", Boolean.FALSE);
                String kdStringMgs = ResManager.loadKDString("System exception, please try again later...：{0}",
                        "VnInsuInfoServiceImpl_02",
                        "swc-hsas-business", e.getMessage()
                );
                result.put("message", kdStringMgs);
            }
            return result;
        }
        // A top-level validation failure is returned as checkInfo built it.
        return result;
    }

    /**
     * 根据操作类型获取新增或者更新的数据清单
     *
     * @param dataList      解析数据后的数据
     * @param uniqueCodeSet 过滤出有效的数据唯一标识
     * @return 返回新增或更新的数据清单Map
     */
    private static Map<String, List<Map<String, Object>>> getDataList(List<Map<String, Object>> dataList, Set<String> uniqueCodeSet) {
        // 过滤出当前需要处理的数据
        dataList = dataList.stream()
                .filter(item -> uniqueCodeSet.contains(MapUtils.getString(item, "uniqueCode")))
                .collect(Collectors.toList());
        // The filter uses two independent IN lists, so it can return records that pair an employee
        // of one item with a unit of another. The per-item loop below keeps only exact employee
        // and unit matches.
        DynamicObject[] hrpiVninsuInfo = BusinessDataServiceHelper.load("hrpi_vninsuinfo", SELECT_FIELDS, getQFilter(dataList).toArray());
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(8);
        List<Map<String, Object>> addDataList = new ArrayList<>(8);
        List<Map<String, Object>> updateDataList = new ArrayList<>(8);

        for (Map<String, Object> item : dataList) {
            // 如果查出的数据是空时，也需要增加
            if (hrpiVninsuInfo.length == 0) {
                addDataList.add(item);
                continue;
            }
            Date paramsStartDate = getParseDate(item.get("startdate"));
            Date paramsEndDate = getParseDate(item.get("enddate"));

            boolean overlap = false;
            for (DynamicObject bill : hrpiVninsuInfo) {
                // checkInfo already required employee and vninsurunit for every item that reaches
                // here. Both sides are compared as id strings.
                if (!MapUtils.getString(item, "employee").equals(bill.getString("employee.id"))
                        || !MapUtils.getString(item, "vninsurunit").equals(bill.getString("vninsurunit.id"))) {
                    continue;
                }
                Date billStartDate = bill.getDate("startdate");
                Date billEndDate = bill.getDate("enddate");
                // One overlapping record is enough to classify the item, so the loop stops at the
                // first one.
                if (HsasDateUtil.isDateRangeOverlap(paramsStartDate, paramsEndDate, billStartDate, billEndDate)) {
                    overlap = true;
                    break;
                }
            }
            // Example: an existing record for employee 10 and unit 20 overlaps the item's dates.
            // An item for employee 10 and unit 20 with those dates goes to UPDATE. The same dates
            // with unit 21 go to ADD.
            if (overlap) {
                updateDataList.add(item);
            } else {
                addDataList.add(item);
            }
        }

        // Lists are put only when non-empty, so the caller's containsKey checks also guarantee a
        // non-empty list.
        if (addDataList.size() > 0) {
            resultMap.put(ADD, addDataList);
        }

        if (updateDataList.size() > 0) {
            resultMap.put(UPDATE, updateDataList);
        }
        return resultMap;
    }

    /**
     * 生成查询的过滤条件
     */
    private static QFilter getQFilter(List<Map<String, Object>> dataList) {
        // Items missing a value contribute null to the sets, and duplicates collapse into one id.
        Set<Long> employeeSet = dataList.stream()
                .map(item -> MapUtils.getLong(item, "employee"))
                .collect(Collectors.toSet());
        Set<Long> vnInsurUnitSet = dataList.stream()
                .map(item -> MapUtils.getLong(item, "vninsurunit"))
                .collect(Collectors.toSet());
        // The two conditions are ANDed, giving every combination of listed employees and units.
        // Example: items (10,20) and (11,21) also match records for (10,21) and (11,20).
        return new QFilter("employee.id", "in", employeeSet).and("vninsurunit.id", "in", vnInsurUnitSet);
    }

    /**
     * 代码格式化输出开始日志
     *
     * @param params        查询的数据
     * @param operateKeyMap 操作类型字典对照
     */
    private static void setLog(Map<String, Object> params, Map<String, String> operateKeyMap) {
        String operateKey = MapUtils.getString(params, "operateKey");
        String dataSource = MapUtils.getString(params, "datasource");
        String batchKey = MapUtils.getString(params, "batchKey");
        // Logging is skipped when any of the three header values is missing or empty.
        if (!(StringUtils.isEmpty(operateKey) || StringUtils.isEmpty(dataSource) || StringUtils.isEmpty(batchKey))) {
            String successLog = ResManager.loadKDString("越南社保信息{0}开始执行，数据来源为{1}, 数据批次号为{2}", "VnInsuInfoServiceHelper_10",
                    "swc-hsas-business", operateKeyMap.get(operateKey), dataSource, batchKey);
            log.info(successLog);
        }

    }

    /**
     * 代码格式化输出结束日志
     *
     * @param params        查询的数据
     * @param operateKeyMap 操作类型字典对照
     */
    private static void getEndLog(Map<String, Object> params, Map<String, String> operateKeyMap) {
        String operateKey = MapUtils.getString(params, "operateKey");
        String dataSource = MapUtils.getString(params, "datasource");
        String batchKey = MapUtils.getString(params, "batchKey");
        // Written unconditionally, so missing header values appear as null in the line.
        String successLog = ResManager.loadKDString("越南社保信息{0}结束执行，数据来源为{1}, 数据批次号为{2}", "VnInsuInfoServiceHelper_10_1",
                "swc-hsas-business", operateKeyMap.get(operateKey), dataSource, batchKey);
        log.info(successLog);
    }

    /**
     * 越南社保更新逻辑
     *
     * @param dataList  数据清单
     * @param result    执行的结果
     * @param operateKey 当前操作码
     */
    private static void updateVnInsuInfo(List<Map<String, Object>> dataList, Map<String, Object> result, String operateKey) {
        // 获取匹配记录的id
        DynamicObjectCollection cols = QueryServiceHelper.query("hrpi_vninsuinfo","id", getQFilter(dataList).toArray());
        // The ids come from the same cross-product filter as getDataList. They are then loaded by
        // primary key against the full entity type, so the objects saved back carry every field
        // and not just SELECT_FIELDS.
        List<Long> ids = cols.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // 查询所有匹配的记录
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_vninsuinfo");
        DynamicObject[] hrpiVninsuInfo = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), dataEntityType);
        // 先查出当前人员下的人员id
        Map<String,String> employeePersonMap = new HashMap<>(16);
        for (DynamicObject obj : hrpiVninsuInfo){
            // Maps each employee id to its person id through the employee reference;
            // getEmployeeSetNationAlity turns this into employee to nationality.
            employeePersonMap.put(obj.getString("employee.id"),obj.getString("employee.person.id"));
        }
        List<DynamicObject> updateList = new ArrayList<>();
        Map<String, Long> nationNasalityMap = getEmployeeSetNationAlity(employeePersonMap);

        // 简化匹配逻辑，构建一个Map来加速查找
        Map<String, List<DynamicObject>> existingRecordMap = new HashMap<>(8);
        // 存储数据对象
        for (DynamicObject bill : hrpiVninsuInfo) {
            // Groups existing records by the same "employee_unit" pair key that is built from each
            // item below.
            String key = bill.getString("employee.id") + "_" + bill.getString("vninsurunit.id");
            existingRecordMap.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        for (Map<String, Object> item : dataList) {
            String employeeId = MapUtils.getString(item, "employee");
            String vnInsurUnitId = MapUtils.getString(item, "vninsurunit");
            String key = employeeId + "_" + vnInsurUnitId;
            // No list means the fresh query found no record for this pair, and the item is
            // silently left out of the update.
            List<DynamicObject> bills = existingRecordMap.get(key);

            if (bills != null) {
                // 检查日期是否重叠
                Date paramsStartDate = getParseDate(item.get("startdate"));
                Date paramsEndDate = getParseDate(item.get("enddate"));

                // Only the first overlapping record per item is changed. If two items overlap the
                // same record, the record is added to updateList once per item and holds the later
                // item's values.
                for (DynamicObject bill : bills) {
                    Date billStartDate = bill.getDate("startdate");
                    Date billEndDate = bill.getDate("enddate");
                    // 检查日期范围是否重叠
                    if (HsasDateUtil.isDateRangeOverlap(paramsStartDate,paramsEndDate,billStartDate,billEndDate)) {
                        // 更新数据
                        bill.set("startdate", paramsStartDate);
                        bill.set("enddate", paramsEndDate);
                        bill.set("sinumber",MapUtils.getString(item, "sinumber"));
                        // An employee with no current nationality row gets null here, clearing any
                        // earlier nationality on the record.
                        bill.set("nationality_id",nationNasalityMap.get(employeeId));
                        bill.set("insuredstatus", MapUtils.getString(item, "insuredstatus"));
                        updateList.add(bill); // 任意一条记录重叠则更新该记录
                        break;
                    }
                }
            }
        }
        // 统一更新所有匹配的记录
        getOperationResult(updateList,result,null, operateKey);
    }

    /**
     * 通用日期对象转换
     */
    private static Date getParseDate(Object date) {
        // Request strings and Date values both pass through this converter, so the date formats a
        // request may use are whatever ObjectConverter.DateConverter accepts.
        ObjectConverter.DateConverter dateConverter = new ObjectConverter.DateConverter();
        return dateConverter.convert(date);
    }

    /**
     * 删除操作
     *
     * @param params 请求参数清单
     */
    public static Map<String, Object> deleteVnInsuInfo(Map<String, Object> params) {
        // Public entry point, also reached from synVnInsuInfo when dealWay is "0"; it logs its own
        // start line.
        Map<String, String> operateKeyMap = getOperateKeyMap();
        setLog(params, operateKeyMap);
        Set<String> uniqueCodeSet = new HashSet<>(16);
        Map<String, Object> result = deleteCheckInfo(params, uniqueCodeSet);
        // deleteCheckInfo sets success FALSE when the request or its data list is missing, or when
        // no item passed. The per-item entries are returned as built.
        if (!(Boolean) result.get("success")) {
            return result; // 校验失败时返回结果
        }
        try {
            // Any exception becomes an error result that carries only success and message, with no
            // per-item "data".
            return getDeleteVnInsuInfoResult(params, uniqueCodeSet, result);
        } catch (Exception e) {
            String kdStringMgs = ResManager.loadKDString("删除过程中发生异常：{0}", "VnInsuInfoServiceImpl_03", "swc-hsas-business", e.getMessage());
            return buildErrorResult(kdStringMgs);
        }
    }

    /**
     * 保存数据
     *
     * @param dataList  请求参数清单
     * @param result    请求返回信息
     * @param operateKey 当前操作码
     */
    public static void getSaveVnInsuInfoResult(List<Map<String, Object>> dataList, Map<String, Object> result, String operateKey) {
        List<DynamicObject> saveDynList = new ArrayList<>();
        // Loads the hrpi_employee rows for all items' employees; duplicate ids in the request
        // still yield one row per employee.
        DynamicObject[] employeeList = getDynObjectMap(dataList);
        // 设置map获取当前员工下的人员
        Map<String, String> employeePersonMap = new HashMap<>(16);
        for (DynamicObject obj : employeeList) {
            employeePersonMap.put(obj.getString("id"), obj.getString("person.id"));
        }
        // Nationality and primary position relation are looked up once for the whole list, keyed
        // by employee id string, before any object is built.
        Map<String, Long> natioNalityMap = getEmployeeSetNationAlity(employeePersonMap);
        List<Long> empPosorgrelList = Arrays.stream(employeeList)
                .map(employeeObj -> employeeObj.getLong("id"))
                .collect(Collectors.toList());
        Map<String, Long> empPosorgrel = getEmpPosorgrel(empPosorgrelList);
        // 定义每批次处理的记录数
        int batchSize = 500;
        // Maps each pre-generated primary key to the request's uniqueCode so
        // processOperationResult can label success entries. It accumulates across batches and is
        // never cleared.
        Map<Long, String> uniqueCodeIdMap = new HashMap<>(dataList.size());
        for (Map<String, Object> savData : dataList) {
            // 设置业务处理逻辑
            try {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("hrpi_vninsuinfo");
                // The id is generated before saving, so the key-to-code pair is known before the
                // save reports its success ids.
                long pkId = DB.genLongId("t_hrpi_vninsuinfo");
                object.set("id", pkId);
                uniqueCodeIdMap.put(pkId, MapUtils.getString(savData, "uniqueCode"));
                // If the employee has no person entry, Long.valueOf receives null and throws. The
                // catch below then skips the item, sets top-level failure, and no "data" entry is
                // made for it.
                setDynamicObjectFields(object, savData, natioNalityMap, empPosorgrel, employeePersonMap);
                saveDynList.add(object);
            } catch (Exception e) {
                // 记录日志
                log.error("处理社保信息数据异常，唯一码：{}", savData.get("uniqueCode"), e);
                // 标记失败
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("数据处理失败：{0}", "VnInsuInfoServiceHelper_1",
                        "swc-hsas-business", e.getMessage()));
            }
            // Saves every 500 built objects. Example: 1200 items save in batches of 500 and 500
            // inside the loop, and the last 200 save after it.
            if (saveDynList.size() >= batchSize) {
                // 执行批量保存逻辑
                executeBatchSave(saveDynList, result, uniqueCodeIdMap, operateKey);
                // Cleared only after executeBatchSave returns; a failed batch throws past this
                // point, out of the loop and out of this method.
                saveDynList.clear();
            }
        }
        // 保存逻辑
        if (!saveDynList.isEmpty()) {
            executeBatchSave(saveDynList, result, uniqueCodeIdMap,operateKey);
        }
        // 清空返回消息
        if (!Boolean.FALSE.equals(result.get("success"))) {
            result.put("message", "");
        }
    }

    /**
     * Collects every item's employee id, with duplicates and nulls kept, and loads the matching
     * employees with their person reference.
     */
    private static DynamicObject[] getDynObjectMap(List<Map<String, Object>> resultDataList) {
        List<Long> employeeIdList = new ArrayList<>(16);
        for (Map<String, Object> resultData : resultDataList) {
            Long employeeId = MapUtils.getLong(resultData, "employee");
            employeeIdList.add(employeeId);
        }
        return  getEmployee(employeeIdList);
    }

    /**
     * 删除数据业务处理
     *
     * @param params        过滤后的数据
     * @param uniqueCodeSet 唯一值
     * @param result        删除结果
     * @throws ParseException 解析异常
     */
    public static Map<String, Object> getDeleteVnInsuInfoResult(Map<String, Object> params, Set<String> uniqueCodeSet, Map<String, Object> result) throws ParseException {
        // Only items whose uniqueCode passed deleteCheckInfo are kept; resultDataList collects the
        // entries that processOperationResult adds.
        List<Map<String, Object>> deleteDataList = (List<Map<String, Object>>) params.get("data");
        List<Map<String, Object>> resultDataList = new ArrayList<>(8);
        // 过滤出当前需要处理的数据
        deleteDataList = deleteDataList.stream()
                .filter(item -> uniqueCodeSet.contains(MapUtils.getString(item, "uniqueCode")))
                .collect(Collectors.toList());
        // 数据封装用于删除过滤条件
        Set<Long> employeeSet = new HashSet<>(16);
        Set<Object> vninsurunitSet = new HashSet<>(16);
        // 封装数据
        Map<String, Object> buildErrorResult = getEmployeeOrVnInsurUnitMap(deleteDataList, employeeSet, vninsurunitSet);
        if (buildErrorResult != null) {
            // 如果封装的过程中出现问题说明输入数据存在问题
            return buildErrorResult;
        }
        // The filters are ANDed. When one set is empty, only the other limits the query.
        List<QFilter> filterList = getqFilters(employeeSet, vninsurunitSet);

        // 查询需要删除的记录
        DynamicObjectCollection deleteVnInsuInfoList = QueryServiceHelper.query("hrpi_vninsuinfo",
                "id,employee.id,vninsurunit.id,startdate,enddate",
                filterList.toArray(new QFilter[0])
        );
        if (deleteVnInsuInfoList == null || deleteVnInsuInfoList.isEmpty()) {
            log.info(ResManager.loadKDString("未找到需要删除的社保信息记录", "VnInsuInfoServiceHelper_5", "swc-hsas-business"));
            // Every requested item is reported as successful with a not-found message, and no
            // delete runs.
            return buildEmptySuccessResult(deleteDataList);
        }
        // 过滤出需要删除的ID
        Set<Long> deleteVnInsuInfoIds = getDeleteVnInsuInfoIds(deleteDataList, deleteVnInsuInfoList);
        if (deleteVnInsuInfoIds.isEmpty()) {
            log.info(ResManager.loadKDString("未找到有效的删除ID", "VnInsuInfoServiceHelper_6", "swc-hsas-business"));
            return buildEmptySuccessResult(deleteDataList);
        }

        // 执行删除操作
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hrpi_vninsuinfo");
        DynamicObject[] deleteData = BusinessDataServiceHelper.load(deleteVnInsuInfoIds.toArray(), entityType);
        // Runs the platform "delete" operation with the permission-skipping options from
        // getOperateOption.
        OperationResult deleteOperationResult = OperationServiceHelper.executeOperate(
                "delete", "hrpi_vninsuinfo", deleteData, getOperateOption());
        // 处理操作结果
        processOperationResult(deleteData, result, null, getOperateKeyMap().get(OPERATE_KEY_DELETE), resultDataList, deleteOperationResult);
        return result;
    }

    /**
     * 根据要删除的数据和查询到的数据列表，获取需要删除的ID
     *
     * @param deleteDataList        需要删除的数据
     * @param deleteVnInsuInfoList  查询到的数据列表
     * @return 返回需要删除的ID集合
     */
    private static Set<Long> getDeleteVnInsuInfoIds(List<Map<String, Object>> deleteDataList, DynamicObjectCollection deleteVnInsuInfoList) {
        // The result is a set, so a record that several requests match is deleted once.
        Set<Long> deleteVnInsuInfoIds = new HashSet<>(16);

        // 构建删除数据的Map，减少循环次数
        Map<String, List<Map<String, Object>>> deleteDataMap = new HashMap<>();
        for (Map<String, Object> map : deleteDataList) {
            String employeeId = MapUtils.getString(map, "employee");
            String vnInsurUnitId = MapUtils.getString(map, "vninsurunit");
            String key = employeeId + "_" + vnInsurUnitId;
            // Requests are grouped by the "employee_unit" pair so each existing record is checked
            // only against requests for its own pair.
            deleteDataMap.computeIfAbsent(key, k -> new ArrayList<>()).add(map);
        }
        for (DynamicObject dynamicObject : deleteVnInsuInfoList) {
            String employeeId = dynamicObject.getString("employee.id");
            String vnInsurUnitId = dynamicObject.getString("vninsurunit.id");
            String key = employeeId + "_" + vnInsurUnitId;
            List<Map<String, Object>> matchedDeleteData = deleteDataMap.get(key);
            if (matchedDeleteData != null) {
                Date billStartDate = dynamicObject.getDate("startdate");
                Date billEndDate = dynamicObject.getDate("enddate");

                for (Map<String, Object> map : matchedDeleteData) {
                    // Unlike the other date reads, values go through getString first, so the
                    // converter receives their string form.
                    Date paramsStartDate = getParseDate(MapUtils.getString(map, "startdate"));
                    Date paramsEndDate = getParseDate(MapUtils.getString(map, "enddate"));

                    // 检查日期范围是否重叠
                    if (HsasDateUtil.isDateRangeOverlap(paramsStartDate, paramsEndDate, billStartDate, billEndDate)) {
                        // The first overlapping request is enough to mark the record, so the inner
                        // loop stops.
                        deleteVnInsuInfoIds.add(dynamicObject.getLong("id"));
                        break; // 找到重叠的日期范围，跳出内层循环
                    }
                }
            }
        }
        return deleteVnInsuInfoIds;
    }

    /**
     * 校验员工信息和参保单位信息
     *
     * @param deleteDataList 参数清单
     * @param employeeSet    员工清单信息
     * @param vninsurunitSet 参保单位清单信息
     */
    private static Map<String, Object> getEmployeeOrVnInsurUnitMap(List<Map<String, Object>> deleteDataList,
                                                                   Set<Long> employeeSet,
                                                                   Set<Object> vninsurunitSet) {
        for (Map<String, Object> deleteData : deleteDataList) {
            // getLongValue returns 0 for a missing or non-numeric value, and 0 is treated as
            // absent and not added to the sets.
            final Long employee = MapUtils.getLongValue(deleteData, "employee");
            final Long vninsurNnit = MapUtils.getLongValue(deleteData, "vninsurunit");
            if (employee != 0L) {
                employeeSet.add(employee);
            }
            if (vninsurNnit != 0L) {
                vninsurunitSet.add(vninsurNnit);
            }
        }
        // Either set alone is enough to build a query, so this fails only when both are empty.
        if (employeeSet.isEmpty() && vninsurunitSet.isEmpty()) {
            return buildErrorResult(ResManager.loadKDString("员工和参保单位ID都为空", "VnInsuInfoServiceHelper_4", "swc-hsas-business"));
        }
        return null;
    }

    /**
     * 封装查询条件
     *
     * @param employeeSet    员工清单信息
     * @param vninsurunitSet 参保单位清单信息
     */
    private static List<QFilter> getqFilters(Set<Long> employeeSet, Set<Object> vninsurunitSet) {
        List<QFilter> filterList = new ArrayList<>();
        // Sets are added only when non-empty, so an empty set does not become an empty IN
        // condition.
        if (!employeeSet.isEmpty()) {
            filterList.add(new QFilter("employee.id", "in", employeeSet.toArray()));
        }
        if (!vninsurunitSet.isEmpty()) {
            filterList.add(new QFilter("vninsurunit.id", "in", vninsurunitSet.toArray()));
        }
        return filterList;
    }

    /**
     * 校验数据
     *
     * @param info          校验数据
     * @param uniqueCodeSet 校验通过的数据唯一标识
     */
    public static Map<String, Object> checkInfo(Map<String, Object> info, Set<String> uniqueCodeSet) {
        // Per-item errors mark only their own entry; the top-level flag changes only in the three
        // early returns below.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("message", "");

        // 校验请求参数是否为空
        if (info == null || info.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("请求参数不能为空", "VnInsuInfoServiceHelper_7", "swc-hsas-business"));
            return result;
        }

        // 校验操作码、数据来源和批次号
        String operateKey = MapUtils.getString(info, "operateKey");
        String dataSource = MapUtils.getString(info, "datasource");
        String batchKey = MapUtils.getString(info, "batchKey");
        if (StringUtils.isEmpty(operateKey) || StringUtils.isEmpty(dataSource) || StringUtils.isEmpty(batchKey)) {
            result.put("success", Boolean.FALSE);
            String kdString = ResManager.loadKDString("操作码或数据来源或数据批次号不能为空", "VnInsuInfoServiceHelper_8",
                    "swc-hsas-business");
            result.put("message", kdString);
            log.info(kdString);
            return result;
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) info.get("data");
        if (dataList == null || dataList.isEmpty()) {
            result.put("success", Boolean.FALSE);
            String kdString = ResManager.loadKDString("社保信息数据不能为空", "VnInsuInfoServiceHelper_11", "swc-hsas-business");
            result.put("message", kdString);
            log.info(kdString);
            return result;
        } else {
            List<Map<String, Object>> resultDataList = new ArrayList<>(dataList.size());
            // 遍历每个数据项并生成响应
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, Object> data = dataList.get(i);
                Map<String, Object> resultData = new HashMap<>(8);
                List<String> errorMessages = new ArrayList<>(); // 用于收集错误信息
                String uniqueCode = MapUtils.getString(data, "uniqueCode");

                // A missing uniqueCode is replaced by the item's zero-based index and written back
                // into the request item, so filtering by uniqueCodeSet later still finds it.
                // Example: a third item without a code becomes "2". Only in this branch does the
                // result entry get a uniqueCode.
                if (StringUtils.isEmpty(uniqueCode)) {
                    uniqueCode = i + "";
                    data.put("uniqueCode", uniqueCode);
                    resultData.put("uniqueCode", uniqueCode);
                }
                // getLong yields null for a missing or unparsable value, so a non-numeric employee
                // id fails this check.
                if (ObjectUtils.isEmpty(MapUtils.getLong(data, "employee"))) {
                    String kdString = ResManager.loadKDString("企业人不能为空", "VnInsuInfoServiceHelper_13", "swc-hsas-business");
                    errorMessages.add(kdString);
                }
                if (ObjectUtils.isEmpty(MapUtils.getString(data, "sinumber"))) {
                    String kdString = ResManager.loadKDString("社会保险号不能为空", "VnInsuInfoServiceHelper_14", "swc-hsas-business");
                    errorMessages.add(kdString);
                }
                if (ObjectUtils.isEmpty(MapUtils.getString(data, "vninsurunit"))) {
                    String kdString = ResManager.loadKDString("参保单位不能为空", "VnInsuInfoServiceHelper_15", "swc-hsas-business");
                    errorMessages.add(kdString);
                }
                if (ObjectUtils.isEmpty(data.get("startdate"))) {
                    String kdString = ResManager.loadKDString("开始时间不能为空", "VnInsuInfoServiceHelper_16", "swc-hsas-business");
                    errorMessages.add(kdString);
                }
                // insuredstatus is optional, but when present it must be one of the three codes
                // accepted by isValidInsuredStatus.
                if (StringUtils.isNotEmpty(MapUtils.getString(data, "insuredstatus")) && !isValidInsuredStatus(MapUtils.getString(data, "insuredstatus"))) {
                    String kdString = ResManager.loadKDString("社保状态值不合法", "VnInsuInfoServiceHelper_18", "swc-hsas-business");
                    errorMessages.add(kdString);
                }
                // All failed checks for an item are reported together, joined with "; ".
                if (errorMessages.size() > 0) {
                    resultData.put("success", Boolean.FALSE);
                    resultData.put("message", String.join("; ", errorMessages));
                } else {
                    // Items that share a code collapse into one set entry, and later filtering
                    // keeps every item carrying that code.
                    uniqueCodeSet.add(uniqueCode); // 如果错误信息为空，则添加到uniqueCodeSet
                    resultData.put("success", Boolean.TRUE);
                }
                resultDataList.add(resultData);
            }
            result.put("data", resultDataList);
        }
        return result;
    }

    /**
     * 操作码字典映射
     */
    private static Map<String, String> getOperateKeyMap() {
        // Rebuilt on each call, so the labels follow the locale that ResManager resolves at that
        // time.
        Map<String, String> operateKeyMap = new HashMap<>(8);
        operateKeyMap.put(OPERATEKEY_ADD, ResManager.loadKDString("新增", "VnInsuInfoServiceHelper_9_0", "swc-hsas-business"));
        operateKeyMap.put(OPERATEKEY_UPDATE, ResManager.loadKDString("更新", "VnInsuInfoServiceHelper_9_1", "swc-hsas-business"));
        operateKeyMap.put("3", ResManager.loadKDString("存在则更新，否则新增（默认）", "VnInsuInfoServiceHelper_9_2", "swc-hsas-business"));
        operateKeyMap.put(OPERATE_KEY_DELETE, ResManager.loadKDString("删除", "VnInsuInfoServiceHelper_9_3", "swc-hsas-business"));
        return operateKeyMap;
    }

    /**
     * 检查社保状态是否合法
     */
    private static boolean isValidInsuredStatus(String status) {
        // Rebuilt on each call from three InsuredStatusEnum codes; any other value, including one
        // that differs only by case, is rejected.
        Set<String> validStatus = new HashSet<>(Arrays.asList(
                InsuredStatusEnum.ENROLL_SOCIAL_INSURANCE.getCode(),
                InsuredStatusEnum.MEDICAL_ONLY.getCode(),
                InsuredStatusEnum.NOT_INSURED.getCode()
        ));
        return validStatus.contains(status);
    }

    /**
     * 设置 DynamicObject 的字段值
     */
    public static void setDynamicObjectFields(DynamicObject object, Map<String, Object> saveData,
                                              Map<String, Long> natioNalityMap, Map<String, Long> empPosorgrelMap,
                                              Map<String, String> employeePersonMap) {
        // The lookup maps are keyed by the employee id as a string, so the same id is read both as
        // Long and as String here.
        Long employeeId = MapUtils.getLong(saveData, "employee");
        Long vninSurNnitId = MapUtils.getLong(saveData, "vninsurunit");
        Long natioNalityId = natioNalityMap.get(MapUtils.getString(saveData, "employee"));
        String insuredStatus = MapUtils.getString(saveData, "insuredstatus");
        Date startDate = getParseDate(saveData.get("startdate"));
        Date endDate = getParseDate(saveData.get("enddate"));

        // 设置 DynamicObject 字段值
        object.set("sinumber", MapUtils.getString(saveData, "sinumber"));
        object.set("employee_id", employeeId);
        // 设置 person
        if (employeePersonMap != null) {
            // Throws when the employee has no person in the map; getSaveVnInsuInfoResult catches
            // this per item.
            Long personId = Long.valueOf(employeePersonMap.get(MapUtils.getString(saveData, "employee")));
            object.set("person_id", personId);
        }
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("vninsurunit_id", vninSurNnitId);
        object.set("nationality_id", natioNalityId);
        object.set("insuredstatus", insuredStatus);
        // 设置任职经历
        if (empPosorgrelMap != null) {
            Long empPosorgrelId = empPosorgrelMap.get(MapUtils.getString(saveData, "employee"));
            object.set("empposorgrel_id", empPosorgrelId);
        }
        // Writes the raw request value after the string form set above, so the stored value is
        // whatever the request carried.
        object.set("sinumber", saveData.get("sinumber"));
    }

    /**
     * 执行批量保存逻辑
     *
     * @param saveDynList   保存数据清单信息
     * @param result        保存返回结果
     * @param uniqueCodeIdMap 唯一码和业务id映射
     * @param operateKey 当前操作码
     */
    public static void executeBatchSave(List<DynamicObject> saveDynList, Map<String, Object> result, Map<Long,String> uniqueCodeIdMap, String operateKey) {
        // Any failure here or in the save is logged and rethrown as a RuntimeException.
        // getSaveVnInsuInfoResult does not catch it, so it ends the whole request in
        // synVnInsuInfo's catch.
        try {
            // 检查保存数据是否为空
            if (saveDynList == null || saveDynList.isEmpty()) {
                // loadRefence uses the first object's type for the whole array; every object in
                // the list is a "hrpi_vninsuinfo" object.
                return; // 如果没有数据需要保存，直接返回
            }

            // 加载引用
            BusinessDataServiceHelper.loadRefence(
                    saveDynList.toArray(new DynamicObject[0]),
                    saveDynList.get(0).getDynamicObjectType()
            );

            // 调用方法处理保存操作结果
            getOperationResult(saveDynList, result, uniqueCodeIdMap,operateKey);

        } catch (Exception e) {
            // 记录异常日志
            String kdString = ResManager.loadKDString("执行批量保存异常", "VnInsuInfoServiceHelper_25", "swc-hsas-business");
            log.error(kdString, e);
            String string = ResManager.loadKDString("批量保存失败", "VnInsuInfoServiceHelper_26", "swc-hsas-business");
            throw new RuntimeException(string, e);  // 抛出运行时异常
        }
    }

    /**
     * 处理保存操作的结果.
     *
     * @param saveDynList   要保存的动态对象列表.
     * @param result        用于存储结果的映射.
     * @param uniqueCodeIdMap 唯一码和业务id映射
     * @param operateKey 当前操作码
     */
    private static void getOperationResult(List<DynamicObject> saveDynList, Map<String, Object> result, Map<Long,String> uniqueCodeIdMap, String operateKey) {
        // Both updates and new records go through the platform "save" operation; a fresh list
        // collects this call's per-record entries.
        List<Map<String, Object>> resultDataList = new ArrayList<>(8);
        // 执行保存操作
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save", "hrpi_vninsuinfo", saveDynList.toArray(new DynamicObject[0]), getOperateOption());
        // 处理操作结果
        processOperationResult(saveDynList.toArray(new DynamicObject[0]), result,uniqueCodeIdMap, operateKey, resultDataList, operationResult);
    }

    /**
     * 处理操作结果
     *
     * @param saveDynList       保存的数据清单
     * @param result            结果
     * @param operateKey        操作码
     * @param resultDataList    结果数据清单
     * @param operationResult   操作结果
     */
    private static void processOperationResult(DynamicObject[] saveDynList, Map<String, Object> result, Map<Long,String> uniqueCodeIdMap,
                                               String operateKey, List<Map<String, Object>> resultDataList,
                                               OperationResult operationResult) {
        // Taken after the save has finished, so the logged duration covers only building these
        // entries.
        long startTime = System.currentTimeMillis(); // 开始时间
        // 检查操作结果是否为 null
        if (operationResult != null) {
            // A null operation result adds no entries and leaves the result map unchanged.
            if (operationResult.isSuccess()) {
                for (Object successPkId : operationResult.getSuccessPkIds()) {
                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put("id", successPkId);
                    // Update and delete calls pass no code map, so their success entries carry an
                    // empty uniqueCode.
                    resultData.put("uniqueCode", uniqueCodeIdMap != null ? uniqueCodeIdMap.get(successPkId) : ""); // 添加 uniqueCode
                    resultData.put("success", Boolean.TRUE);
                    String kdString = ResManager.loadKDString("{0}成功", "VnInsuInfoServiceHelper_22", "swc-hsas-business", operateKey);
                    resultData.put("message", kdString); // 成功消息
                    resultDataList.add(resultData);
                }
                // 记录批量保存成功的日志
                String kdString = ResManager.loadKDString("批量保存成功，数量：{0}，耗时：{1}ms", "VnInsuInfoServiceHelper_23", "swc-hsas-business", saveDynList.length, System.currentTimeMillis() - startTime);
                log.info(kdString);
            } else {
                // Only ids listed as validation errors get entries, and all of them share the full
                // operation's error text. Records the operation rejected for other reasons get no
                // entry.
                for (Object errorPkId : operationResult.getValidateResult().getErrorPkIds()) {
                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put("id", errorPkId);
                    resultData.put("uniqueCode", uniqueCodeIdMap != null ? uniqueCodeIdMap.get(errorPkId) : null); // 添加 uniqueCode
                    String errorMessage = buildErrorMessage(operationResult); // 获取校验错误信息
                    resultData.put("success", operationResult.getValidateResult().isSuccess());
                    resultData.put("message", errorMessage); // 错误消息
                    resultDataList.add(resultData);
                }
                    // 记录批量保存失败的错误信息
                String kdString = ResManager.loadKDString("批量保存失败：{}", "VnInsuInfoServiceHelper_24", "swc-hsas-business");
                log.error(kdString, operationResult.getMessage());
                handleSaveFailure(saveDynList);
                // One failed batch sets the whole request to failure, even when other batches
                // succeeded.
                result.put("success", Boolean.FALSE);
                result.put("message", buildErrorMessage(operationResult));
            }
            // 将结果数据添加到最终结果中
            Object existingData = result.get("data");
            // Appending to an existing list lets successive batches, the update step and
            // checkInfo's failure entries accumulate in one "data" list.
            if (existingData instanceof List) {
                ((List<Map<String, Object>>) existingData).addAll(resultDataList);
            } else {
                result.put("data", resultDataList);
            }

        }
    }

    /**
     * 处理保存失败的逻辑.
     *
     * @param saveDynList 要保存的动态对象数组.
     */
    private static void handleSaveFailure(DynamicObject[] saveDynList) {
        String kdString;
        // Each record is logged on its own in a try block, so a failure while logging one record
        // does not stop the others.
        for (DynamicObject obj : saveDynList) {
            try {
                // 记录失败的数据
                kdString = ResManager.loadKDString("保存失败的数据：员工ID={0}, 参保单位={1}", "VnInsuInfoServiceHelper_26_1",
                        "swc-hsas-business");
                log.warn(kdString,
                        obj.get("employee"),
                        obj.get("vninsurunit")
                );
            } catch (Exception e) {
                kdString = ResManager.loadKDString("记录失败数据异常", "VnInsuInfoServiceHelper_27", "swc-hsas-business");
                log.error(kdString, e);  // 记录异常
            }
        }
    }

    /**
     * 构建错误信息字符串
     */
    public static String buildErrorMessage(OperationResult result) {
        StringBuilder errorMessage = new StringBuilder();

        // Collects the message of every error info in every validation error, in order, separated
        // by "; ".
        if (result.getValidateResult() != null && result.getAllErrorInfo() != null) {
            List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                if (validateError.getAllErrorInfo() != null) {
                    for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                        if (errorMessage.length() > 0) {
                            errorMessage.append("; "); // 多个错误间隔
                        }
                        errorMessage.append(operateErrorInfo.getMessage());
                    }
                }
            }
        }
        // Returns "" when no validation messages exist, for example when the operation failed
        // outside validation.
        if (errorMessage.length() > 0) {
            return errorMessage.toString();
        }
        // 返回空字符串以避免空返回
        return "";
    }

    /**
     * 构建成功结果数据
     *
     * @param deleteDataList 要添加的数据列表
     */
    public static Map<String, Object> buildEmptySuccessResult(List<Map<String, Object>> deleteDataList) {
        // Builds a fresh result instead of reusing deleteCheckInfo's, so its per-item entries
        // replace the validation entries.
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        String kdString = ResManager.loadKDString("未找到需要删除的记录，操作完成。", "VnInsuInfoServiceHelper_30",
                "swc-hsas-business");
        result.put("message", kdString);
        // 为输入数据添加到 resultDataList 以提供状态返回
        List<Map<String, Object>> resultDataList = deleteDataList.stream()
                .map(infoData -> {
                    Map<String, Object> resultData = new HashMap<>(16);
                    resultData.put("uniqueCode", infoData.get("uniqueCode"));
                    resultData.put("success", Boolean.TRUE);
                    String string = ResManager.loadKDString("未找到对应记录，无需删除", "VnInsuInfoServiceHelper_31",
                            "swc-hsas-business");
                    resultData.put("message", string);
                    return resultData;
                })
                .collect(Collectors.toList());
        result.put("data", resultDataList);
        return result;
    }

    /**
     * 构建错误结果返回
     */
    public static Map<String, Object> buildErrorResult(String errorMessage) {
        // Carries no "data" key, so callers get no per-item status in this case.
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("message", errorMessage);
        return result;
    }

    /**
     * 删除的数据验证
     */
    public static Map<String, Object> deleteCheckInfo(Map<String, Object> info, Set<String> uniqueCodeSet) {
        Map<String, Object> result = new HashMap<>(8);
        List<Map<String, Object>> resultDataList = new ArrayList<>();
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        String kdString;
        // A null request is rejected here, while an empty map falls through to the data list
        // check.
        if (info == null) {
            result.put("success", Boolean.FALSE);
            kdString = ResManager.loadKDString("检查数据重复异常", "VnInsuInfoServiceHelper_38",
                    "swc-hsas-business");
            result.put("message", kdString);
            return result;
        }
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) info.get("data");
        if (mapList == null || mapList.isEmpty()) {
            result.put("success", Boolean.FALSE);
            kdString = ResManager.loadKDString("删除数据列表不能为空", "VnInsuInfoServiceHelper_39",
                    "swc-hsas-business");
            result.put("message", kdString);
            return result;
        }
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, Object> data = mapList.get(i);
            Map<String, Object> resultData = new HashMap<>();
            // The one-based number is used only in the message; the item's position in the list
            // stays zero-based.
            int uniqueNum = i + 1; // 计算数据序号
            if (MapUtils.getLongValue(data, "employee") == 0L) {
                resultData.put("success", Boolean.FALSE);
                kdString = ResManager.loadKDString("第{0}条数据：员工ID不能为空", "VnInsuInfoServiceHelper_40",
                        "swc-hsas-business", uniqueNum);
                resultData.put("message", kdString);
            }
            String uniqueCode = MapUtils.getString(data, "uniqueCode");
            // Unlike checkInfo, no code is generated and written back. The entry records the
            // zero-based index, and the item is not deleted.
            if (StringUtils.isEmpty(uniqueCode)) {
                kdString = ResManager.loadKDString("唯一标识不能为空", "VnInsuInfoServiceHelper_12", "swc-hsas-business");
                log.error(kdString);
                resultData.put("uniqueCode", i);
                resultData.put("success", Boolean.FALSE);
            }
            // An item passes only when neither check above marked it FALSE.
            if (!Boolean.FALSE.equals(resultData.get("success"))) {
                uniqueCodeSet.add(uniqueCode);
                resultData.put("uniqueCode", uniqueCode);
                resultData.put("success", Boolean.TRUE);
            }
            resultDataList.add(resultData);
        }
        result.put("data", resultDataList);
        // With no passing item, the top-level flag becomes FALSE and deleteVnInsuInfo returns this
        // result with its per-item entries.
        if (uniqueCodeSet.isEmpty()) {
            result.put("success", Boolean.FALSE);
        }
        return result;
    }

    /**
     * 根据员工信息返回任职经历id
     */
    public static Map<String,Long> getEmpPosorgrel(List<Long> employeeIds) {
        Map<String, Long> empPosorgrelMap = new HashMap<>(16);
        // Keeps only the current version, datastatus "1" and primary position relations for the
        // given employees.
        QFilter defaultFilter = new QFilter("iscurrentversion", "=", true);
        defaultFilter.and(new QFilter("datastatus", "=", "1"));
        defaultFilter.and(new QFilter("isprimary", "=", "1"));
        defaultFilter.and(new QFilter("employee.id", "in", employeeIds));
        DynamicObjectCollection empPosorgrel = QueryServiceHelper.query(
                "hrpi_empposorgrel",
                "id,employee.id,company.id,adminorg.id,position.id",
                defaultFilter.toArray()
        );
        // If several relations still match one employee, the last one in query order is kept.
        empPosorgrel.forEach(item -> empPosorgrelMap.put(item.getString("employee.id"), item.getLong("id")));
        return empPosorgrelMap;
    }

    /**
     * 根据员工id返回员工及其所属人员
     */
    public static DynamicObject[] getEmployee(List<Long>employeeIds) {
        // 获取企业人唯一所属人员
        String selectField = "person,id";
        // Loads only the person reference and id of each listed employee.
        return BusinessDataServiceHelper.load("hrpi_employee", selectField,
                new QFilter("id","in",employeeIds).toArray());
    }

    /**
     * 人员唯一国籍
     */
    public static Map<String, Long> getEmployeeSetNationAlity(Map<String,String>personMap) {
        Map<String, Long> pernonTspropIdMap = new HashMap<>(16);
        // Person ids are parsed from the map values, and duplicates collapse in the set.
        Set<Long> personIds = personMap.values().stream().map(Long::parseLong).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("person.id", "in", personIds).and("iscurrentversion", "=", "1");
        DynamicObjectCollection personProp = QueryServiceHelper.query(
                "hrpi_pernontsprop",
                "person.id,nationality.id",
                qFilter.toArray());
        // Each employee takes the nationality of its person's current row. An employee without one
        // gets no entry, and with several rows the last in query order is kept.
        for (Map.Entry<String, String> person : personMap.entrySet()) {
            for (DynamicObject item : personProp) {
                if (person.getValue().equals(item.getString("person.id"))) {
                    pernonTspropIdMap.put(person.getKey(),item.getLong("nationality.id"));
                }
            }
        }
        return pernonTspropIdMap;
    }

    /**
     * 设置操作选项
     */
    private static OperateOption getOperateOption() {
        // The variables set here are read by the save and delete operations and skip their right
        // and data permission checks.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return option;
    }
}

/*
 * Backs the on-hold bill screens and operations with static queries, cache builders and status
 * writers. Queries over employees, salary files, calculation persons, calculation results and
 * existing on-hold bills fill a per-person JSON object that the form keeps in an app cache under
 * its page id. saveOrSubmitOnHoldInfo passes that cached object to OnHoldBillService and stores it
 * again afterwards. The status flows updateOnHoldStatus and updateOnHoldReleaseStatus split the
 * selected bills into calculation-person bills (caltableid > 0) and salary-file bills. They then
 * write the bill header, the on-hold file rows, the calculation persons, the pay details and the
 * allocation details in that order, and log every calculation-person change through
 * addCalPersonOnHoldStatusChangeEvent. No state is held between calls: each method builds its own
 * SWCDataServiceHelper for the entity it touches.
 */
package kd.swc.hsas.business.onhold.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.swc.hsas.business.onhold.service.OnHoldBillService;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 停缓发清单帮助类
 */
public class OnHoldBillHelper {

    /**
     * Key under which the form page id goes into the attachment parameter map that
     * saveOrSubmitOnHoldInfo serializes for saveTempAttachments.
     */
    private static final String PAGEID = "PageId";
    /**
     * Key under which the first saved on-hold bill id goes into the same attachment parameter map,
     * next to the page id.
     */
    private static final String PKID = "PkId";

    /**
     * Only getNetSalaryAmountInfo and insertOnHoldFile write to this logger; the status update
     * methods report nothing and log nothing.
     */
    private static final Log LOGGER = LogFactory.getLog(OnHoldBillHelper.class);

    /**
     * 保存停缓发状态变更事件数据
     * @param statusChangeList
     * void
     */
    public static void addCalPersonOnHoldStatusChangeEvent(List<Map<String, Object>> statusChangeList) {

        // Null or empty input returns before a service helper is built, so callers can pass an
        // empty change list without a save call reaching the hsas_calpersononholdrcd entity.
        if (statusChangeList == null || statusChangeList.size() == 0) {
            return;
        }
        // Each change map becomes one new hsas_calpersononholdrcd row. The map keys are camelCase
        // (calPersonId, calTaskId, salaryFileId, beforeStatus, afterStatus, onHoldType) and must
        // match what the update methods in this class put into their change maps.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpersononholdrcd");
        DynamicObject[] saveColl = new DynamicObject[statusChangeList.size()];
        // The array is sized to the list and filled by position, so every entry gets exactly one
        // slot; a map without some key simply stores null in that column.
        for(int index=0;index<statusChangeList.size();index++){
            DynamicObject  object = serviceHelper.generateEmptyDynamicObject();
            Map<String, Object> statusChangeMap = statusChangeList.get(index);
            object.set("calpersonid", statusChangeMap.get("calPersonId"));
            object.set("caltaskid", statusChangeMap.get("calTaskId"));
            object.set("salaryfile", statusChangeMap.get("salaryFileId"));
            object.set("beforestatus", statusChangeMap.get("beforeStatus"));
            object.set("afterstatus", statusChangeMap.get("afterStatus"));
            object.set("onholdtype", statusChangeMap.get("onHoldType"));
            saveColl[index]=object;
        }
        // All rows go out in a single batch save after the loop. afterStatus can hold the char ' '
        // when a status was cleared, or a numeric status code rendered as a string.
        serviceHelper.save(saveColl);
    }

    /**
     * 根据人员id数组获取人员列表(查询员工工号，姓名等信息)
     * 
     * @param personIdArr
     *            人员id数组
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> queryPersonListByIds(Object[] personIdArr) {
        // The result is keyed by the employee id as a string. Only id, empnumber and person.name
        // are loaded, so callers must not read other properties from these objects.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_employee");
        QFilter idFilter = new QFilter("id", "in", personIdArr);
        DynamicObject[] personArr =
            serviceHelper.query("id,empnumber,person.name", new QFilter[] {idFilter});

        // LinkedHashMap keeps the order the query returned. If the same id came back twice, the
        // later object would replace the earlier one under the same key.
        Map<String, DynamicObject> personObjMap = new LinkedHashMap<>(personArr.length);
        for (DynamicObject dynamic : personArr) {
            personObjMap.put(dynamic.getString("id"), dynamic);
        }
        return personObjMap;
    }

    /**
     * 查询人员对应的薪资档案
     *
     * @param personIdSet
     * @return
     */
    public static Map<String, List<DynamicObject>> queryPersonRefSalaryListAssembleData(
        Set<Long> personIdSet) {

        // The result maps an employee id string to that employee's current salary file versions.
        // It stays empty when either of the two queries below finds nothing.
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<String, List<DynamicObject>>(16);

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // The first query finds the boid of every enabled (enable = 1), audited (status C) salary
        // file row of the given employees whose datastatus is 0, 1 or 2.
        QFilter personFilter = new QFilter("employee.id", "in", personIdSet);
        personFilter.and(new QFilter("enable", "=", "1"));
        personFilter.and(new QFilter("status", "=", "C"));
        personFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1","2")));
        // 设置权限过滤器
        setAUthQFilter(personFilter, "hsas_salaryfile");
        // Only employee.id and boid are read here. The full salary file columns are fetched by the
        // second query, after the boids are known.
        DynamicObject[] salaryfileBoidColl = serviceHelper.query("employee.id,boid", new QFilter[] {personFilter});
        // 如果未查询到，返回空，不继续查询
        if (salaryfileBoidColl == null || salaryfileBoidColl.length == 0) {
            return personIdSalaryListMap;
        }

        // 根据员工id，获取员工对应的薪资档案boid集合
        Map<Long, Set<Long>> salaryBoidRelMap = new HashMap<Long, Set<Long>>(salaryfileBoidColl.length);
        // Groups boids by employee. Example: rows (employee 10, boid 501), (10, 502) and (11, 601)
        // give {10: {501, 502}, 11: {601}}.
        for (DynamicObject salaryfileBoidObj : salaryfileBoidColl) {
            Long employeeId = salaryfileBoidObj.getLong("employee.id");
            Long salaryFileBoid = salaryfileBoidObj.getLong("boid");

            // Looks up the set and creates it when missing; put is called every time, so a new set
            // is always registered under its employee.
            Set<Long> boIdSet = salaryBoidRelMap.get(employeeId);
            if (boIdSet == null) {
                boIdSet = new HashSet<Long>(16);
            }
            boIdSet.add(salaryFileBoid);
            salaryBoidRelMap.put(employeeId, boIdSet);
        }

        // Flattens every boid into one set so the second query can be a single "id in" filter;
        // with the example above it becomes {501, 502, 601}.
        Set<Long> allBoidSet = new HashSet<Long>(16);
        for(Map.Entry<Long, Set<Long>> entry : salaryBoidRelMap.entrySet()){
            allBoidSet.addAll(entry.getValue());
        }

        // Guards against running the second query with an empty id list.
        if(allBoidSet.size() == 0){
            return personIdSalaryListMap;
        }

        // The second query matches rows whose id is one of the collected boids, again enabled,
        // audited and in datastatus 0/1/2, and adds iscurrentversion = true, so only
        // current-version rows come back.
        QFilter boidFilter = new QFilter("id", "in", allBoidSet);
        boidFilter.and(new QFilter("enable", "=", "1"));
        boidFilter.and(new QFilter("status", "=", "C"));
        boidFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1","2")));
        boidFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));

        // 设置权限过滤器
        setAUthQFilter(boidFilter, "hsas_salaryfile");
        // These columns feed saveSalaryDataToCache, which reads org, adminorg, number,
        // payrollgroup.boid, empposinfo fields, dates, employee.person.name and
        // employee.empnumber.
        String selectProperties = "id,boid,org,adminorg,number,empgroup,bsed,bsled,employee.id,employee,payrollgroup"
            + ",payrollgroup.boid,empposinfo,person,firstbsed";
        DynamicObject[] salaryfileArr = serviceHelper.query(selectProperties, new QFilter[] {boidFilter});

        // Each returned row is mapped back to its employee through its boid and appended to that
        // employee's list.
        for (DynamicObject obj : salaryfileArr) {

            Long salaryFileBoId = obj.getLong("boid");
            // Matches by boid, not by employee.id on the row, so the grouping follows the
            // boid-to-employee pairs found by the first query.
            Long employeeId = getEmployeeIdByBoid(salaryFileBoId, salaryBoidRelMap);

            // A row whose boid belongs to no collected employee is skipped; given the two filters
            // this only happens when the data changes between the two queries.
            if(employeeId == null){
                continue;
            }

            List<DynamicObject> salaryFileList = personIdSalaryListMap.get(String.valueOf(employeeId));
            if (salaryFileList == null) {
                salaryFileList = new ArrayList<DynamicObject>(10);
            }
            salaryFileList.add(obj);

            // put runs on every pass so a newly created list is always stored; re-putting an
            // existing list changes nothing.
            personIdSalaryListMap.put(String.valueOf(employeeId), salaryFileList);
        }
        return personIdSalaryListMap;
    }

    /**
     * Scans every employee's boid set on each call, so the cost grows with employees times rows.
     * Returns the first matching employee in HashMap iteration order, or null when no set holds
     * the boid.
     */
    private static Long getEmployeeIdByBoid(Long salaryFileBoId, Map<Long, Set<Long>> salaryBoidRelMap) {
        for(Map.Entry<Long, Set<Long>> entry : salaryBoidRelMap.entrySet()){
            Set<Long> salaryBoidSet = entry.getValue();
            if(salaryBoidSet.contains(salaryFileBoId)){
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Adds the data permission restrictions to the given filter in place and returns nothing. The
     * permission lookup uses fixed identifiers that are passed through unchanged.
     */
    public static void setAUthQFilter(QFilter filter, String entityNumber) {
        /* 设置数据权限控制, start */
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_onholdbillquery", "47150e89000000ac");
        // Users with permission for every org get no org restriction; everyone else is limited to
        // the orgs listed in the permission result.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        // The rule filters are fetched for the entity number the caller passes, so the same helper
        // serves both salary files and calculation persons.
        List<QFilter> authQFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
            entityNumber, "47150e89000000ac");
        // No data rules means the org restriction, if any, is the only one added.
        if (authQFilterList == null || authQFilterList.isEmpty()) {
            return;
        }
        // Every data rule filter is ANDed onto the caller's filter, so a row must pass all of
        // them.
        authQFilterList.forEach(authQFilter -> {
            filter.and(authQFilter);
        });
    }

    /**
     * 获取核算人员
     * 
     * @param calPersonIdArr
     * @return
     */
    public static DynamicObject[] queryCalPersonArrByIds(Object[] calPersonIdArr) {

        // Loads the calculation persons by id with the org, salary file, calculation task and
        // calculation result references. Unlike the other queries here, no permission filter is
        // applied.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,employee,org,adminorg,salaryfile,caltask,calresultid";
        QFilter idFilter = new QFilter("id", "in", calPersonIdArr);
        return calPersonHelper.query(selectProperties, new QFilter[] {idFilter});
    }

    /**
     * 根据放发状态区分已放或已发明细
     *
     * @param calPersonIdList
     * @return
     */
    public static Map<String, DynamicObject> queryPayedCalPersonMap(List<Long> calPersonIdList) {
        // 过滤出发放中或已发放的人员
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only ids whose pay status is PAYING or PAID come back, so callers can treat an id
        // missing from the map as not yet in payment.
        String selectProperties = "id,paystatus";
        QFilter idFilter = new QFilter("id", "in", calPersonIdList);
        QFilter payStatusFilter =
            new QFilter("paystatus", "in", new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        // The two filters in the array are combined, so a row must match both the id list and the
        // pay status list.
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties, new QFilter[] {idFilter, payStatusFilter});

        Map<String, DynamicObject> payedCalPersonMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject obj : calPersonArr) {
            String calPersonId = obj.getString("id");
            // Keyed by the calculation person id as a string, which callers must also use when
            // they look ids up.
            payedCalPersonMap.put(calPersonId, obj);
        }
        return payedCalPersonMap;
    }

    /**
     * 校验核算人员对应的发放结果是否已经导出支付状态
     *
     * @param calTableIds
     *            核算人员的id
     * @return 核算人员id集合
     */
    public static Set<String> validateSalaryFilePayDetail(List<Long> calTableIds) {
        // An empty input returns an empty set at once and no query runs.
        Set<String> calIds = new HashSet<>(16);
        if(calTableIds.isEmpty()){
            return calIds;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Selects pay details whose calpersonid is in the list and whose bank offer status is
        // EXPORTED or EXPORTING.
        QFilter filter = new QFilter("calpersonid", "in", calTableIds);
        filter.and(new QFilter("bankofferstatus", "in",
            Arrays.asList(BankOfferEnum.EXPORTED.getCode(), BankOfferEnum.EXPORTING.getCode())));

        DynamicObject[] dynamicObjects = helper.query("id,bankofferstatus,caltableid", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The set holds the caltableid value of each matching pay detail, as a string;
            // duplicates collapse in the HashSet.
            String id = dynamicObject.getString("caltableid");
            calIds.add(id);
        }
        return calIds;
    }

    /**
     * 查询指定id的停缓发数据
     * 
     * @param onHoldList
     *            停缓发id
     * @return
     */
    public static Map<String, String> queryOnHoldIdRefIdByIdList(List<Long> onHoldList) {

        // Loads full on-hold bills by primary key, using the ids as given.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");

        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldList.toArray());
        Map<String, String> onHoldIdRefIdMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            String onHoldId = onHold.getString("id");
            // Key and value are both the bill id, so the map works as an existence check for which
            // of the requested ids still exist.
            onHoldIdRefIdMap.put(onHoldId, onHoldId);
        }
        return onHoldIdRefIdMap;
    }

    /**
     * 查询指定id的停缓发数据
     *
     * @param onHoldToUpdateIdList
     * @return
     */
    public static Map<String, DynamicObject> queryOnHoldIdRefObjByIdList(List<Long> onHoldToUpdateIdList) {

        // Same primary key load, but the map keeps the loaded objects so callers can update them
        // directly.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");

        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldToUpdateIdList.toArray());
        Map<String, DynamicObject> onHoldIdRefObjMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            onHoldIdRefObjMap.put(onHold.getString("id"), onHold);
        }
        return onHoldIdRefObjMap;
    }

    /**
     * 查询指定核算人员，在停缓发列表生效的停缓发记录
     * 
     * @param caltableIdList
     *            核算人员
     * @return
     */
    public static Map<String, DynamicObject> queryOnHoldedCalPersonMap(List<Long> caltableIdList) {

        // Finds every on-hold bill tied to the given calculation persons, whatever the bill's
        // status; the status is loaded so callers can decide.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("caltableid", "in", caltableIdList);
        String selectProperties = "id,status,caltableid,startdate,enddate";
        DynamicObject[] onHoldArr = onHoldHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, DynamicObject> onHoldCalPersonMap = new HashMap<>(onHoldArr.length);
        // Keyed by caltableid. If several bills point to the same calculation person, the one
        // returned last replaces the earlier ones in the map.
        for (DynamicObject obj : onHoldArr) {
            String calPersonId = obj.getString("caltableid");
            onHoldCalPersonMap.put(calPersonId, obj);
        }
        return onHoldCalPersonMap;
    }

    /**
     * 查询指定薪资档案，在停缓发列表生效的停缓发记录
     * 
     * @param salaryIdList
     *            薪资档案
     * @return 返回薪资档案id作为key的记录
     */
    public static Map<String, List<DynamicObject>> queryCalOnHoldedSalaryMap(List<Long> salaryIdList) {

        // caltableid = 0 keeps only bills created for the salary file itself, not for a single
        // calculation person.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("salaryfile.id", "in", salaryIdList);
        QFilter calPersonFilter = new QFilter("caltableid", "=", 0);
        String selectProperties = "id,status,salaryfile,startdate,enddate";
        DynamicObject[] onHoldArr =
            onHoldHelper.query(selectProperties, new QFilter[] {idFilter, calPersonFilter});
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<>(onHoldArr.length);
        // Groups the bills per salary file id string, because one salary file can have several
        // bills over different periods.
        for (DynamicObject obj : onHoldArr) {
            String salaryFileId = obj.getString("salaryfile.id");
            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryFileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                onHoldSalaryfileMap.put(salaryFileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;
    }

    /**
     * 查询指定薪资档案，在停缓发列表生效的停缓发记录
     * 
     * @param salaryIdList
     *            薪资档案id
     * @return
     */
    public static Map<String, List<DynamicObject>> queryOnHoldedSalaryMap(List<Long> salaryIdList) {

        /**
         * 停缓发详情数据集合
         */
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // caltask.id = 0 keeps only bills not tied to a calculation task. isallowcal and
        // caltableid are loaded too, for callers that need them.
        QFilter idFilter = new QFilter("salaryfile.id", "in", salaryIdList);
        QFilter calTaskFilter = new QFilter("caltask.id", "=", 0);
        String selectProperties = "id,status,salaryfile,startdate,enddate,caltableid,isallowcal";
        DynamicObject[] onholdArr =
            caltableHelper.query(selectProperties, new QFilter[] {idFilter, calTaskFilter});

        /**
         * 薪资档案维度停缓发Map
         */
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<String, List<DynamicObject>>(onholdArr.length);

        // Groups by salary file id the same way as queryCalOnHoldedSalaryMap; each list keeps
        // query order.
        for (DynamicObject obj : onholdArr) {
            String salaryfileId = obj.getString("salaryfile.id");
            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryfileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                onHoldSalaryfileMap.put(salaryfileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;

    }

    /**
     * 查询薪资档案对应的未发放核算人员
     * 
     * @param salaryFileIdList
     *            薪资档案id
     * @return 薪资档案维度人员Map
     */
    public static Map<String, List<DynamicObject>> getSalaryFileIdRefCalPersonListMap(List<Long> salaryFileIdList) {
        // Returns, per salary file id string, the calculation persons whose pay status is neither
        // PAYING nor PAID.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // 排除发放中或已发放的核算人员
        QFilter idFilter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        QFilter payStatusFilter = new QFilter("paystatus", "not in",
            new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        DynamicObject[] calPersonArr = calPersonHelper.query("id,salaryfile,caltask,calresultid",
            new QFilter[] {idFilter, payStatusFilter});
        // 按薪资档案id分组核算人员
        Map<String, List<DynamicObject>> salaryFileIdRefCalPersonListMap = new HashMap<>(calPersonArr.length);
        // Lists are created on first sight and registered at once, so later persons of the same
        // salary file append to the stored list.
        for (DynamicObject calPerson : calPersonArr) {
            String salaryFileId = calPerson.getString("salaryfile.id");
            List<DynamicObject> caltableList = salaryFileIdRefCalPersonListMap.get(salaryFileId);
            if (caltableList == null) {
                caltableList = new ArrayList<>(10);
                salaryFileIdRefCalPersonListMap.put(salaryFileId, caltableList);
            }
            caltableList.add(calPerson);
        }

        return salaryFileIdRefCalPersonListMap;
    }

    /**
     * 过滤出发放结果未导出且不在停缓发中的核算人员
     * 
     * @param salaryFileIdList  薪资档案id
     * @return 薪资档案维度
     */
    public static Map<String, List<DynamicObject>> queryCalPersonListBySalaryIds(List<Long> salaryFileIdList) {

        // Three filters are combined: salary file in the list, pay status not PAYING/PAID, and
        // on-hold status neither STATUS_ONHOLD nor STATUS_STOPPAY.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // 排除发放中或已发放的人员
        QFilter idFilter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        QFilter payStatusFilter = new QFilter("paystatus", "not in",
            new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        QFilter onholdFilter = new QFilter("onholdstatus", "not in", new String[] {
            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())});
        String selectProperties = "salaryfile,caltask";
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties,
            new QFilter[] {idFilter, payStatusFilter, onholdFilter});

        Map<String, List<DynamicObject>> salaryIdRefCalPersonObjListMap = new  HashMap<>(calPersonArr.length);
        // With no candidates it returns early, which also keeps validateSalaryFilePayDetail from
        // being called with an empty list.
        if(calPersonArr.length <= 0){
            return salaryIdRefCalPersonObjListMap;
        }
        List<Long> calPersonIds = Arrays.stream(calPersonArr).map(object -> object.getLong("id")).collect(Collectors.toList());
        // Collects the ids reported by validateSalaryFilePayDetail; the loop below leaves out
        // every person whose id is in this set.
        Set<String> calPersonSet = validateSalaryFilePayDetail(calPersonIds);
        for (DynamicObject calPerson : calPersonArr) {
            String salaryId = calPerson.getString("salaryfile.id");
            String calTableId = calPerson.getString("id");
            List<DynamicObject> calPersonList = salaryIdRefCalPersonObjListMap.get(salaryId);
            // A salary file whose candidates are all excluded gets no key in the result, not an
            // empty list.
            if(!calPersonSet.contains(calTableId)){
                if (calPersonList == null) {
                    calPersonList = new ArrayList<>(10);
                    salaryIdRefCalPersonObjListMap.put(salaryId,calPersonList);
                }
                calPersonList.add(calPerson);
            }
        }

        return salaryIdRefCalPersonObjListMap;

    }

    /**
     * 根据id数组获取薪资档案列表
     * 
     * @param salaryFileIdArr
     *            薪资档案id数组
     * @return
     */
    public static DynamicObject[] querySalaryFileArrByIds(Object[] salaryFileIdArr) {

        // Loads salary files by id with the columns the on-hold forms need; adminorg appears twice
        // in the list.
        SWCDataServiceHelper salaryHelper = new SWCDataServiceHelper("hsas_salaryfile");

        String selectProperties =
            "id,org,adminorg,number,bsed,bsled,person.id,payrollgroup,empposinfo,adminorg,employee,firstbsed";
        QFilter idFilter = new QFilter("id", "in", salaryFileIdArr);
        return salaryHelper.query(selectProperties, new QFilter[] {idFilter});
    }

    /**
     * 根据id查询停缓发数据
     * 
     * @param onHoldId
     *            停缓发id
     */
    public static DynamicObject queryOnHoldByPkId(Long onHoldId) {

        // Loads one full on-hold bill by primary key. confirmStopPerson treats a null result as
        // "the bill no longer exists".
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");

        return onHoldHelper.queryOne(onHoldId);
    }

    /**
     * 获取实发合计字段对应的名称
     * 
     * @param calRuleIds
     *            核算规则id
     * @return 薪资项目id||薪资项目名称
     */
    public static Map<String, String> queryCalRuleIdRefNetSalaryItemInfoMap(Collection<Long> calRuleIds) {

        // Maps each calculation rule id to its net salary item in the form "itemId||itemName".
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String selectProperties = "id,netsalary";
        QFilter idFilter = new QFilter("id", "in", calRuleIds);
        DynamicObject[] calRuleArr = calRuleHisHelper.query(selectProperties, new QFilter[] {idFilter});
        Map<String, String> calRuleIdRefNetSalaryItemInfoMap = new HashMap<>(calRuleArr.length);

        for (DynamicObject calRule : calRuleArr) {

            String calRuleId = calRule.getString("id");
            // The net salary item id and name are read through the netsalary reference; rules
            // without one give an empty id.
            String netSalaryId = calRule.getString("netsalary.id");
            String netSalaryName = calRule.getString("netsalary.name");
            // Rules without a net salary item are left out. Example: rule 7 with item 88 named N
            // gives "7" -> "88||N". Readers take the part before "||" to get the item id.
            if (SWCStringUtils.isNotEmpty(netSalaryId)) {
                calRuleIdRefNetSalaryItemInfoMap.put(calRuleId, String.join("||", netSalaryId, netSalaryName));
            }
        }

        return calRuleIdRefNetSalaryItemInfoMap;
    }

    /**
     * 获取薪资档案对应的任职信息
     * 
     * @param salaryFileIdList
     *            薪资档案id
     * @return 薪资档案维度薪资档案任职信息
     */
    public static Map<String, DynamicObject> querySalaryFileIdRefSalaryFileObjMap(List<Long> salaryFileIdList) {

        // Only id and empposinfo are loaded; saveCalPersonData reads company, position and admin
        // org through empposinfo.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", salaryFileIdList);
        DynamicObject[] salaryFileObjArr = salaryFileHelper.query("id,empposinfo", new QFilter[] {idFilter});

        Map<String, DynamicObject> salaryFileIdRefSalaryFileObjMap = new HashMap<>(salaryFileObjArr.length);
        for (DynamicObject salaryFile : salaryFileObjArr) {
            salaryFileIdRefSalaryFileObjMap.put(salaryFile.getString("id"), salaryFile);
        }
        return salaryFileIdRefSalaryFileObjMap;

    }

    /**
     * 根据薪资福利年度组id获取薪资福利年度组
     * 
     * @param payRollGroupIdList
     *            薪资福利年度组id集合
     * @return 薪资福利年度组id键值对
     */
    public static Map<Long, DynamicObject> queryPayRollGroupIdRefPayRollGroupObjMap(
        Collection<Long> payRollGroupIdList) {

        // Keyed by the Long id. The currency reference loaded here is what getNetSalaryAmountInfo
        // reads for the currency id and sign.
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", "in", payRollGroupIdList);
        DynamicObject[] payRollGroupObjArr = payRollGroupHelper.query("id,currency", new QFilter[] {idFilter});

        Map<Long, DynamicObject> PayRollGroupIdRefPayRollGroupObjMap = new HashMap<>(payRollGroupObjArr.length);
        for (DynamicObject payRollGroup : payRollGroupObjArr) {
            PayRollGroupIdRefPayRollGroupObjMap.put(payRollGroup.getLong("id"), payRollGroup);
        }
        return PayRollGroupIdRefPayRollGroupObjMap;
    }

    /**
     * 根据核算结果id获取核算结果
     * 
     * @param calTableIdList
     *            核算结果id集合
     * @return 核算结果id键值对
     */
    public static Map<String, DynamicObject> queryCalTableIdRefCalTableObjMap(List<Long> calTableIdList) {

        // Loads calculation results with their entry fields salaryitem and calamountvalue, which
        // getNetSalaryAmountInfo reads from the hsas_caltableentry collection.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("id", "in", calTableIdList);
        String selectProp = "id,salaryitem,calamountvalue";
        DynamicObject[] calTableObjArr = calTableHelper.query(selectProp, new QFilter[] {idFilter});

        Map<String, DynamicObject> calTableIdRefCalTableObjMap = new HashMap<>(calTableObjArr.length);
        for (DynamicObject calTable : calTableObjArr) {
            calTableIdRefCalTableObjMap.put(calTable.getString("id"), calTable);
        }
        return calTableIdRefCalTableObjMap;
    }

    /**
     * 查询自动加入停缓发人员核算人员信息
     * 
     * @param personIdSet
     *            员工id Set集合
     * @param calPersonIdList
     *            停缓发人员的核算人员id
     * @return 以员工大id为key的核算人员List集合
     */
    private static Map<String, List<DynamicObject>> queryPersonIdRefCalPersonListAssembleData(Set<Long> personIdSet,
        List<Long> calPersonIdList) {

        // Finds the calculation persons of the given employees that are not paying or paid,
        // restricted by the same permission helper used for salary files.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProp = "id,employee,org,adminorg,salaryfile,caltask,calresultid";
        QFilter filter = new QFilter("employee.id", "in", personIdSet);
        filter.and(new QFilter("paystatus", "not in",
            new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()}));
        // 设置权限过滤器
        setAUthQFilter(filter, "hsas_calperson");

        // Only the listed columns are loaded here. saveCalPersonData also reads caltask and
        // salaryfile sub-properties, which come through the caltask and salaryfile references.
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProp, new QFilter[] {filter});

        // 按员工id分组核算人员，排除已在停缓发中的核算人员
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject calPersonObj : calPersonArr) {
            Long calPersonId = calPersonObj.getLong("id");
            // Excludes calculation persons that already have an unreleased on-hold bill; indexOf
            // scans the whole list for every row, so cost grows with both sizes.
            if (calPersonIdList.indexOf(calPersonId) < 0) {

                String personId = calPersonObj.getString("employee.id");
                List<DynamicObject> calPersonList = personIdSalaryListMap.get(personId);
                if (calPersonList == null) {
                    calPersonList = new ArrayList<DynamicObject>(10);
                    personIdSalaryListMap.put(personId, calPersonList);
                }
                calPersonList.add(calPersonObj);
            }

        }
        return personIdSalaryListMap;
    }

    /**
     * 查询自动加入停缓发人员核算人员信息
     * 
     * @param personIdSet
     *            员工id Set集合
     */
    public static void saveCaltableCache(Set<Long> personIdSet, JSONObject onholdInfoAppcheJSONObject) {

        // 查询员工在停缓发列表中未解缓发的停缓发记录对应的核算人员id
        List<Long> calPersonIdList = queryOnHoldCalPersonIdListByPersonIdArr(personIdSet);

        // 查询该人员对应的核算人员对象
        Map<String, List<DynamicObject>> personRefCalPersonListMap = queryPersonIdRefCalPersonListAssembleData(personIdSet, calPersonIdList);

        // Each employee's calculation persons are merged into that employee's entry of the shared
        // cache object, which is changed in place.
        for (Map.Entry<String, List<DynamicObject>> entry : personRefCalPersonListMap.entrySet()) {
            String personId = entry.getKey();
            List<DynamicObject> calPersonList = entry.getValue();
            saveCalPersonData(personId, onholdInfoAppcheJSONObject, calPersonList);
        }
    }

    /**
     * Merges the given calculation persons into the cache entry of one employee. It batches all
     * lookups first and then builds one JSON row per person, so the cost is a fixed number of
     * queries whatever the list size.
     */
    public static void saveCalPersonData(String personId, JSONObject onholdInfoCacheJSONObject,
        List<DynamicObject> calPersonList) {

        // Starts from whatever is already cached for the employee, so repeated calls append and do
        // not replace.
        JSONObject personCacheInfo = onholdInfoCacheJSONObject.getJSONObject(personId);
        if (personCacheInfo == null) {
            personCacheInfo = new JSONObject();
        }
        // 核算人员缓存集合
        JSONArray calPersonCacheInfo = personCacheInfo.getJSONArray("caltableList");
        // caltableList holds the row objects shown in the grid; caltableIdList below holds the
        // bare ids. Both are grown in step, one entry per calculation person.
        if (calPersonCacheInfo == null) {
            calPersonCacheInfo = new JSONArray();
        }
        // 核算人员id集合
        JSONArray calPersonIdListCacheInfo =  personCacheInfo.getJSONArray("caltableIdList");

        if (calPersonIdListCacheInfo == null) {
            calPersonIdListCacheInfo = new JSONArray();
        }

        // The first pass gathers rule version, payroll group version, salary file and result ids,
        // so each lookup runs once for the whole list.
        int calPersonSize = calPersonList.size();
        // 核算人员Id：核算规则Vid
        Map<Long, Long> caPersonIdRefCalRuleVidMap = new HashMap<Long, Long>(calPersonSize);
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = new HashMap<Long, Long>(calPersonSize);
        List<Long> salaryFileIdList = new ArrayList<Long>(calPersonSize);
        List<Long> calTableIdList = new ArrayList<Long>(calPersonSize);
        for (DynamicObject calPersonObj : calPersonList) {
            // caltask.calrulev.id is the rule version id, and it is used below as the key into the
            // net salary map built from hsas_calrule ids.
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            salaryFileIdList.add(calPersonObj.getLong("salaryfile.id"));
            Long calTableId = calPersonObj.getLong("calresultid");
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");
            Long calPersonId = calPersonObj.getLong("id");
            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            caPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // A calresultid of 0 means no calculation result yet; leaving it out keeps the result
            // query from asking for id 0. Such persons get no calculated amount.
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }
        // 获取实发合计字段
        Map<String, String> calRuleIdRefNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(caPersonIdRefCalRuleVidMap.values());
        // 查询薪资档案任职信息
        Map<String, DynamicObject> queryCalPersonIdRefSalaryFileObjMap = querySalaryFileIdRefSalaryFileObjMap(salaryFileIdList);

        // 查询核算组及币别
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap =
                queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values());
        // 批量查询出核算结果
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIdList);


        // Both names are overwritten on every pass, so the cache keeps the values of the last
        // calculation person in the list.
        String personName = "";
        String personNo = "";

        // Numbering continues from the rows already cached. Example: two cached rows means the new
        // rows get caltableIndex 3, 4 and so on.
        int index = calPersonCacheInfo.size();
        for (DynamicObject calPersonObj : calPersonList) {
            index ++ ;
            JSONObject personInfoCacheJSONObject = new JSONObject();

            String calPersonId = calPersonObj.getString("id");
            Long calPersonLong = Long.valueOf(calPersonId);
            personInfoCacheJSONObject.put("caltable", calPersonId);

            // The id goes into caltableIdList as a Long, while the row stores it as a string under
            // caltable.
            calPersonIdListCacheInfo.add(calPersonLong);

            personInfoCacheJSONObject.put("person", personId);

            // 设置核算结果信息，核算金额和核算金额币别
            String calTableId = calPersonObj.getString("calresultid");

            // The rule version is looked up again by id so that persons without a rule version
            // skip the payout item.
            Long calRuleVid = caPersonIdRefCalRuleVidMap.get(Long.valueOf(calPersonId));
            if (calRuleVid != null) {
                // 获取实发合计对应的薪资项目id
                String netSalaryItemId = calRuleIdRefNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(netSalaryItemId)) {
                    // Keeps only the item id from "itemId||itemName"; for "88||N" the payout item
                    // becomes "88".
                    personInfoCacheJSONObject.put("payoutitem",
                            netSalaryItemId.substring(0, netSalaryItemId.indexOf("||")));
                }
            }

            // calTable is null when the person had no result or the result was not found, and
            // getNetSalaryAmountInfo then returns an empty map.
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);
            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonLong);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);
            // 获取实发合计字段对应的核算金额和币别
            Map<String, String> actualSalaryInfoMap = getNetSalaryAmountInfo(
                    calRuleVid, calRuleIdRefNetSalaryItemInfoMap, calTable, payRollGroup);

            // Any key the amount map lacks is put as null; with an empty map every amount and
            // currency field of the row is null.
            personInfoCacheJSONObject.put("caltablecalamount", actualSalaryInfoMap.get("calAmount"));
            personInfoCacheJSONObject.put("caltableoriamount", actualSalaryInfoMap.get("oriAmount"));
            personInfoCacheJSONObject.put("caltablecalcurrency", actualSalaryInfoMap.get("calcurrency"));
            personInfoCacheJSONObject.put("caltableoricurrency", actualSalaryInfoMap.get("oriCurrency"));
            personInfoCacheJSONObject.put("caltablecalcurrencySign", actualSalaryInfoMap.get("calcurrencySign"));
            personInfoCacheJSONObject.put("caltableoriCurrencySign", actualSalaryInfoMap.get("oriCurrencySign"));
            // Org, admin org and payroll group come from the calculation person and its task, not
            // from the salary file.
            personInfoCacheJSONObject.put("org", calPersonObj.getString("org.id"));
            personInfoCacheJSONObject.put("caltableorgname", calPersonObj.getString("org.name"));
            personInfoCacheJSONObject.put("adminorg", calPersonObj.getString("adminorg.id"));
            personInfoCacheJSONObject.put("payrollgroup", calPersonObj.getString("caltask.payrollgroup.id"));

            // 薪资档案任职信息
            String salaryFileId = calPersonObj.getString("salaryfile.id");
            // Company, position and department come from the salary file's employment info and are
            // left unset when the salary file was not found.
            DynamicObject salaryFile = queryCalPersonIdRefSalaryFileObjMap.get(salaryFileId);
            if (salaryFile != null) {
                personInfoCacheJSONObject.put("company", salaryFile.getString("empposinfo.company.id"));
                personInfoCacheJSONObject.put("position", salaryFile.getString("empposinfo.position.id"));
                personInfoCacheJSONObject.put("department", salaryFile.getString("empposinfo.adminorg.id"));

            }
            personInfoCacheJSONObject.put("salaryfile", salaryFileId);

            // 停缓发状态
            personInfoCacheJSONObject.put("caltableonholdstatus", true);
            // New rows start ticked as on hold with reason "0"; the same reason value is used for
            // salary file rows in saveSalaryDataToCache.
            personInfoCacheJSONObject.put("caltableonholdreason", "0");

            // Task dates, calculation count and numbers are stored for display; these keys use
            // mixed-case names unlike the lower-case entity keys above.
            personInfoCacheJSONObject.put("caltableStartdate", calPersonObj.getDate("caltask.STARTDATE"));
            personInfoCacheJSONObject.put("caltableEnddate", calPersonObj.getDate("caltask.ENDDATE"));
            personInfoCacheJSONObject.put("caltablePayrollDate", calPersonObj.getDate("caltask.payrolldate"));
            personInfoCacheJSONObject.put("caltableCalCount", calPersonObj.getInt("caltask.calcount"));
            personInfoCacheJSONObject.put("caltask", calPersonObj.getString("caltask.id"));
            personInfoCacheJSONObject.put("caltableEmpgroup", calPersonObj.getString("salaryfile.empgroup.id"));
            personInfoCacheJSONObject.put("caltableSalaryfileNumber", calPersonObj.getString("salaryfile.number"));
            personInfoCacheJSONObject.put("caltableCaltaskNumber", calPersonObj.getString("caltask.number"));

            // The name and number come from the employee's person on the calculation person
            // object.
            personName = calPersonObj.getString("employee.person.name");
            personNo = calPersonObj.getString("employee.person.number");
            personInfoCacheJSONObject.put("caltablePersonName", personName);
            personInfoCacheJSONObject.put("caltablePersonNo", personNo);

            // Every new row starts with caltableIsPass false and caltableStatus "00";
            // updateEditStatus parses this status as an integer.
            personInfoCacheJSONObject.put("caltableIsPass", Boolean.FALSE);
            personInfoCacheJSONObject.put("caltableStatus", "00");

            personInfoCacheJSONObject.put("caltableIndex", index);

            calPersonCacheInfo.add(personInfoCacheJSONObject);
        }

        // The arrays are put back even when they already existed, which also registers them when
        // they were just created.
        personCacheInfo.put("caltableList", calPersonCacheInfo);
        personCacheInfo.put("caltableIdList", calPersonIdListCacheInfo);
        personCacheInfo.put("personNo", personNo);
        personCacheInfo.put("personName", personName);

        // Writing the entry under the employee id string makes it visible to whatever later reads
        // the cache object.
        onholdInfoCacheJSONObject.put(personId, personCacheInfo);

    }

    /**
     * 获取实发合计对应的核算金额和币别
     * 
     * @param calRuleVid
     *            核算规则版本，用于获取核算规则对应的薪资项目
     * @param calRuleNetSalaryIdMap
     *            核算规则对应薪资项目id(含名称)Map
     * @param calTable
     *            核算结果
     * @param payRollGroup
     *            核算组，用于获取币别
     * @return 实发合计字段对应的核算金额和币别Map
     */
    public static Map<String, String> getNetSalaryAmountInfo(Long calRuleVid,
        Map<String, String> calRuleNetSalaryIdMap, DynamicObject calTable, DynamicObject payRollGroup) {

        // The result uses the keys calAmount, calcurrency and calcurrencySign; every early return
        // gives an empty map, never null.
        Map<String, String> actualSalaryInfoMap = new HashMap<String, String>(16);
        // A missing result, rule version, rule map or payroll group ends the lookup, and the
        // inputs are logged at error level.
        if (calTable == null || calRuleVid == null || calRuleNetSalaryIdMap.isEmpty() || payRollGroup == null) {
            LOGGER.error("calTable is {}, calRuleNetSalaryIdMap is {}, payRollGroupV is {}", calTable,
                calRuleNetSalaryIdMap, payRollGroup);
            return actualSalaryInfoMap;
        }
        // 核算结果
        DynamicObjectCollection calTableEntry = calTable.getDynamicObjectCollection("hsas_caltableentry");
        // 实发合计
        String netSalaryId = calRuleNetSalaryIdMap.get(calRuleVid.toString());
        // The rule version has no net salary item in the map, so there is nothing to match.
        if (SWCStringUtils.isEmpty(netSalaryId)) {
            LOGGER.error("netSalaryId is empty");
            return actualSalaryInfoMap;
        }
        //实发合计的币别
        DynamicObject currency = payRollGroup.getDynamicObject("currency");
        // Walks the result entries looking for the net salary item and stops at the first match
        // that has an amount.
        for (DynamicObject calEnt : calTableEntry) {
            String calSalaryItemId = calEnt.getString("salaryitem.id");
            // netSalaryId is "itemId||itemName", so startsWith tests the entry's item id plus "||"
            // against the start of that string. Example: entry item "88" and value "88||N" match.
            if (!StringUtil.isEmpty(calSalaryItemId) && netSalaryId.startsWith(calSalaryItemId + "||")) {
                BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
                LOGGER.info("calAmount:{}", calAmount);
                // An entry with a null amount is skipped and the search goes on through the
                // remaining entries.
                if (calAmount != null) {
                    // toPlainString avoids exponent notation, so 1E+3 is stored as "1000".
                    // Currency id and sign come from the payroll group, not from the entry.
                    actualSalaryInfoMap.put("calAmount", calAmount.toPlainString());
                    actualSalaryInfoMap.put("calcurrency", currency.getString("id"));
                    actualSalaryInfoMap.put("calcurrencySign", currency.getString("sign"));
                    break;
                }
            }
        }
        return actualSalaryInfoMap;
    }

    /**
     * 从维度页面跳过来后，存前台缓存
     *
     * @param onholdInfoAppcheJSONObject
     * @param personRefSalaryListAssembleDataMap
     *            员工id为key，薪资档案List集合
     */
    public static void saveSalaryCache(JSONObject onholdInfoAppcheJSONObject,
        Map<String, List<DynamicObject>> personRefSalaryListAssembleDataMap) {

        // Each employee's salary file list is merged into that employee's entry of the shared
        // cache object.
        for (Map.Entry<String, List<DynamicObject>> personRefCalPersonListAssembleData : personRefSalaryListAssembleDataMap
            .entrySet()) {
            String personId = personRefCalPersonListAssembleData.getKey();
            List<DynamicObject> salaryList = personRefCalPersonListAssembleData.getValue();
            saveSalaryDataToCache(onholdInfoAppcheJSONObject, personId, salaryList);
        }
    }

    /**
     * Appends one cache row per new salary file of an employee; files whose number is already
     * cached are skipped, so calling again with the same files adds nothing.
     */
    public static void saveSalaryDataToCache(JSONObject onholdInfoAppcheJSONObject, String personId,
        List<DynamicObject> salaryList) {

        // Reads the existing entry under the employee id string or starts a new one.
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personId);

        if (personJsonInfo == null) {
            personJsonInfo = new JSONObject();
        }

        // Collects the salary numbers already cached; this set is what prevents duplicate rows for
        // the same salary file.
        Set<String> cacheSalaryFileNumberSet = new HashSet<String>(16);

        JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray("salaryfileList");
        if (personInfoAppcheArr == null) {
            personInfoAppcheArr = new JSONArray();
        } else {
            for (int i = 0; i < personInfoAppcheArr.size(); i++) {
                JSONObject salaryFileObj = personInfoAppcheArr.getJSONObject(i);
                // Null or empty row objects are ignored when collecting the numbers.
                if (salaryFileObj == null || salaryFileObj.size() == 0) {
                    continue;
                }
                String salaryfileNumber = salaryFileObj.getString("salaryNumber");
                cacheSalaryFileNumberSet.add(salaryfileNumber);
            }
        }

        // salaryfileIdList grows only for files actually added, so it stays in step with the new
        // rows.
        JSONArray salaryfileIdAppcheArr = personJsonInfo.getJSONArray("salaryfileIdList");
        if (salaryfileIdAppcheArr == null) {
            salaryfileIdAppcheArr = new JSONArray();
        }

        JSONObject personInfoAppcheJSONObject = null;

        // index starts at the cached row count and is raised before the duplicate check. Example:
        // one cached row and files [duplicate, new] gives the duplicate 2, skipped, and the new
        // file salaryIndex 3.
        int index = personInfoAppcheArr.size();

        String personName = "";
        String personNo = "";

        for (DynamicObject salafileObj : salaryList) {
            index ++ ;
            personInfoAppcheJSONObject = new JSONObject();
            String salaryfileId = salafileObj.getString("id");
            String salaryFileNumber = salafileObj.getString("number");
            // Duplicates are matched by salary file number, not by id.
            if (cacheSalaryFileNumberSet.contains(salaryFileNumber)) {
                continue;
            }
            
            // The id is stored as a Long in the id list and as a string in the row.
            salaryfileIdAppcheArr.add(Long.valueOf(salaryfileId));
            personInfoAppcheJSONObject.put("salaryfile", salaryfileId);
            
            personInfoAppcheJSONObject.put("person", personId);
            personInfoAppcheJSONObject.put("org", salafileObj.getString("org.id"));
            personInfoAppcheJSONObject.put("adminorg", salafileObj.getString("adminorg.id"));
            // The payroll group is stored by its boid, while org and adminorg are stored by id.
            personInfoAppcheJSONObject.put("payrollgroup", salafileObj.getString("payrollgroup.boid"));
            personInfoAppcheJSONObject.put("company", salafileObj.getString("empposinfo.company.id"));
            personInfoAppcheJSONObject.put("position", salafileObj.getString("empposinfo.position.id"));
            personInfoAppcheJSONObject.put("department", salafileObj.getString("empposinfo.adminorg.id"));
            // 停缓发状态
            personInfoAppcheJSONObject.put("salaryonholdstatus", Boolean.FALSE);
            personInfoAppcheJSONObject.put("salaryNumber", salafileObj.getString("number"));
            
            // Dates are formatted as yyyy-MM-dd strings here, whereas saveCalPersonData stores
            // Date objects.
            personInfoAppcheJSONObject.put("salaryFirstBred", SWCDateTimeUtils.format(salafileObj.getDate("firstbsed"), "yyyy-MM-dd"));
            personInfoAppcheJSONObject.put("salaryBred", SWCDateTimeUtils.format(salafileObj.getDate("bsed"), "yyyy-MM-dd"));
            personInfoAppcheJSONObject.put("salaryBrled", SWCDateTimeUtils.format(salafileObj.getDate("bsled"), "yyyy-MM-dd"));

            // 人员姓名、人员工号
            personName = salafileObj.getString("employee.person.name");
            personNo = salafileObj.getString("employee.empnumber");
            personInfoAppcheJSONObject.put("salaryPersonName", personName);
            personInfoAppcheJSONObject.put("salaryPersonNo", personNo);
            
            // New rows start with reason "0", not passed, and salaryfileStatus "00";
            // updateEditStatus locks rows whose status number is above STATUS_RELEASE.
            personInfoAppcheJSONObject.put("salaryonholdreason", "0");
            
            personInfoAppcheJSONObject.put("salaryIsPass", Boolean.FALSE);
            personInfoAppcheJSONObject.put("salaryIndex", index);
            personInfoAppcheJSONObject.put("salaryfileStatus", "00");
            
            personInfoAppcheArr.add(personInfoAppcheJSONObject);
        }

        // Both arrays are put back so newly created arrays are registered under the entry.
        personJsonInfo.put("salaryfileList", personInfoAppcheArr);
        personJsonInfo.put("salaryfileIdList", salaryfileIdAppcheArr);

        personJsonInfo.put("personNo", personNo);
        personJsonInfo.put("personName", personName);

        // The entry is stored again under the employee id, making the merged data visible through
        // the shared cache object.
        onholdInfoAppcheJSONObject.put(personId, personJsonInfo);

    }

    /**
     * 根据薪资档案中薪福宗档，查询版本，用于根据版本获取币别
     *
     * @param salaryList
     *            薪资档案List
     * @return 薪资档案人员对应的薪福宗档版本Map<String, Long>
     */
    public static Map<String, Long> queryPayrollGroupVidById(List<DynamicObject> salaryList) {

        // Collects the payroll group id of every salary file, duplicates included; the "in" filter
        // returns each group once.
        List<Long> payrollGroupIdList = new ArrayList<Long>(salaryList.size());
        for (DynamicObject obj : salaryList) {
            payrollGroupIdList.add(Long.valueOf(obj.getLong("payrollgroup.id")));
        }

        SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", "in", payrollGroupIdList);
        String selectProperties = "id,sourcevid";
        DynamicObject[] payRollGroupArr = payRollGrpHelper.query(selectProperties, new QFilter[] {idFilter});

        Map<String, Long> payRollGroupIdRefVidMap = new HashMap<String, Long>(payRollGroupArr.length);
        for (DynamicObject payRollGroup : payRollGroupArr) {
            // Maps the payroll group id string to its sourcevid.
            payRollGroupIdRefVidMap.put(payRollGroup.getString("id"), payRollGroup.getLong("sourcevid"));
        }
        return payRollGroupIdRefVidMap;
    }

    /**
     * 查询指定员工在停缓发列表中未解缓发的停缓发对应的核算人员id
     * 
     * @param personIdSet
     *            员工id
     * @return
     */
    private static List<Long> queryOnHoldCalPersonIdListByPersonIdArr(Set<Long> personIdSet) {

        // Looks up the employees' on-hold bills, leaving out those with status STATUS_RELEASE.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // 排除已解缓发的数据
        QFilter idFilter = new QFilter("person.id", "in", personIdSet);
        // The status code is compared as a string, built by concatenating it with an empty string.
        QFilter statusFilter = new QFilter("status", "!=", OnHoldStatusEnum.STATUS_RELEASE.getCode() + "");

        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr =
            onHoldHelper.query(selectProperties, new QFilter[] {idFilter, statusFilter});

        List<Long> calPersonIdList = new ArrayList<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            // Bills with caltableid 0 belong to a salary file, not a calculation person, so they
            // add no id.
            long calPersonId = onHoldObj.getLong("caltableid");
            if (calPersonId != 0L) {
                calPersonIdList.add(Long.valueOf(calPersonId));
            }
        }
        return calPersonIdList;
    }

    /**
     * 查询指定员工在停缓发列表中的停缓发对应的核算人员id
     * 
     * @param personId
     *            员工id
     * @return
     */
    public static List<Long> queryOnHoldCalPersonIdListByPersonId(Long personId) {

        // Unlike the set-based variant, this one has no status filter, so bills in any status
        // count.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("person.id", "=", personId);
        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr =
            onHoldHelper.query(selectProperties, new QFilter[] {idFilter});

        List<Long> calPersonIdList = new ArrayList<Long>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            Long calPersonId = onHoldObj.getLong("caltableid");
            // Comparing the Long with 0L unboxes it, so a null caltableid would throw rather than
            // being skipped.
            if (calPersonId != 0L) {
                calPersonIdList.add(calPersonId);
            }
        }
        return calPersonIdList;
    }

    /**
     * 根据id获取停缓发
     * 
     * @param onHoldId
     *            停缓发id
     * @return
     */
    public static DynamicObject queryOnHoldById(Object onHoldId) {

        // Loads the full bill; saveOrSubmitOnHoldInfo uses it to read back the attachment
        // collection after saving.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        return onHoldHelper.queryOne(onHoldId);
    }

    /**
     * 根据人员id获取薪资档案列表
     * 
     * @param personId
     *            员工id
     * @return
     */
    public static DynamicObject[] querySalaryfileArrByPersonId(Long personId) {

        // Loads the salary files of one person by person.id, without the enable, audit or
        // permission filters used elsewhere.
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_salaryfile");

        String selectProperties = "id,org,number,bsed,bsled";
        QFilter idFilter = new QFilter("person.id", "=", personId);
        return caltableHelper.query(selectProperties, new QFilter[] {idFilter});
    }

    /**
     * 根据录入信息生成薪资档案停缓发数据
     * 
     * @param currDate
     *            当前操作日期
     * @param currUserId
     *            当前操作人员id
     * @param onHoldObjects
     *            列表录入数据
     */
    public static void insertOnHoldFile(Date currDate, Long currUserId, DynamicObject[] onHoldObjects) {

        // Builds one hsas_onholdfile row per entered on-hold record and saves them all at once at
        // the end.
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        DynamicObject[] onHoldFileDatas = new DynamicObject[onHoldObjects.length];

        for (int i = 0; i < onHoldObjects.length; i++) {
            DynamicObject onHoldObj = onHoldObjects[i];

            DynamicObject dynamicObject = onHoldFileHelper.generateEmptyDynamicObject();
            // Every row starts as STATUS_ONHOLD; a release date that is already due can change it
            // below.
            dynamicObject.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            dynamicObject.set("description", onHoldObj.getString("remark"));
            dynamicObject.set("startdate", onHoldObj.getDate("startdate"));
            // The entered record may hold the salary file and cause either as a loaded object or
            // as a raw id, so the object case is reduced to its id.
            dynamicObject.set("salaryfile", onHoldObj.get("salaryfile") instanceof DynamicObject
                ? onHoldObj.getLong("salaryfile.id") : onHoldObj.get("salaryfile"));
            dynamicObject.set("cause", onHoldObj.get("cause") instanceof DynamicObject
                ? onHoldObj.getLong("cause.id") : onHoldObj.get("cause"));
            Date releaseDate = onHoldObj.getDate("releasedate");
            dynamicObject.set("releasedate", releaseDate);

            // A release date switches the row to STATUS_TOPAY when it is at or before the current
            // moment and the date format call did not fail.
            if (releaseDate != null) {
                Date currentDate = new Date();
                Date formateDate = null;
                try {
                    formateDate = SWCDateTimeUtils.formatDateToDate(currentDate, "yyyy-MM-dd");
                } catch (ParseException e) {
                    // A format failure is logged only, and the row then keeps STATUS_ONHOLD.
                    LOGGER.error("formate date error:{}", e.getMessage());
                }
                if (formateDate != null) {
                    if (releaseDate.getTime() <= currentDate.getTime()) {
                        dynamicObject.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
                    }
                }
            }

            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", currDate);
            // isallowcal is copied from the entered record as it is.
            dynamicObject.set("isallowcal", onHoldObj.get("isallowcal"));
            onHoldFileDatas[i] = dynamicObject;
        }
        onHoldFileHelper.save(onHoldFileDatas);

    }

    /**
     * 更新核算人员停缓发状态
     * 
     * @param calTableIdSet
     * @param cacheOnHoldBillMap
     */
    public static void updateCalTable(Set<Long> calTableIdSet, Map<Long, Date> cacheOnHoldBillMap) {

        // Loads the calculation persons to put on hold, with their current status and task end
        // date.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier,caltask.ENDDATE,salaryfile.id",
            new QFilter[] {new QFilter("id", "in", calTableIdSet)});

        // No matching persons means no update and no change event.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // One change map per updated person is collected and written as a batch after the update.
        List<Map<String, Object>> statusChangeList = new ArrayList<>(calTableIdSet.size());

        for (DynamicObject obj : dynamicObjects) {

            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            // onHoldType "2" marks changes made for a calculation person bill; the salary file
            // variant uses "1".
            statusChangeMap.put("onHoldType", "2");

            Long calPersonId = obj.getLong("id");
            // The map supplies the on-hold start date per calculation person id; a person not in
            // it is always set to STATUS_ONHOLD.
            Date onHoldStartDate = cacheOnHoldBillMap.get(calPersonId);

            if (onHoldStartDate != null) {
                Date endDate = obj.getDate("caltask.ENDDATE");
                if (endDate != null) {
                    // A bill starting after the task ends clears the status to ' '. Example: a
                    // start one day after the task end gives ' '; a start on or before the end
                    // gives STATUS_ONHOLD.
                    if (onHoldStartDate.getTime() > endDate.getTime()) {
                        String oldOnHoldStatus = obj.getString("onholdstatus");
                        statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                        statusChangeMap.put("afterStatus", ' ');
                        statusChangeList.add(statusChangeMap);
                        obj.set("onholdstatus", ' ');
                    } else {
                        String oldOnHoldStatus = obj.getString("onholdstatus");
                        int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                        statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                        statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                        statusChangeList.add(statusChangeMap);
                        obj.set("onholdstatus", newStatusCode);
                    }
                } else {
                    // A task without an end date cannot be compared, so the person is put on hold.
                    String oldOnHoldStatus = obj.getString("onholdstatus");
                    int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                    statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                    statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                    statusChangeList.add(statusChangeMap);
                    obj.set("onholdstatus", newStatusCode);
                }
            } else {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", newStatusCode);
            }
        }
        // All loaded persons are written in one update, then their change events are saved.
        helper.update(dynamicObjects);
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
    }

    /**
     * 更新核算人员停缓发状态(薪资档案维度)
     *
     * @param salaryFileIdSet
     *            生效的停缓发记录
     * @param cacheSalaryFileMap
     *            列表保存后仍保存在缓存中的人员数据
     */
    public static Map<Long, String> updateCalTableBySalaryFile(Set<Long> salaryFileIdSet,
        Map<Long, Date> cacheSalaryFileMap) {

        // The returned map holds only the persons decided by date comparison, with " " for cleared
        // and the status code string for on hold.
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(16);
        // 查询薪资档案已按核算任务停缓发的记录，这些核算任务下的核算人员不做处理
        SWCDataServiceHelper onHoldBillHepler = new SWCDataServiceHelper("hsas_onholdbill");
        // Finds the task-bound bills of these salary files; persons under those tasks are left to
        // their own bills.
        QFilter onHoldFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        // 排除核算任务为空的记录
        onHoldFilter.and("caltask.id", ">", 0);
        DynamicObject[] onHoldTaskInfos =
            onHoldBillHepler.query("caltask.id,salaryfile.id", new QFilter[] {onHoldFilter});

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // Loads every calculation person of the given salary files, whatever their pay status.
        DynamicObject[] dynamicObjects = calTableHelper.query(
            "id,onholdstatus,modifytime,modifier,caltask.ENDDATE,caltask.id,salaryfile",
            new QFilter[] {new QFilter("salaryfile.id", "in", salaryFileIdSet)});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return calPersonOnHoldMap;
        }

        // 薪资档案id -> 已停缓发的核算任务id集合
        Map<Long, Set<Long>> onHoldTaskMap = new HashMap<>(16);
        // Builds salary file id to the set of task ids that have their own bill; for example file
        // 50 with task bills 7 and 8 gives {50: {7, 8}}.
        if (onHoldTaskInfos != null && onHoldTaskInfos.length > 0) {
            for (DynamicObject onHoldTaskInfo : onHoldTaskInfos) {
                Long salaryFileId = onHoldTaskInfo.getLong("salaryfile.id");
                Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                }
                Long calTaskId = onHoldTaskInfo.getLong("caltask.id");
                calTaskIdSet.add(calTaskId);
                onHoldTaskMap.put(salaryFileId, calTaskIdSet);
            }

        }

        // 核算人员停缓发状态变化集合
        List<Map<String, Object>> statusChangeList = new ArrayList<>(salaryFileIdSet.size());

        for (DynamicObject obj : dynamicObjects) {

            Long salaryFileId = obj.getLong("salaryfile.id");
            Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
            // A person whose task already has its own bill for this salary file is skipped
            // entirely: no status change and no event.
            if (calTaskIdSet != null && calTaskIdSet.size() > 0) {
                Long calTaskId = obj.getLong("caltask.id");
                // 该核算任务已按核算人员停缓发，跳过
                if (calTaskIdSet.contains(calTaskId)) {
                    continue;
                }
            }

            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "1");

            // With no start date for the salary file the person is put on hold without a date
            // check, and it is not added to the returned map.
            Date onHoldStartDate = cacheSalaryFileMap.get(salaryFileId);
            if (onHoldStartDate == null) {

                String oldOnHoldStatus = obj.getString("onholdstatus");
                int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
                continue;
            }

            Date endDate = obj.getDate("caltask.ENDDATE");
            // A task without an end date is skipped, so such persons keep their status and log no
            // event.
            if (endDate == null) {
                continue;
            }

            // 若停缓发开始时间大于核算任务结束时间，则核算人员停缓发状态置空
            if (onHoldStartDate.getTime() > endDate.getTime()) {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", ' ');
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", ' ');
                calPersonOnHoldMap.put(obj.getLong("id"), " ");
            } else {
                // Otherwise the task overlaps the hold, so the person is put on hold and the
                // status code string is returned for it.
                String oldOnHoldStatus = obj.getString("onholdstatus");
                int newStatusCode = OnHoldStatusEnum.STATUS_ONHOLD.getCode();
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
                obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            }
        }
        // All loaded persons are written back, skipped ones included, with unchanged values.
        calTableHelper.update(dynamicObjects);
        // 保存停缓发状态变化事件数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }

        return calPersonOnHoldMap;

    }

    /**
     * 更新分摊人员停缓发状态
     * 
     * @param currDate
     *            当前操作日期
     * @param currUserId
     *            当前操作人员id
     * @param calTableIdSet
     *            核算人员id
     */
    public static void updateAllotDetail(Date currDate, Long currUserId, Set<Long> calTableIdSet) {

        // Puts the allocation details of the given calculation persons on hold, leaving those
        // already ABANDON untouched.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});

        // Every match gets STATUS_ONHOLD plus the given modify time and user, whatever its earlier
        // status.
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);

        }
        helper.update(dynamicObjects);
    }

    /**
     * 更新分摊人员停缓发状态
     * 
     * @param currDate
     *            当前操作日期
     * @param currUserId
     *            当前操作人员id
     * @param salaryFileIdSet
     *            薪资档案id
     */
    public static void updateAllotDetailBySalaryFile(Date currDate, Long currUserId, Set<Long> salaryFileIdSet) {

        // Same as updateAllotDetail but matched by salary file id instead of calculation person
        // id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});

        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);

        }
        helper.update(dynamicObjects);
    }

    /**
     * 更新分摊人员停缓发状态
     *
     * @param currDate
     *            当前操作日期
     * @param currUserId
     *            当前操作人员id
     * @param calPersonOnHoldMap
     *            核算人员id->停缓发状态
     */
    public static void updateAllotDetailByCalPerson(Date currDate, Long currUserId, Map<Long, String> calPersonOnHoldMap) {

        // Each allocation detail gets the status stored for its calculation person in the map, so
        // " " clears it and a code sets it.
        QFilter qFilter = new QFilter("caltableid", "in", calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier,caltableid", new QFilter[] {qFilter});

        // Nothing to write when no allocation detail matches.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            // The map key is the Long calculation person id, read from the detail's caltableid.
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 更新发放结果停缓发状态
     * 
     * @param currDate
     *            当前操作日期
     * @param currUserId
     *            当前操作人员id
     * @param calTableIdSet
     *            核算人员id
     */
    public static void updatePayDetail(Date currDate, Long currUserId, Set<Long> calTableIdSet) {

        // Pay details are matched on calpersonid; details already ABANDON are left untouched.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Every matched detail is set to STATUS_ONHOLD and stamped with the given time and user.
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 更新发放结果停缓发状态(人员维度)
     *
     * @param currDate
     *            当前操作日期
     * @param currUserId
     *            当前操作人员id
     * @param calPersonOnHoldMap
     *            核算人员和停缓发状态
     */
    public static void updatePayDetailByCalPerson(Date currDate, Long currUserId, Map<Long, String> calPersonOnHoldMap) {

        // Copies the map keys into a set for the "in" filter.
        Set<Long> calPersonIds = new HashSet<>(calPersonOnHoldMap.size());
        for (Map.Entry<Long, String> entry : calPersonOnHoldMap.entrySet()) {
            calPersonIds.add(entry.getKey());
        }


        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIds);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects =
            helper.query("id,onholdstatus,modifytime,modifier,calpersonid", new QFilter[] {qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Each pay detail takes the status stored for its calculation person, so cleared persons
        // get " ".
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);

            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);

    }

    /**
     * Shows the preview form inside the abstractFlex container of the current view and passes the
     * employee id as the personid parameter.
     */
    public static void showOnholdPreviewPage(Long personId, IFormView view) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("abstractFlex");
        showParameter.setFormId("hsas_onholdpreview");
        showParameter.setCustomParam("personid", personId);
        showParameter.setSendToClient(true);
        view.showForm(showParameter);
    }

    /**
     * Locks grid fields from the cached status of each row. Salary file rows and calculation
     * person rows are matched to cache rows by position, so the cached lists must be in the same
     * order as the grid rows.
     */
    public static void updateEditStatus(IDataModel model, IFormView view, Long personId) {
        // 根据缓存中的状态，设置界面分录字段的可编辑状态

        // 获得展示的薪资档案数据
        DynamicObjectCollection salaryEntity = model.getEntryEntity("salaryentry");
        // 获取前台缓存
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");

        // The cache entry is looked up by page id and then by employee id; no entry for the
        // employee means nothing is changed.
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        LinkedHashMap<String, Object> personJsonInfo = 
            (LinkedHashMap<String, Object>) onholdInfoAppcheJSONObject.get(personId);

        if (personJsonInfo == null) {
            return;
        }
        List<LinkedHashMap> salaryfileList = (List<LinkedHashMap>) personJsonInfo.get("salaryfileList");

        for (int i = 0; i < salaryEntity.size(); i++) {

            // salaryfileStatus is parsed from a string such as "00" into 0 and compared
            // numerically with STATUS_RELEASE.
            LinkedHashMap<String, Object> salaryfileInfo = salaryfileList.get(i);
            Integer salaryfileStatus = Integer.valueOf((String) salaryfileInfo.get("salaryfileStatus"));
            // Rows whose status number is above STATUS_RELEASE get start date, allow-calc, reason
            // and release date locked.
            if (salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                view.setEnable(Boolean.FALSE, i, new String[] {"salaryonholdstartdate", "salaryisallowcal",
                    "salaryonholdreason", "salaryreleasedate"});
            }
        }

        // 获得缓存中的核算人员数据
        List<LinkedHashMap> caltableList = (List<LinkedHashMap>) personJsonInfo.get("caltableList");
        // With no cached calculation persons the calculation person grid is emptied and refreshed,
        // and the method returns at once.
        if (caltableList == null || caltableList.size() == 0) {
            view.getModel().deleteEntryData("caltableentry");
            view.updateView("caltableentry");
            return;
        }
        int cacheCalTableSize = caltableList.size();

        DynamicObjectCollection caltableEntity = model.getEntryEntity("caltableentry");
        // 设置停缓发原因
        for (int i = 0; i < caltableEntity.size(); i++) {
            // Grid rows past the cached list length are left as they are.
            if (i < cacheCalTableSize) {
                DynamicObject caltableObj = caltableEntity.get(i);

                LinkedHashMap<String, Object> catableInfo = caltableList.get(i);

                // 根据停缓发状态设置停缓发原因字段是否可用
                Boolean caltableOnHoldStatus = caltableObj.getBoolean("caltableonholdstatus");
                // The reason field follows the row's on-hold tick box: enabled when ticked,
                // disabled when not.
                view.setEnable(caltableOnHoldStatus, i, new String[] {"caltableonholdreason"});

                Integer caltableStatus = Integer.valueOf((String) catableInfo.get("caltableStatus"));
                // Rows above STATUS_RELEASE lose both the tick box and the reason field,
                // overriding the line above.
                if (caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    view.setEnable(Boolean.FALSE, i, new String[] {"caltableonholdstatus", "caltableonholdreason"});
                }
            }
        }
        // Both grids are refreshed once at the end rather than per row.
        view.updateView("caltableentry");
        view.updateView("salaryentry");
    }

    /**
     * 保存或者提交-确定回调动作
     * 
     * @param view
     * @param isSave
     */
    public static void confirmOperate(IFormView view, boolean isSave, List<String> selectedPersonIdList) {
        // A thin entry for confirm callbacks that forwards to saveOrSubmitOnHoldInfo with its
        // arguments reordered.
        saveOrSubmitOnHoldInfo(view, selectedPersonIdList, isSave);
    }

    /**
     * 保存/提交-停缓发清单
     * 
     * @param view
     */
    public static void saveOrSubmitOnHoldInfo(IFormView view, List<String> selectedPersonIdList, boolean isSave) {

        // 从APPCACHE中获取数据
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        // The cached JSON object for this page is passed to the service, and the same object is
        // stored again under the page id afterwards.
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);

        OnHoldBillService onHoldService = new OnHoldBillService();
        // isSave picks saveOnHold, otherwise submitOnHold; both take the cache, the selected
        // employee ids and the page id and return a result map.
        Map<String, Object> resultMap = isSave
            ? onHoldService.saveOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList, pageId)
            : onHoldService.submitOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList, pageId);

        // 放回缓存中
        appCache.put(pageId, onholdInfoAppcheJSONObject);

        // 将创建的数据id放回界面并触发保存附件
        List<Long> savePkIds = (List<Long>)resultMap.get("SavePkIds");
        // Only the first saved id is used: it becomes the form's id and the owner of the temporary
        // attachments.
        if (null != savePkIds && !savePkIds.isEmpty()) {
            Map<String, Object> param = new HashMap<>(16);
            Long onHoldId = savePkIds.get(0);

            // The attachment call receives a JSON string holding the bill id and the page id.
            param.put(PKID, onHoldId);
            param.put(PAGEID, view.getPageId());
            // 保存附件
            AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(param));
            // 设置界面值
            view.getModel().setValue("id", onHoldId);
            DynamicObject onHoldInfo = queryOnHoldById(onHoldId);

            // After saving, the attachment ids are read back from the stored bill so the form
            // shows what was saved.
            DynamicObjectCollection objColl = (DynamicObjectCollection)onHoldInfo.get("attachment");
            Long[] attIds = new Long[objColl.size()];
            int index = 0;
            for (DynamicObject obj : objColl) {
                // Each attachment entry holds the attachment id under fbasedataid_id.
                attIds[index++] = obj.getLong("fbasedataid_id");
            }
            view.getModel().setValue("attachment", attIds);
            view.updateView("attachment");
        } else {
            // 没有保存的数据id，使用页面id做为参数
            AttachmentFieldServiceHelper.saveTempAttachments(view.getPageId());
        }

        // 根据结果显示操作结果
        showEditResultMsg(resultMap, isSave ? "donothing_save" : "donothing_formsubmit", view);

    }

    /**
     * Returns three texts keyed by the operation key plus _message, _operateName and
     * _operateSuccessTip; an unknown key gives empty strings under those keys.
     */
    public static Map<String, String> getEditContentByOperateKey(String operateKey) {
        Map<String, String> contentMap = new HashMap<>(16);
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";


        // Both delete keys share the same text keys, and so do the save and submit summaries; only
        // the operation name and success tip differ.
        switch (operateKey) {
            case "caltable_deleteentry": // 删除核算人员（caltable）停缓发
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。",
                    "OnHoldDetailHelper_2", "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发",
                    "OnHoldDetailHelper_3", "swc-hsas-business", new Object[0]);
                operateSuccessTip =
                    ResManager.loadKDString("删除成功",
                    "OnHoldDetailHelper_4", "swc-hsas-business", new Object[0]);
                break;
            case "salaryfile_deleteentry": // 根据薪资档案（salaryfile），删除停缓发
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。",
                    "OnHoldDetailHelper_2", "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发",
                    "OnHoldDetailHelper_3", "swc-hsas-business", new Object[0]);
                operateSuccessTip =
                    ResManager.loadKDString("删除成功",
                    "OnHoldDetailHelper_4", "swc-hsas-business", new Object[0]);
                break;
            case "donothing_save":// 保存
                message = ResManager.loadKDString("共选择{0}人({1}条停缓发记录)，{2}条成功，{3}条失败。",
                    "OnHoldDetailHelper_9", "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("保存停缓发",
                    "OnHoldDetailHelper_5", "swc-hsas-business", new Object[0]);
                operateSuccessTip =
                    ResManager.loadKDString("保存成功",
                    "OnHoldDetailHelper_6", "swc-hsas-business", new Object[0]);
                break;
            case "donothing_formsubmit":// 生效
                message = ResManager.loadKDString("共选择{0}人({1}条停缓发记录)，{2}条成功，{3}条失败。",
                    "OnHoldDetailHelper_9", "swc-hsas-business", new Object[0]);
                operateName = ResManager.loadKDString("生效停缓发",
                    "OnHoldDetailHelper_7", "swc-hsas-business", new Object[0]);
                operateSuccessTip =
                    ResManager.loadKDString("生效成功",
                    "OnHoldDetailHelper_8", "swc-hsas-business", new Object[0]);
                break;
            default:
                break;
        }
        // Prefixing the keys with the operation key lets showEditResultMsg read them with the same
        // prefix.
        contentMap.put(operateKey + "_message", message);
        contentMap.put(operateKey + "_operateName", operateName);
        contentMap.put(operateKey + "_operateSuccessTip", operateSuccessTip);
        return contentMap;

    }

    /**
     * Picks one of three outcomes from the service result: a success toast, a single error toast,
     * or a summary form that lists every error.
     */
    public static void showEditResultMsg(Map<String, Object> resultMap, String operateKey, IFormView view) {

        Map<String, String> contentByOperateKey = getEditContentByOperateKey(operateKey);

        // 返回通知信息
        @SuppressWarnings("unchecked")
        Set<String> errorMsgSet = (Set<String>)resultMap.get("errorMsgSet");

        // A result without an errorMsgSet counts as full success.
        if (errorMsgSet == null) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }

        List<String> errorMsgList = new ArrayList<>(errorMsgSet);
        // The counts are cast from the result map as Integer, so the service must store them as
        // Integer objects.
        Integer successCount = (Integer)resultMap.get("successCount");
        Integer totalRecordCount = (Integer)resultMap.get("totalRecordCount");
        Integer totalPersonCount = (Integer)resultMap.get("totalPersonCount");
        // An empty error set also counts as full success.
        if (errorMsgList.isEmpty()) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
        } else if (totalRecordCount == 1 && errorMsgList.size() == 1) {

            view.showErrorNotification(errorMsgList.get(0));
        } else {
            // Failures are total minus successes. Example for save: 4 people, 5 records, 3
            // successes gives the summary values 4, 5, 3 and 2 failures.
            int failCount = totalRecordCount - successCount;
            String message = MessageFormat.format(contentByOperateKey.get(operateKey + "_message"), totalPersonCount, totalRecordCount,
                successCount, failCount);

            // The operation name, formatted message and error list go to the shared operation
            // result form.
            FormShowParameter parameters = SWCShowFormServiceHelper
                .getOperationResultParameter(contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
            view.showForm(parameters);
        }

    }

    /**
     * 根据选择的员工，弹出薪资档案f7
     * @param formView
     */
    public static void openSalaryfileListF7(IFormView formView, String pluginName, Long personId) {

        // Finds the boids of the employee's enabled, audited salary files in datastatus 0/1/2,
        // with permission filters applied.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", "=", personId);
        personFilter.and(new QFilter("enable", "=", "1"));
        personFilter.and(new QFilter("status", "=", "C"));
        personFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1","2")));
        // 设置权限过滤器
        setAUthQFilter(personFilter, "hsas_salaryfile");

        // 按员工查询薪资档案boid
        DynamicObject[] salaryfileBoidColl = serviceHelper.query("employee.id,boid", new QFilter[] {personFilter});
        // The boids are then used as ids in the list filter, the same boid-to-id step used in
        // queryPersonRefSalaryListAssembleData.
        Set<Long> salaryBoidSet = new HashSet<>(16);
        for (DynamicObject salaryfileBoidObj : salaryfileBoidColl) {
            salaryBoidSet.add(salaryfileBoidObj.getLong("boid"));
        }

        // Opens the salary file list as a lookup; the true argument is passed on to
        // createShowListForm unchanged.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdsalaryfilef7", true);
        // Enabled and audited filters are ANDed onto the id filter for the list itself.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter qFilter = new QFilter("id", "in", salaryBoidSet);
        qFilter.and(auditFilter);
        qFilter.and(enableFilter);

        // 将已经添加的薪资档案过滤
        DynamicObjectCollection salaryEntryColl = formView.getModel().getEntryEntity("salaryentry");
        // Salary files already in the grid are excluded so the same file cannot be added twice.
        if (salaryEntryColl != null && salaryEntryColl.size() > 0) {
            Set<Long> salaryFileIdSet = new HashSet<Long>(salaryEntryColl.size());
            for (DynamicObject salaryEntryObj : salaryEntryColl) {
                Long salaryFileId = salaryEntryObj.getLong("salaryfileinfo.id");
                salaryFileIdSet.add(salaryFileId);
            }
            qFilter.and(new QFilter("id", "not in", salaryFileIdSet));
        }
        showParam.getListFilterParameter().setFilter(qFilter);

        // The close callback carries the plugin name and the action key hsas_onholdsalaryfilef7,
        // so the caller knows which list was closed.
        showParam.setCloseCallBack(new CloseCallBack(pluginName, "hsas_onholdsalaryfilef7"));
        formView.showForm(showParam);
    }

    // 序列化
    public static Object serialize(final Serializable value) {
        // Uses commons-lang3 Java serialization, so the value and everything it references must be
        // Serializable.
        return org.apache.commons.lang3.SerializationUtils.serialize(value);
    }

    // 反序列化
    public static Serializable deserialize(final byte[] value) {
        // A null array gives null; otherwise the bytes are deserialized and cast to Serializable.
        return value == null ? null : (Serializable)org.apache.commons.lang3.SerializationUtils.deserialize(value);
    }

    /**
     * 获取停缓发状态样式
     * 
     * @param onHoldStatus
     * @return
     */
    public static Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {

        // Returns a one-entry style map whose fc key holds a font colour.
        Map<String, Object> styleMap = new HashMap<>(2);
        String color = "#333333";
        // Each known status code, compared as a string, gets its own colour; any other value,
        // including null, keeps the default.
        if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
            color = "#276FF5";
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            color = "#FF991C";
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            color = "#FD6C6A";
        } else if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)) {
            color = "#999999";
        }

        styleMap.put("fc", color);
        return styleMap;
    }

    /**
     * 按第一个全角逗号之后的内容排序错误信息
     *
     * @methodName: errorMsgListSort
     * @param  errorMsgList
     * void
     */
    public static void errorMsgListSort(List<String> errorMsgList) {

        // Sorts in place, comparing each message from its first full-width comma onward, so the
        // text before the comma has no effect on the order.
        Collections.sort(errorMsgList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Every message must contain the full-width comma: indexOf returns -1 otherwise
                // and substring(-1) throws.
                String preErrroMsg = o1.substring(o1.indexOf('，'));
                String behindErrroMsg = o2.substring(o2.indexOf('，'));
                return preErrroMsg.compareTo(behindErrroMsg);
            }
        });

    }

    /**
     * 获取状态为2、3的停缓发中最早的开始日期
     * 
     * @methodName: getEarlistReleaseStartDate
     * @param  onHoldBillId
     * @return
     * Date
     */
    private static Date getEarlistReleaseStartDate(List<Long> onHoldBillId) {
        
        // Looks at the selected bills whose status is "2" or "3" and returns the earliest start
        // date among them, or null when none qualifies.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("id", "in", onHoldBillId);
        filter.and("status", "in", new String[] {"2","3"});
        DynamicObject[] onHoldBillColl = helper.query("startdate", new QFilter[] {filter});
        if (onHoldBillColl == null || onHoldBillColl.length == 0) {
            return null;
        }
        // Starts from the first row and keeps the earliest start date found so far.
        Date earlistDate = onHoldBillColl[0].getDate("startdate");
        for (int index = 1; index < onHoldBillColl.length; index++) {
            Date startDate = onHoldBillColl[index].getDate("startdate");
            if(startDate.before(earlistDate)) {
                earlistDate = startDate;
            }
        }
        return earlistDate;
    }

    /**
     * 弹出确认实际解缓发日期界面
     *
     * @methodName: confirmRelPerson
     * @param  view
     * @param  selectedRowsId
     * void
     */
    public static void confirmRelPerson(IFormView view, List<Long> selectedRowsId) {

        // Builds the modal dialog that asks for the actual release date.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholdactualreledate");
        // 设置安全校验标志
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        // When a date is found it is passed as a yyyy-MM-dd string under earlistStartDate;
        // otherwise the parameter is not set.
        Date earlistStartDate = getEarlistReleaseStartDate(selectedRowsId);
        if (earlistStartDate != null) {
            showParameter.setCustomParam("earlistStartDate", SWCDateTimeUtils.format(earlistStartDate, "yyyy-MM-dd"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("请输入实际解薪日期", "OnHoldBillHelper_21", "swc-hsas-business", new Object[0]));
        // Closing the dialog calls back the on-hold list plugin with the action key
        // donothing_release.
        showParameter.setCloseCallBack(new CloseCallBack(
            "kd.swc.hsas.formplugin.web.onhold.OnHoldBillList", "donothing_release"));
        view.showForm(showParameter);
    }

    /**
     * 确认停发薪资人员 弹出确认框
     *
     * @methodName: confirmStopPerson
     * @param  view
     * @param  selectedRowsId
     * void
     */
    public static void confirmStopPerson(IFormView view, List<Long> selectedRowsId) {

        // One selected bill gives a detailed confirm, several give a combined list of details, and
        // none shows nothing.
        int selectedSize = selectedRowsId.size();
        if (selectedSize == 1) {
            // The bill is loaded again so a bill deleted in the meantime shows an error instead of
            // a confirm.
            DynamicObject dynamicObject = queryOnHoldByPkId(selectedRowsId.get(0));
            if (dynamicObject == null) {
                view.showErrorNotification(ResManager.loadKDString("数据已不存在。", "OnHoldBillHelper_20", "swc-hsas-business", new Object[0]));
                return;
            }
            String personName = dynamicObject.getString("person.person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            String msg = null;
            // A bill tied to a calculation task names the task number; otherwise the message names
            // the salary file number.
            if (SWCStringUtils.isNotEmpty(calTaskNum)) {
                msg = ResManager.loadKDString("您将对{0}({1})的核算任务“{2}”数据进行终止发放。操作后对应的核算任务下该员工无法进行核算及发放，确认继续吗？",
                        "OnHoldBillHelper_17", "swc-hsas-business", new Object[] {personName, personNum, calTaskNum});
            } else {
                msg = ResManager.loadKDString("您将对{0}({1})的人员薪资档案“{2}”数据进行终止发放，确认继续吗？", "OnHoldBillHelper_18", "swc-hsas-business",
                        new Object[] {personName, personNum, salaryFileNum});
            }

            // Both paths use the callback key donothing_stoppay, so the list's confirm handler
            // gets the same action either way.
            view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_stoppay"));
            return;
        } else if (selectedSize > 1) {
            // The per-bill details go into the detail area of the confirm box below the general
            // warning.
            String tipsBeforeStopPay = getTipMsgBeforeOp(selectedRowsId);
            String msg = ResManager.loadKDString("您正在操作终止发放，操作后对应的核算任务数据及人员薪资档案无法进行核算及发放，确认继续吗？",
                    "OnHoldBillHelper_19", "swc-hsas-business", new Object[0]);
            view.showConfirm(msg, tipsBeforeStopPay, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("donothing_stoppay"));
        }
    }

    /**
     * 获取终止发放前的提示消息
     *
     * @methodName: getTipMsgBeforeOp
     * @param  selectedRowsId
     * @return
     * String
     */
    public static String getTipMsgBeforeOp(List<Long> selectedRowsId) {

        // Builds one line per bill, each ending in CRLF.
        StringBuilder tipBuilder = new StringBuilder();

        DynamicObject[] dynamicObjects = queryOnholdObjsByIdList(selectedRowsId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String personName = dynamicObject.getString("person.person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            // The start date is always formatted, while a missing end date shows as an empty
            // string.
            String startDate = SWCInteDateTimeUtil.formateDate(dynamicObject.getDate("startdate"));
            Date endDate = dynamicObject.getDate("enddate");
            String endDateStr = "";
            if (endDate != null) {
                endDateStr = SWCInteDateTimeUtil.formateDate(endDate);
            }

            // A non-null task number picks the task line with its start~end range; otherwise the
            // salary file line with only the start date.
            if (!SWCStringUtils.equals(null, calTaskNum)) {
                tipBuilder.append(MessageFormat.format(
                    ResManager.loadKDString("{0}（{1}）：核算任务（{2}）的停缓发区间“{3}~{4}”。", "OnHoldBillHelper_15", "swc-hsas-business", new Object[0]),
                    personName, personNum, calTaskNum, startDate, endDateStr));
                tipBuilder.append("\r\n");
            } else {
                tipBuilder.append(
                    MessageFormat.format(
                        ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）的停缓发开始日期{3}。", "OnHoldBillHelper_16", "swc-hsas-business",
                            new Object[0]),
                        personName, personNum, salaryFileNum, startDate));
                tipBuilder.append("\r\n");

            }
        }

        return tipBuilder.toString();
    }

    /**
     * 根据idList获取停缓发信息
     *
     * @methodName: queryOnholdObjsByIdList
     * @param  pKIdList
     * @return
     * DynamicObject[]
     */
    public static DynamicObject[] queryOnholdObjsByIdList(List<Long> pKIdList) {

        // Loads the person, task, salary file numbers and the date range used by
        // getTipMsgBeforeOp.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", pKIdList);
        String selectedProperties =
            "id,person.name,person.person.name,person.empnumber,caltask.number,salaryfile.number,startdate,enddate";
        return onHoldHelper.query(selectedProperties, new QFilter[] {qFilter});
    }

    /**
     * 根据pkId获取停缓发list
     *
     * @methodName: queryOnHoldsByIds
     * @param  pKIdList
     * @return
     * DynamicObject[]
     */
    public static DynamicObject[] queryOnHoldsByIds(List<Long> pKIdList) {

        // Loads the amount fields of the bills by id.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", pKIdList);
        String selectedProperties =
            "id,caltableid,caltask,calamount,calcurrency,payoutitem";
        return onHoldHelper.query(selectedProperties, new QFilter[] {qFilter});
    }

    /**
     * 停发各表(表头、表体-薪资档案、表体-核算人员、发放结果、分摊明细)
     *
     * @methodName: updateOnHoldReleaseStatus
     * @param  dynamicObjects
     * @param  newStatusCode
     * @param  actualReleaseDate
     * void
     */
    public static void updateOnHoldReleaseStatus(DynamicObject[] dynamicObjects, int newStatusCode,
            Date actualReleaseDate) {

        // Runs the release flavour of the status flow, writing actualReleaseDate along with the
        // status.
        int selectedSize = dynamicObjects.length;
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        Set<Long> updateCaltabIdSet = new HashSet<Long>(selectedSize);
        Set<Long> salaryFileIdSet = new HashSet<Long>(selectedSize);
        Set<Long> salaryFileIdSet2 = new HashSet<Long>(selectedSize);

        // 保存停发表头数据中薪资档案数据
        List<DynamicObject> onHoldSalaryFileObjList = new ArrayList<>(selectedSize);

        // 区分核算人员维度和薪资档案维度的停缓发
        for (DynamicObject onHoldObj : dynamicObjects) {
            Long calTableId = onHoldObj.getLong("caltableid");
            if (calTableId > 0) {
                calTableIdSet.add(calTableId);
                updateCaltabIdSet.add(calTableId);
                salaryFileIdSet2.add(onHoldObj.getLong("salaryfile.id"));
            } else {
                salaryFileIdSet.add(onHoldObj.getLong("salaryfile.id"));
                onHoldSalaryFileObjList.add(onHoldObj);
            }
        }
        // 补充核算人员维度停缓发的薪资档案下的全部核算人员
        Set<Long> queryCalPersonIdByFileIds = queryCalPersonIdByFileIds(salaryFileIdSet2);
        calTableIdSet.addAll(queryCalPersonIdByFileIds);
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();

        // Amounts are filled before the header update, and only when the new status is
        // STATUS_RELEASE.
        updateOnHoldBillReleaseCalAmount(dynamicObjects, newStatusCode, calTableIdSet);

        // 修改停发表头
        updateOnHoldBillReleaseStatus(dynamicObjects, newStatusCode, currDate, userId, actualReleaseDate);
        // 修改停发表体-薪资档案数据
        updateOnHoldFileReleaseStatus(salaryFileIdSet, onHoldSalaryFileObjList, newStatusCode, currDate, userId, actualReleaseDate);
        // 修改停发表体-核算人员数据(薪资档案维度)
        if (salaryFileIdSet.size() > 0) {
            // Calculation persons of salary-file bills are updated by date rules, and the returned
            // status per person is pushed to their pay and allocation details.
            Map<Long, String> calPersonOnHoldMap =
                updateCalTableStatusBySalaryFile(salaryFileIdSet, newStatusCode, onHoldSalaryFileObjList, actualReleaseDate);
            if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
                updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, newStatusCode);
                updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
            }

        }

        // 没有核算人员数据，返回
        if (CollectionUtils.isEmpty(calTableIdSet)) {
            // Without any calculation person ids the calculation-person part ends here.
            return;
        }
        // With a release date each person's status depends on its task start date; without one
        // every person takes the new status directly.
        if (actualReleaseDate != null) {

            // 修改停发表体-核算人员数据
            Map<Long, String> calPersonOnHoldMap = new HashMap<>(updateCaltabIdSet.size());
            updateCalTableReleaseStatus(updateCaltabIdSet, newStatusCode, actualReleaseDate, calPersonOnHoldMap);
            updatePayDetailReleaseStatus(updateCaltabIdSet, currDate, userId, newStatusCode, calPersonOnHoldMap);
            updateAllotDetailReleaseStatus(updateCaltabIdSet, currDate, userId, newStatusCode, calPersonOnHoldMap);

        } else {
            updateCalTableStatus(updateCaltabIdSet, newStatusCode);
            // 修改发放结果停缓发状态
            updatePayDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
            // 修改分摊人员停缓发状态
            updateAllotDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);

        }

    }

    /**
     * 停发各表(表头、表体-薪资档案、表体-核算人员、发放结果、分摊明细)
     *
     * @methodName: updateOnHoldStatus
     * @param  dynamicObjects
     * @param  newStatusCode
     * void
     */
    public static void updateOnHoldStatus(DynamicObject[] dynamicObjects, int newStatusCode) {

        // Same flow as updateOnHoldReleaseStatus without a release date: the header only gets
        // status, time and user.
        int selectedSize = dynamicObjects.length;
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        Set<Long> updateCaltabIdSet = new HashSet<Long>(selectedSize);
        Set<Long> salaryFileIdSet = new HashSet<Long>(selectedSize);
        Set<Long> salaryFileIdSet2 = new HashSet<Long>(selectedSize);

        // 保存停发表头数据中薪资档案数据
        List<DynamicObject> onHoldSalaryFileObjList = new ArrayList<>(selectedSize);

        // 区分核算人员维度和薪资档案维度的停缓发
        for (DynamicObject onHoldObj : dynamicObjects) {
            // Splits the bills the same way: caltableid > 0 for calculation person bills,
            // everything else by salary file.
            Long calTableId = onHoldObj.getLong("caltableid");
            if (calTableId > 0) {
                calTableIdSet.add(calTableId);
                updateCaltabIdSet.add(calTableId);
                salaryFileIdSet2.add(onHoldObj.getLong("salaryfile.id"));
            } else {
                salaryFileIdSet.add(onHoldObj.getLong("salaryfile.id"));
                onHoldSalaryFileObjList.add(onHoldObj);
            }
        }
        // 补充核算人员维度停缓发的薪资档案下的全部核算人员
        Set<Long> queryCalPersonIdByFileIds = queryCalPersonIdByFileIds(salaryFileIdSet2);
        calTableIdSet.addAll(queryCalPersonIdByFileIds);
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();

        // The release amount is only written when newStatusCode is STATUS_RELEASE; other statuses
        // return inside that method at once.
        updateOnHoldBillReleaseCalAmount(dynamicObjects, newStatusCode, calTableIdSet);
        // 修改停发表头
        updateOnHoldBillStatus(dynamicObjects, newStatusCode, currDate, userId);
        // 修改停发表体-薪资档案数据
        updateOnHoldFileStatus(salaryFileIdSet, onHoldSalaryFileObjList, newStatusCode, currDate, userId);
        // 修改停发表体-核算人员数据(薪资档案维度)
        if (salaryFileIdSet.size() > 0) {
            // Passing null as release date makes overlapping persons take the new status directly.
            Map<Long, String> calPersonOnHoldMap =
                updateCalTableStatusBySalaryFile(salaryFileIdSet, newStatusCode, onHoldSalaryFileObjList, null);
            if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
                updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, newStatusCode);
                updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
            }

        }

        // 没有核算人员数据，返回
        if (CollectionUtils.isEmpty(calTableIdSet)) {
            return;
        }
        // Calculation person bills always set their own persons to the new status, then pay and
        // allocation details follow.
        updateCalTableStatus(updateCaltabIdSet, newStatusCode);
        // 修改发放结果停缓发状态
        updatePayDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
        // 修改分摊人员停缓发状态
        updateAllotDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
    }

    /**
     * 修改停发表头
     *
     * @methodName: updateOnHoldBillReleaseStatus
     * @param  dynamicObjects
     * @param  newStatusCode
     * @param  currDate
     * @param  currUserId
     * @param  actualReleaseDate
     * void
     */
    public static void updateOnHoldBillReleaseStatus(DynamicObject[] dynamicObjects, int newStatusCode, Date currDate,
            Long currUserId, Date actualReleaseDate) {

        // Sets status, actual release date, modify time and modifier on the given objects, then
        // writes them in one update.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", newStatusCode);
            dynamicObject.set("actualreleasedate", actualReleaseDate);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", currUserId);
        }
        onHoldHelper.update(dynamicObjects);
    }
    
    /**
     * 修改停发表头
     *
     * @methodName: updateOnHoldBillStatus
     * @param  dynamicObjects
     * @param  newStatusCode
     * @param  currDate
     * @param  currUserId
     * void
     */
    public static void updateOnHoldBillStatus(DynamicObject[] dynamicObjects, int newStatusCode, Date currDate,
            Long currUserId) {

        // Same as the release variant but leaves actualreleasedate unchanged.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", newStatusCode);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", currUserId);
        }
        onHoldHelper.update(dynamicObjects);
    }

    /**
     * 解缓发时更新停发表头的核算金额和币别
     *
     * @methodName: updateOnHoldBillReleaseCalAmount
     * @param  dynamicObjects
     * @param  newStatusCode
     * @param  calPersonIdSet
     * void
     */
    public static void updateOnHoldBillReleaseCalAmount(DynamicObject[] dynamicObjects, int newStatusCode,
            Set<Long> calPersonIdSet) {
        // Only a release with at least one calculation person id fills the release amount;
        // otherwise nothing is queried or written.
        if (OnHoldStatusEnum.STATUS_RELEASE.getCode() != newStatusCode || calPersonIdSet.isEmpty()) {
            return;
        }
        int calPersonLen = dynamicObjects.length;
        List<Long> calRuleIdList = new ArrayList<Long>(calPersonLen);
        List<Long> payRollGroupVids = new ArrayList<Long>(calPersonLen);
        // Collects rule and payroll group versions from the bills so each lookup runs once.
        for (DynamicObject dynamicObject : dynamicObjects) {
            long calRuleVid = dynamicObject.getLong("caltask.calrulev.id");
            Long payRollGroupVid = dynamicObject.getLong("caltask.payrollgroupv.id");
            calRuleIdList.add(calRuleVid);
            payRollGroupVids.add(payRollGroupVid);
        }
        Map<String, String> calRuleNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(calRuleIdList);
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap =
            queryPayRollGroupIdRefPayRollGroupObjMap(payRollGroupVids);
        List<Long> calTableIds = new ArrayList<Long>(calPersonIdSet.size());
        // Fills calTableIds as a side effect and returns the calculation person id to result id
        // map used below.
        Map<String, String> calPersonTableIdMap = queryCalTableIdsByCalPersonId(calPersonIdSet, calTableIds);
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIds);

        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Each bill gets the net salary amount and currency of its calculation person's result.
        for (DynamicObject dynamicObject : dynamicObjects) {
            long calRuleVid = dynamicObject.getLong("caltask.calrulev.id");
            Long payRollGroupVid = dynamicObject.getLong("caltask.payrollgroupv.id");
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupVid);
            // Salary file bills have caltableid 0, which is usually not in the map, so calTable is
            // null and both fields are set to null.
            DynamicObject calTable =
                calTableIdRefCalTableObjMap.get(calPersonTableIdMap.get(dynamicObject.getString("caltableid")));
            Map<String, String> actualSalaryInfoMap =
                getNetSalaryAmountInfo(calRuleVid, calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
            // 核算金额
            dynamicObject.set("releasecalamount", actualSalaryInfoMap.get("calAmount"));
            // 核算币别
            dynamicObject.set("calcurrency", actualSalaryInfoMap.get("calcurrency"));

        }
        // All bills are written, including those whose amount came back empty.
        onHoldHelper.update(dynamicObjects);
    }

    /**
     * Maps calculation person id to calresultid, both as strings, and adds each calresultid as a
     * Long to the caller's list.
     */
    private static Map<String, String> queryCalTableIdsByCalPersonId(Set<Long> calPersonIdSet, List<Long> calTableIds) {
        // 核算人员id -> 核算结果id
        Map<String, String> calPersonTableIdMap = Maps.newHashMapWithExpectedSize(calPersonIdSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersonDys = helper.query("id, calresultid",
            new QFilter("id", "in", calPersonIdSet).toArray());
        for (DynamicObject calPersonDy : calPersonDys) {
            calPersonTableIdMap.put(calPersonDy.getString("id"), calPersonDy.getString("calresultid"));
            calTableIds.add(calPersonDy.getLong("calresultid"));
        }
        return calPersonTableIdMap;
    }

    /**
     * 修改停发表体-薪资档案数据
     *
     * @methodName: updateOnHoldFileReleaseStatus
     * @param  salaryFileIdSet
     * @param  onHoldSalaryFileObjList
     * @param  newStatusCode
     * @param  currDate
     * @param  currUserId
     * @param  actualReleaseDate
     * void
     */
    public static void updateOnHoldFileReleaseStatus(Set<Long> salaryFileIdSet,
            List<DynamicObject> onHoldSalaryFileObjList, int newStatusCode, Date currDate, Long currUserId,
            Date actualReleaseDate) {

        // Nothing to do only when both the id set and the bill list are empty.
        if (salaryFileIdSet.isEmpty() && onHoldSalaryFileObjList.isEmpty()) {
            return;
        }

        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");

        // Loads all on-hold file rows of the salary files; each bill is then matched to one row.
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);

        DynamicObject[] onHoldFileObjs = onHoldFileHelper.query(
            "id,status,startdate,enddate,salaryfile.id,createtime,modifytime,modifier,actualreleasedate",
            new QFilter[] {salaryFileIdFilter});

        // Rows are keyed by salary file id plus start date plus end date, keeping the latest
        // created row per key.
        Map<String, DynamicObject> result = buildResultMap(onHoldFileObjs);

        StringBuilder key = new StringBuilder();

        for (DynamicObject dynamicObject : onHoldSalaryFileObjList) {

            Date onHoldBillStartDate = dynamicObject.getDate("startdate");
            Date onHoldBillEndDate = dynamicObject.getDate("enddate");
            String onHoldBillSalFileId = dynamicObject.getString("salaryfile.id");
            // The key is rebuilt the same way as in buildResultMap, so a bill matches only a row
            // with the same salary file and identical dates.
            key.delete(0, key.length());
            key.append(onHoldBillSalFileId);
            key.append(onHoldBillStartDate);
            key.append(onHoldBillEndDate);
            DynamicObject onHoldFileObj = result.get(key.toString());
            // A bill with no matching file row is skipped.
            if (SWCObjectUtils.isEmpty(onHoldFileObj)) {
                continue;
            }
            onHoldFileObj.set("status", newStatusCode);
            onHoldFileObj.set("actualreleasedate", actualReleaseDate);
            onHoldFileObj.set("modifytime", currDate);
            onHoldFileObj.set("modifier", currUserId);

        }
        // All loaded rows are written, including those left unchanged.
        onHoldFileHelper.update(onHoldFileObjs);
    }

    /**
     * 修改停发表体-薪资档案数据
     * 
     * @methodName: updateOnHoldFileStatus
     * @param salaryFileIdSet
     * @param onHoldSalaryFileObjList
     * @param newStatusCode
     * @param currDate
     * @param currUserId void
     */
    public static void updateOnHoldFileStatus(Set<Long> salaryFileIdSet,
        List<DynamicObject> onHoldSalaryFileObjList, int newStatusCode, Date currDate, Long currUserId) {

        // Same matching as updateOnHoldFileReleaseStatus, without the actual release date.
        if (salaryFileIdSet.isEmpty() && onHoldSalaryFileObjList.isEmpty()) {
            return;
        }

        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");

        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);

        DynamicObject[] onHoldFileObjs = onHoldFileHelper.query(
            "id,status,startdate,enddate,salaryfile.id,createtime,modifytime,modifier", new QFilter[] {salaryFileIdFilter});

        Map<String, DynamicObject> result = buildResultMap(onHoldFileObjs);

        StringBuilder key = new StringBuilder();

        for (DynamicObject dynamicObject : onHoldSalaryFileObjList) {

            Date onHoldBillStartDate = dynamicObject.getDate("startdate");
            Date onHoldBillEndDate = dynamicObject.getDate("enddate");
            String onHoldBillSalFileId = dynamicObject.getString("salaryfile.id");
            key.delete(0, key.length());
            key.append(onHoldBillSalFileId);
            key.append(onHoldBillStartDate);
            key.append(onHoldBillEndDate);
            // Found by salary file id plus start and end date string; unmatched bills change
            // nothing.
            DynamicObject onHoldFileObj = result.get(key.toString());
            if (SWCObjectUtils.isEmpty(onHoldFileObj)) {
                continue;
            }
            onHoldFileObj.set("status", newStatusCode);
            onHoldFileObj.set("modifytime", currDate);
            onHoldFileObj.set("modifier", currUserId);

        }
        // Writes every loaded row in one update.
        onHoldFileHelper.update(onHoldFileObjs);
    }

    /**
     * 按薪资档案+开始日期+结束日期分组，保留创建时间最晚的记录
     *
     * @methodName: buildResultMap
     * @param onHoldFileObjs
     * @return
     * Map<String,DynamicObject>
     */
    public static Map<String, DynamicObject> buildResultMap(DynamicObject[] onHoldFileObjs) {
        // The key joins the salary file id with the Date.toString of start and end; a null end
        // date appends "null", so an open period still gets a stable key.
        Map<String, DynamicObject> result = new HashMap<>(onHoldFileObjs.length);
        StringBuilder key = new StringBuilder();
        for (DynamicObject onHoldFileObj : onHoldFileObjs) {
            key.delete(0, key.length());
            Date onHoldFileStartDate = onHoldFileObj.getDate("startdate");
            Date onHoldFileEndDate = onHoldFileObj.getDate("enddate");
            String onHoldFileSalFileId = onHoldFileObj.getString("salaryfile.id");
            key.append(onHoldFileSalFileId);
            key.append(onHoldFileStartDate);
            key.append(onHoldFileEndDate);
            // The first row seen for a key is kept; a later one replaces it only when its
            // createtime is later.
            if (SWCObjectUtils.isEmpty(result.get(key.toString()))) {
                result.put(key.toString(), onHoldFileObj);
            } else {
                Date createTimeOld = result.get(key.toString()).getDate("createtime");
                Date createTimeNew = onHoldFileObj.getDate("createtime");
                if (createTimeOld.before(createTimeNew)) {
                    result.put(key.toString(), onHoldFileObj);
                }
            }

        }
        return result;
    }

    /**
     * 修改停发表体(解缓发)-核算人员数据
     * @param calTableIdSet
     * @param newStatusCode
     * @param actualReleaseDate
     * @param calPersonOnHoldMap
     * void
     */
    public static void updateCalTableReleaseStatus(Set<Long> calTableIdSet, int newStatusCode,
        Date actualReleaseDate, Map<Long, String> calPersonOnHoldMap) {

        // Loads the calculation persons and their task start dates for a release.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects =
            calTableHelper.query("id,onholdstatus,caltask.STARTDATE,caltask.id,salaryfile.id",
                new QFilter[] {new QFilter("id", "in", calTableIdSet)});

        // Without persons the map stays empty, and the pay and allocation release updates then
        // fall back to newStatusCode.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // 停缓发变更数据集合
        List<Map<String, Object>> statusChangeList = new ArrayList<>(calTableIdSet.size());

        for (DynamicObject obj : dynamicObjects) {

            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "2");

            // The task start date is compared with the release date; both must be non-null here.
            Date calTaskStartDate = obj.getDate("caltask.STARTDATE");
            // 核算任务开始日期不早于实际解缓发日期时，清空停缓发状态
            if (calTaskStartDate.getTime() >= actualReleaseDate.getTime()) {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", ' ');
                statusChangeList.add(statusChangeMap);

                obj.set("onholdstatus", ' ');
                // The caller's map receives " " for cleared persons and the code string for the
                // rest; the pay and allocation detail release updates read it.
                calPersonOnHoldMap.put(obj.getLong("id"), " ");
            } else {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);

                obj.set("onholdstatus", newStatusCode);
                calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
            }
        }
        // All persons are written, then the change events are saved.
        calTableHelper.update(dynamicObjects);
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
    }

    /**
     * 修改停发表体-核算人员数据
     *
     * @methodName: updateCalTableStatus
     * @param calTableIdSet
     * @param newStatusCode void
     */
    public static void updateCalTableStatus(Set<Long> calTableIdSet, int newStatusCode) {

        // Sets every given calculation person to newStatusCode and logs one change event per
        // person with onHoldType "2".
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus,caltask.id,salaryfile.id",
            new QFilter[] {new QFilter("id", "in", calTableIdSet)});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // 停缓发变更数据集合
        List<Map<String, Object>> statusChangeList = new ArrayList<>(calTableIdSet.size());

        for (DynamicObject obj : dynamicObjects) {
            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "2");

            String oldOnHoldStatus = obj.getString("onholdstatus");
            statusChangeMap.put("beforeStatus", oldOnHoldStatus);
            statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
            statusChangeList.add(statusChangeMap);

            obj.set("onholdstatus", newStatusCode);
        }
        // One update for all persons, then one batch of events.
        calTableHelper.update(dynamicObjects);
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
    }

    /**
     * 修改停发表体-核算人员数据(薪资档案维度)
     *
     * @methodName: updateCalTableStatusBySalaryFile
     * @param salaryFileIdSet
     * @param newStatusCode
     * @param onHoldSalaryFileObjList
     * @param actualReleaseDate
     * @return
     * Map<Long,String>
     */
    public static Map<Long, String> updateCalTableStatusBySalaryFile(Set<Long> salaryFileIdSet, int newStatusCode,
        List<DynamicObject> onHoldSalaryFileObjList, Date actualReleaseDate) {

        // The returned map holds the status given to each updated person, so callers can copy it
        // to pay and allocation details.
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(salaryFileIdSet.size());
        // 查询薪资档案已按核算任务停缓发的记录，这些核算任务下的核算人员不做处理
        SWCDataServiceHelper onHoldBillHepler = new SWCDataServiceHelper("hsas_onholdbill");
        // Task-bound bills of these salary files are found first; persons under those tasks keep
        // the status set by their own bills.
        QFilter onHoldFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        // 排除核算任务为空的记录
        onHoldFilter.and("caltask.id", ">", 0);
        DynamicObject[] onHoldTaskInfos =
            onHoldBillHepler.query("caltask.id,salaryfile.id", new QFilter[] {onHoldFilter});

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // Loads every calculation person of the salary files with task start and end dates.
        DynamicObject[] dynamicObjects = calTableHelper.query(
            "id,onholdstatus,caltask.STARTDATE,caltask.ENDDATE,caltask.id,salaryfile",
            new QFilter[] {new QFilter("salaryfile.id", "in", salaryFileIdSet)});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return calPersonOnHoldMap;
        }

        // 薪资档案id -> 已停缓发的核算任务id集合
        Map<Long, Set<Long>> onHoldTaskMap = new HashMap<>(16);
        // Builds salary file id to task ids with their own bills; a task bill of a file shields
        // every person of that task and file.
        if (onHoldTaskInfos != null && onHoldTaskInfos.length > 0) {
            for (DynamicObject onHoldTaskInfo : onHoldTaskInfos) {
                Long salaryFileId = onHoldTaskInfo.getLong("salaryfile.id");
                Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                }
                Long calTaskId = onHoldTaskInfo.getLong("caltask.id");
                calTaskIdSet.add(calTaskId);
                onHoldTaskMap.put(salaryFileId, calTaskIdSet);
            }

        }

        // 薪资档案停缓发开始日期
        Map<Long, Date> onHoldStartDateMap = new HashMap<>(onHoldSalaryFileObjList.size());
        // Start date per salary file; if one file has several bills in the list, the last one
        // wins.
        for (DynamicObject onHoldSalaryFileObj : onHoldSalaryFileObjList) {
            Long salaryFileId = onHoldSalaryFileObj.getLong("salaryfile.id");
            Date onHoldStartDate = onHoldSalaryFileObj.getDate("startdate");
            onHoldStartDateMap.put(salaryFileId, onHoldStartDate);
        }
        // 核算人员停缓发状态变化集合
        List<Map<String, Object>> statusChangeList = new ArrayList<>(salaryFileIdSet.size());

        for (DynamicObject obj : dynamicObjects) {

            Long salaryFileId = obj.getLong("salaryfile.id");
            Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
            // Persons under a task with its own bill are skipped with no event.
            if (calTaskIdSet != null && calTaskIdSet.size() > 0) {
                Long calTaskId = obj.getLong("caltask.id");
                // 该核算任务已按核算人员停缓发，跳过
                if (calTaskIdSet.contains(calTaskId)) {
                    continue;
                }
            }

            // Persons of salary files without a start date in the list, or with a task lacking an
            // end date, are left unchanged.
            Date onHoldStartDate = onHoldStartDateMap.get(salaryFileId);
            if (onHoldStartDate == null) {
                continue;
            }

            Date taskEndDate = obj.getDate("caltask.ENDDATE");
            if (taskEndDate == null) {
                continue;
            }

            Map<String, Object> statusChangeMap = new HashMap<>(16);
            statusChangeMap.put("calPersonId", obj.getLong("id"));
            statusChangeMap.put("calTaskId", obj.getLong("caltask.id"));
            statusChangeMap.put("salaryFileId", obj.getLong("salaryfile.id"));
            statusChangeMap.put("onHoldType", "1");

            // A hold that starts after the task ends does not touch the task, so the status is
            // cleared to ' ' whatever the new status.
            if (onHoldStartDate.getTime() > taskEndDate.getTime()) {
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", ' ');
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", ' ');
                calPersonOnHoldMap.put(obj.getLong("id"), " ");
                continue;
            }

            // 解缓发
            if (actualReleaseDate != null) {
                // 核算任务开始日期早于实际解缓发日期且结束日期不早于停缓发开始日期时，设置为新状态，否则置空
                Date taskStartDate = obj.getDate("caltask.STARTDATE");
                if (taskStartDate == null) {
                    continue;
                }
                // Example: hold start S and release R; a task from before R ending on or after S
                // keeps the status, a task starting at R or later is cleared.
                if ((taskStartDate.getTime() < actualReleaseDate.getTime()) && (taskEndDate.getTime() >= onHoldStartDate.getTime())) {
                    String oldOnHoldStatus = obj.getString("onholdstatus");
                    statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                    statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                    statusChangeList.add(statusChangeMap);
                    obj.set("onholdstatus", newStatusCode);
                    calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
                } else {
                    String oldOnHoldStatus = obj.getString("onholdstatus");
                    statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                    statusChangeMap.put("afterStatus", ' ');
                    statusChangeList.add(statusChangeMap);
                    obj.set("onholdstatus", ' ');
                    calPersonOnHoldMap.put(obj.getLong("id"), " ");
                }
            } else {
                // Without a release date every overlapping person takes the new status.
                String oldOnHoldStatus = obj.getString("onholdstatus");
                statusChangeMap.put("beforeStatus", oldOnHoldStatus);
                statusChangeMap.put("afterStatus", String.valueOf(newStatusCode));
                statusChangeList.add(statusChangeMap);
                obj.set("onholdstatus", newStatusCode);
                calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
            }


        }
        // All loaded persons are written back, including skipped ones, then events are saved.
        calTableHelper.update(dynamicObjects);
        // 保存停缓发状态变化事件数据
        if (statusChangeList.size() > 0) {
            addCalPersonOnHoldStatusChangeEvent(statusChangeList);
        }
        return calPersonOnHoldMap;
    }

    /**
     * 根据薪资档案查询核算人员id
     * @param salaryFileIdSet
     * @return
     */
    private static Set<Long> queryCalPersonIdByFileIds(Set<Long> salaryFileIdSet) {


        // Returns the ids of every calculation person under the given salary files, whatever their
        // status.
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);

        // queryOriginalArray is used with only the id column; the result may be null, which is
        // checked.
        DynamicObject[] objects = onHoldFileHelper.queryOriginalArray("id", salaryFileIdFilter.toArray());
        Set<Long>  calPersonIds = new HashSet<>(16);
        if(objects!= null && objects.length > 0){
            for (DynamicObject object : objects) {
                calPersonIds.add(object.getLong("id"));
            }
        }

        return calPersonIds;
    }

    /**
     * 修改发放结果停缓发状态
     *
     * @methodName: updatePayDetailReleaseStatus
     * @param calPersonIdSet
     * @param currDate
     * @param currUserId
     * @param newStatusCode
     * @param calPersonOnHoldMap
     * void
     */
    public static void updatePayDetailReleaseStatus(Set<Long> calPersonIdSet, Date currDate, Long currUserId,
                                                    int newStatusCode, Map<Long, String> calPersonOnHoldMap) {

        // Release variant: each pay detail takes its person's status from the map, or
        // newStatusCode when the map has none.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdSet);
        // Details already ABANDON are excluded, so they keep their abandoned flags and status.
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects =
                payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres,calpersonid",
                        new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // A person missing from the map gets newStatusCode; one cleared to " " by the date
            // rules keeps the blank.
            if(SWCStringUtils.isNotEmpty(onHoldStatus)){
                obj.set("onholdstatus", onHoldStatus);
            }else {
                obj.set("onholdstatus", newStatusCode);
            }
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            // Moving to ABANDON also marks the detail abandoned with the PAY_RELIEF_UNAUDIT reason
            // text.
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", true);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }


    /**
     * 修改发放结果停缓发状态
     * 
     * @methodName: updatePayDetailStatus
     * @param calPersonIdSet
     * @param currDate
     * @param currUserId
     * @param newStatusCode void
     */
    public static void updatePayDetailStatus(Set<Long> calPersonIdSet, Date currDate, Long currUserId, int newStatusCode) {

        // Sets every matching pay detail to newStatusCode and stamps time and user.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres",
            new QFilter[] {qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            // ABANDON also marks the detail abandoned with the PAY_RELIEF_UNAUDIT reason.
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", true);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 修改发放结果停缓发状态
     * 
     * @methodName: updatePayDetailStatusBySalaryFile
     * @param salaryFileIdSet
     * @param currDate
     * @param currUserId
     * @param newStatusCode void
     */
    public static void updatePayDetailStatusBySalaryFile(Set<Long> salaryFileIdSet, Date currDate, Long currUserId, int newStatusCode) {

        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Matches pay details through salaryfilehis.id rather than salaryfile.id, so the ids
        // passed must be the ones that column holds.
        QFilter qFilter = new QFilter("salaryfilehis.id", "in", salaryFileIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres",
            new QFilter[] {qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            // The abandon fields are set only when the new status is ABANDON.
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", true);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 修改发放结果停缓发状态(人员维度)
     *
     * @methodName: updatePayDetailStatusByCalPerson
     * @param calPersonOnHoldMap
     * @param currDate
     * @param currUserId
     * @param newStatusCode void
     */
    public static void updatePayDetailStatusByCalPerson(Map<Long, String> calPersonOnHoldMap, Date currDate, Long currUserId, int newStatusCode) {

        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Matches pay details by calculation person id from the map's keys.
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres,calpersonid",
                new QFilter[] {qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // The status comes from the map, while the abandon decision uses newStatusCode, so a
            // person cleared to " " is still marked abandoned when newStatusCode is ABANDON.
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", true);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }


    /**
     * 修改分摊明细停缓发状态
     *
     * @methodName: updateAllotDetailReleaseStatus
     * @param calTableIdSet
     * @param currDate
     * @param currUserId
     * @param newStatusCode
     * @param calPersonOnHoldMap
     */
    public static void updateAllotDetailReleaseStatus(Set<Long> calTableIdSet, Date currDate, Long currUserId,
                                                      int newStatusCode, Map<Long, String> calPersonOnHoldMap) {

        // Release variant for allocation details: the map's status wins, otherwise newStatusCode.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier,caltableid",
                new QFilter[]{qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            // Persons missing from the map take newStatusCode.
            if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                obj.set("onholdstatus", onHoldStatus);
            } else {
                obj.set("onholdstatus", newStatusCode);
            }
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 修改分摊明细停缓发状态
     * 
     * @methodName: updateAllotDetailStatus
     * @param calTableIdSet
     * @param currDate
     * @param currUserId
     * @param newStatusCode void
     */
    public static void updateAllotDetailStatus(Set<Long> calTableIdSet, Date currDate, Long currUserId, int newStatusCode) {

        // Sets every non-abandoned allocation detail of the persons to newStatusCode.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 修改分摊明细停缓发状态
     * 
     * @methodName: updateAllotDetailStatusBySalaryFile
     * @param salaryFileIdSet
     * @param currDate
     * @param currUserId
     * @param newStatusCode void
     */
    public static void updateAllotDetailStatusBySalaryFile(Set<Long> salaryFileIdSet, Date currDate, Long currUserId, int newStatusCode) {

        // Same as updateAllotDetailStatus but matched by salary file id.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[] {qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 修改分摊明细停缓发状态
     *
     * @methodName: updateAllotDetailStatusByCalPerson
     * @param calPersonOnHoldMap
     * @param currDate
     * @param currUserId
     */
    public static void updateAllotDetailStatusByCalPerson(Map<Long, String> calPersonOnHoldMap, Date currDate, Long currUserId) {

        // Each allocation detail copies its person's status from the map; ABANDON details are
        // skipped by the filter.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", "in", calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier,caltableid", new QFilter[] {qFilter});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 根据单据实体查询停缓发列表数据
     * 
     * @param dataEntities
     * @return
     */
    public static DynamicObject[] queryOnHoldByDataEntities(DynamicObject[] dataEntities) {

        // Reloads the bills from the ids of the given entities so the status flows work on stored
        // values.
        Set<Object> onHoldIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            onHoldIdSet.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", onHoldIdSet);

        // These are the columns the status flows read: caltableid and salaryfile for the split,
        // dates for the file match, versions for the release amount.
        String selectProperties =
            "id,status,salaryfile,caltableid,modifytime,modifier,startdate,enddate,caltask.calrulev.id,caltask.payrollgroupv.id"
                + ",releasecalamount,calcurrency";

        return helper.query(selectProperties, new QFilter[] {qFilter});
    }

    /**
     * 根据停缓发id查询停缓发列表数据
     *
     * @param onHoldIdSet
     * @return
     */
    public static DynamicObject[] queryOnHoldByDataByIdSet(Set<Long> onHoldIdSet) {

        // Same load as queryOnHoldByDataEntities plus actualreleasedate.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", onHoldIdSet);

        String selectProperties =
                "id,status,salaryfile,caltableid,modifytime,modifier,startdate,enddate,caltask.calrulev.id,caltask.payrollgroupv.id"
                        + ",releasecalamount,calcurrency,actualreleasedate";

        return helper.query(selectProperties, new QFilter[] {qFilter});
    }

    // 获取key排好序的map
    public static Map<String, List<String>> getKeySortedMap(LinkedHashMap<String, List<String>> dataMap) {
        // Keys are sorted as strings, so "10" comes before "9"; the LinkedHashMap keeps that
        // order.
        Map<String, List<String>> sortedLinkedMap = new LinkedHashMap<>();
        dataMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(map -> {
            List<String> list = sortedLinkedMap.put(map.getKey(), map.getValue());
        });
        return sortedLinkedMap;
    }

    // 合并map的全部值
    public static List<String> mergeMapValues(Map<String, List<String>> dataMap) {
        // Joins every list in the map's iteration order; a null or empty map gives an empty list.
        List<String> errorList = new ArrayList<>(10);
        if(dataMap == null || dataMap.isEmpty()){
            return errorList;
        }

        for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
            errorList.addAll(entry.getValue());
        }
        return errorList;
    }

    /**
     * Builds grid rows for calculation persons; the column order added below must match the order
     * of each addRow array.
     */
    public static TableValueSetter getSetter(DynamicObject[] calPersonArr) {
        TableValueSetter setter = new TableValueSetter();
        String itemField = "caltableinfo";
        String onholdStauts = "caltableonholdstatus";
        String caltableorgname = "orgname";
        String payItemField = "calpayoutitem";
        String calAmountField = "caltableamount";
        //实发合计对应的核算金额
        String calTableCalAmount = "caltablecalamount";
        String payrollDate = "payrolldate";
        String startDate = "caltablestartdate";
        String endDate = "caltableenddate";
        String calCount = "calcount";
        String calTaskNumber = "caltaskent";
        String calTableSalaryFileNumber = "salaryfileent";
        String calcurrency = "caltablecalcurrency";
        // Thirteen fields are added, and each row below supplies exactly thirteen values in this
        // order.
        setter.addField(itemField);
        setter.addField(onholdStauts);
        setter.addField(caltableorgname);
        setter.addField(payItemField);
        setter.addField(calAmountField);
        setter.addField(calTableCalAmount);
        setter.addField(payrollDate);
        setter.addField(startDate);
        setter.addField(endDate);
        setter.addField(calCount);
        setter.addField(calTaskNumber);
        setter.addField(calTableSalaryFileNumber);
        setter.addField(calcurrency);

        // 收集核算规则版本、核算结果id、核算组版本
        int calPersonLen = calPersonArr.length;
        Map<Long, Long> calPersonIdRefCalRuleVidMap = Maps.newHashMapWithExpectedSize(calPersonLen);
        List<Long> calTableIdList = new ArrayList<Long>(calPersonLen);
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = Maps.newHashMapWithExpectedSize(calPersonLen);
        // The first pass collects rule versions, result ids and payroll group versions so each
        // lookup runs once.
        for (DynamicObject calPersonObj : calPersonArr) {
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            Long calTableId = calPersonObj.getLong("calresultid");
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");
            Long calPersonId = calPersonObj.getLong("id");
            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            calPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // A result id of 0 is skipped, so such persons have a null calTable and no amount.
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }
        // 获取实发合计字段
        Map<String, String> calRuleNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(calPersonIdRefCalRuleVidMap.values());
        // 薪资项目id
        Set<Long> salaryItemIdSet = OnHoldDetailHelper.getSalaryItemIdSet(calRuleNetSalaryItemInfoMap);
        // 查询薪资项目精度
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap =
            OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        // 查询核算组及币别
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap =
            queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values());
        // 批量查询出核算结果
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIdList);
        
        // The second pass builds one row per person from the batched lookups.
        for (DynamicObject calPersonObj : calPersonArr) {
            Long calPersonId = calPersonObj.getLong("id");
            String calTableId = calPersonObj.getString("calresultid");
            // 获取核算结果
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);
            // 获取币别
            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonId);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);
            Date payrollDate1 = calPersonObj.getDate("caltask.payrolldate");
            Date startDate1 = calPersonObj.getDate("caltask.STARTDATE");
            Date endDate1 = calPersonObj.getDate("caltask.ENDDATE");
            int calCount1 = calPersonObj.getInt("caltask.calcount");
            String calTaskId = calPersonObj.getString("caltask.id");
            String salaryFileId = calPersonObj.getString("salaryfile.id");
            Long calRuleVid = calPersonIdRefCalRuleVidMap.get(calPersonId);
            String calRuleNetSalaryItemId = "";
            String calPersonAmount = "";
            // Defaults are an empty item id, an empty amount string, zero amount and currency 0,
            // kept when the rule has no net salary item.
            BigDecimal calAmount = BigDecimal.ZERO;
            long calCurrencyId = 0L;
            if (calRuleVid != null) {
                // 获取核算规则对应的实发合计薪资项目
                String calRuleNetSalaryItemInfo = calRuleNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(calRuleNetSalaryItemInfo)) {
                    // The item id is the part before "||"; with "88||N" it is "88".
                    calRuleNetSalaryItemId = calRuleNetSalaryItemInfo.substring(0,
                        calRuleNetSalaryItemInfo.indexOf("||"));
                    // 获取实发合计字段对应的核算金额和币别
                    Map<String, String> actualSalaryInfoMap = getNetSalaryAmountInfo(calRuleVid,
                        calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
                    String calTableAmount = actualSalaryInfoMap.get("calAmount");
                    // The numeric amount is parsed from the calAmount string only when one was
                    // found.
                    if(SWCStringUtils.isNotEmpty(calTableAmount)){
                        calAmount = new BigDecimal(calTableAmount);
                    }
                    // The display amount comes from OnHoldDetailHelper.getCalPersonAmount, given
                    // the amount map, the precision records and the item id.
                    calPersonAmount = OnHoldDetailHelper.getCalPersonAmount(actualSalaryInfoMap, salaryItemDataPrecisionInfoMap,
                            calRuleNetSalaryItemId);
                    String calcurrency2 = actualSalaryInfoMap.get("calcurrency");
                    // The currency id is parsed from the calcurrency string; an empty string keeps
                    // 0.
                    if (!StringUtil.isEmpty(calcurrency2)) {
                        calCurrencyId = Long.parseLong(calcurrency2);
                    }
                    
                }
            }
            String orgName = calPersonObj.getString("org.name");
            // Every row starts with the on-hold flag true, and the values follow the field order
            // added above.
            setter.addRow(
                new Object[] {calPersonId, true, orgName, calRuleNetSalaryItemId, calPersonAmount, calAmount, payrollDate1,
                    startDate1, endDate1, calCount1, calTaskId, salaryFileId, calCurrencyId});
        }
        return setter;
    }

    /**
     * 根据薪资档案boid更新停缓发数据
     * @param salaryFileBoids
     */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> salaryFileBoids) {
        // Null or empty input returns before any query.
        if(salaryFileBoids == null || salaryFileBoids.size() == 0){
            return;
        }
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFileBoids.size());
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Loads the audited salary files by id with their admin org and employment info.
        QFilter fileFilter = new QFilter("id", "in", salaryFileBoids);
        fileFilter.and("status", "=", "C");
        DynamicObject[] salaryFileBoColl = salaryFileHelper.query("id,adminorg.id,empposinfo.company.id,empposinfo.position.id,empposinfo.adminorg.id", new QFilter[]{fileFilter});
        for(DynamicObject salaryFileBoObj : salaryFileBoColl){
            long salaryFileId = salaryFileBoObj.getLong("id");
            salaryFileMap.put(salaryFileId, salaryFileBoObj);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        String selectProperties = "id,salaryfile,adminorg,company,department,position";
        QFilter filter1 = new QFilter("salaryfile.id", "in", salaryFileBoids);
        // Every on-hold bill of those salary files is loaded, whatever its status.
        DynamicObject[] onHoldDataColl = helper.query(selectProperties, new QFilter[] {filter1});
        if (onHoldDataColl == null || onHoldDataColl.length == 0) {
            return;
        }
        for (DynamicObject onHoldData : onHoldDataColl) {
            long salaryFileId = onHoldData.getLong("salaryfile.id");
            DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
            // Bills whose salary file was not found or not audited keep their old values.
            if(!SWCObjectUtils.isEmpty(salaryFileObj)){
                // Admin org, company, department and position are copied from the salary file onto
                // the bill.
                onHoldData.set("adminorg", salaryFileObj.getLong("adminorg.id"));
                onHoldData.set("company", salaryFileObj.getLong("empposinfo.company.id"));
                onHoldData.set("department", salaryFileObj.getLong("empposinfo.adminorg.id"));
                onHoldData.set("position", salaryFileObj.getLong("empposinfo.position.id"));
            }
        }
        // All loaded bills are written back in one update, changed or not.
        helper.update(onHoldDataColl);
    }

}

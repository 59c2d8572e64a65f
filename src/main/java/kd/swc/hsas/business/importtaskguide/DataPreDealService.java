/*
 * Pre-processes staged hsas_temporarydata import rows. Rows that already name a pay-calculation
 * task are accepted as they are. Rows without one are checked against period type, payroll group,
 * accounting scene and period, and are then bound to an existing task or a newly built one.
 * Accepted rows with no salary-file number are then matched to a salary file through the employee
 * number and the period or scene rules. Results build up in the instance collections and are
 * written together by saveData in one new transaction, so an instance serves a single run. A
 * cancelled verify record stops the run before any save.
 */
package kd.swc.hsas.business.importtaskguide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 *
 *	数据预处理操作,针对于计薪任务名称为空的数据，校验计薪期间、核算场景、计薪期间类型、薪资组等信息是否正确。
 */
public class DataPreDealService  {

    private static final Log logger = LogFactory.getLog(DataPreDealService.class);

    /**
     * Failure type stored on a verify detail when a referenced record cannot be found; the case
     * where several tasks match is also reported with this type.
     */
    private static final String FAILTYPE_ISEXIST = "0";

    /**
     * Failure type for rows whose referenced records exist but do not belong together, for example
     * a scene that is not under the row's payroll group.
     */
    private static final String FAILTYPE_RELATION = "1";

    //成功条数
    private int successCount;

    //失败条数
    private int failCount;

    private List<String> errorList;

    //需要修改的原始数据
    private DynamicObjectCollection successDataList;

    //校验结果
    private DynamicObjectCollection verifyDetailList;

    //新创建的计薪任务
    private DynamicObjectCollection calTaskList;

    // 缓存薪资组、核算场景的版本数据
    private Map<String, DynamicObject> payRollGrpCacheMap;

    /**
     * Scene versions keyed by "sceneId_periodId"; getPayRollSceV stores whatever its query
     * returns, null included.
     */
    private Map<String, DynamicObject> payRollSceCacheMap;

    //缓存生效计算规则的Vid
    private Map<String, Long> calRuleCacheMap;

    /**
     * Import task id; in the code here it appears only in log messages.
     */
    private Long importTaskId;

    /**
     * Identifies the verify record. It is polled for cancellation, stamped on every verify detail,
     * and names the shared app cache used when tasks are created.
     */
    private Long verifyRecordId;

    /**
     * When true, the run count (calcount) becomes part of the grouping key, so one period can hold
     * several tasks for the same group and scene.
     */
    private boolean isMulTimeOnePeriod;






    /**
     * This form leaves isMulTimeOnePeriod false, so grouping uses payroll group, scene and period
     * without the run count.
     */
    public DataPreDealService(Long importTaskId, Long cacheKey){
        reset();
        this.importTaskId = importTaskId;
        this.verifyRecordId = cacheKey;
        this.isMulTimeOnePeriod = false;
    }

    public DataPreDealService(Long importTaskId,Long cacheKey,boolean isMulTimeOnePeriod){
        reset();
        this.importTaskId = importTaskId;
        this.verifyRecordId = cacheKey;
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    public int getSuccessCount(){
        return successCount;
    }

    /**
     * Equals the number of verify-detail rows queued; each failing staged row yields one.
     */
    public int getFailCount(){
        return failCount;
    }

    public List<String> getErrorList(){
        return errorList;
    }


    /**
     * Zeroes the counters and creates empty collections and caches. Only the constructors call it,
     * so every instance carries the state of one run.
     */
    private void reset(){
        successCount = 0;
        failCount = 0;
        errorList = new ArrayList<>(10);
        successDataList = new DynamicObjectCollection();
        verifyDetailList = new DynamicObjectCollection();
        calTaskList = new DynamicObjectCollection();
        payRollGrpCacheMap = new HashMap<>(16);
        payRollSceCacheMap = new HashMap<>(16);
        calRuleCacheMap = new HashMap<>(16);
    }

    /**
     * Marks every listed staged row as processed (datastatus "1") with no validation, stamping the
     * current user and time.
     */
    public void dataPreDealForCommon(List<Long> temporaryIdList){
        logger.info("dataPreDealForCommon begin,importTaskId = {}",this.importTaskId);
        // Returns with nothing changed when the verify record has already been cancelled.
        if(ImportTaskUtils.isCancelPreDeal(verifyRecordId)){
            return;
        }
        String fields = "id,datastatus,modifytime,modifier";
        DynamicObject[] temporaryList = this.getTemporaryData(temporaryIdList,fields);
        for(DynamicObject temp : temporaryList){
            temp.set("datastatus", "1");
            temp.set("modifier", RequestContext.get().getCurrUserId());
            temp.set("modifytime", new Date());
        }
        // The update runs in its own new transaction. A failure rolls back only this update and is
        // rethrown as KDBizException carrying the full stack trace.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            helper.update(temporaryList);
            // The success count is the size of the requested id list, not the number of rows
            // actually loaded.
            successCount = temporaryIdList.size();
        } catch (Exception e) {
            logger.error("dataPreDealForCommon error.", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }

    }

    /**
     * Validating path. It splits rows by whether a task name is given, then validates and binds
     * the rest, then fills salary-file numbers and the default employee group, then saves.
     * creatorId becomes the tracker of any new task; empGroupName is stored alongside the default
     * group id.
     */
    public void dataPreDeal(List<Long> temporaryIdList,Long creatorId,String empGroupName){
        logger.info("dataPreDeal begin,importTaskId = {}",this.importTaskId);
        if(ImportTaskUtils.isCancelPreDeal(verifyRecordId)){
            return;
        }
        DynamicObjectCollection matchFileList = new DynamicObjectCollection();
        // These are all the fields later steps read or write; payrollgroup and payrollscene are
        // read both as objects and through their ids and sub-fields.
        String fields = "id,datastatus,importtask.org.id,caltaskname,payrollgroup,payrollscene,"
                + "periodtypename,periodname,filenumber,caltask,modifier,modifytime,filenumber,empname,"
                + "empnumber,empgroup,empgroupname,workstartdate,calcount";
        DynamicObject[] temporaryList = this.getTemporaryData(temporaryIdList,fields);
        DynamicObjectCollection temporaryCollection = new DynamicObjectCollection();
        // Takes group ids only from rows without a task name; checkDataForCalTaskNameIsEmpty later
        // empties this set and refills it.
        Set<Long> payRollGrpIdSet = new HashSet<>(16);
        Set<String> periodTypeNameSet = new HashSet<>(16);
        //计薪期间名称
        Set<String> periodNameSet = new HashSet<>(16);
        //区分计薪任务名称是否为空的数据
        for(DynamicObject temp : temporaryList){
            // Period and period-type names are collected from every row, including rows with a
            // task name, because salary-file matching needs them for those rows too.
            periodNameSet.add(temp.getString("periodname"));
            periodTypeNameSet.add(temp.getString("periodtypename"));
            // A row that already names a task is accepted without validation; if its file number
            // is blank it is also queued for salary-file matching.
            if(SWCStringUtils.isNotEmpty(temp.getString("caltaskname"))){
                if(SWCStringUtils.isEmpty(temp.getString("filenumber"))){
                    matchFileList.add(temp);
                }
                temp.set("datastatus", "1");
                temp.set("modifier", RequestContext.get().getCurrUserId());
                temp.set("modifytime", new Date());
                successDataList.add(temp);
            }else{
                // Rows without a task name keep their datastatus until validation either accepts
                // them or records a verify detail.
                payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
                temporaryCollection.add(temp);
            }
        }
        //获取计薪期间类型和计薪期间
        Map<String, Long> periodTypeMap = this.getPeriodTypeMap(periodTypeNameSet);
        // Period names map to an inner map keyed by period type id, because one period name can
        // exist under several period types.
        Map<String,Map<Long,DynamicObject>> periodMap = this.getPeriodMap(periodNameSet);
        //校验计薪任务名称为空的数据
        this.checkDataForCalTaskNameIsEmpty(temporaryCollection,payRollGrpIdSet,periodTypeMap,periodMap,creatorId,matchFileList);

        //匹配薪资档案编号,按薪资组、核算场景、计薪期间类型和计薪期间分组
        if(matchFileList.size() > 0){
            // Queued rows are grouped by a key built from payroll group, scene, period type name
            // and period name; matchSalaryFile reads those values from the first row of each list
            // only.
            Map<String,List<DynamicObject>> matchFileMap = matchFileList.stream().collect(Collectors
                    .groupingBy(obj -> obj.getLong("payrollgroup.id")+"_"+
                            obj.getLong("payrollscene.id")+"_"+obj.getString("periodtypename")+"_"+obj.getString("periodname")));
            //循环进行数据填充
            for(Map.Entry<String,List<DynamicObject>> entry : matchFileMap.entrySet()){
                // Each list needs one employee query and one salary-file query. filenumber is
                // written directly onto the staged rows, which are the same objects held in
                // successDataList.
                this.matchSalaryFile(entry.getValue(),periodTypeMap,periodMap);
            }
        }
        // 设定默认的员工分组
        for (DynamicObject obj : successDataList) {
            // Only rows that still have neither an employee group name nor a file number get the
            // default group; rows whose number was just matched keep their group fields.
            if(SWCStringUtils.isEmpty(obj.getString("empgroupname"))&&SWCStringUtils.isEmpty(obj.getString("filenumber"))){
                obj.set("empgroup", ImportTaskConstants.DEFAULT_EMPGROUPID);
                obj.set("empgroupname",empGroupName);
            }
        }
        // Checked again after matching, so a cancellation during the longest stage still prevents
        // saving.
        if(ImportTaskUtils.isCancelPreDeal(verifyRecordId)){
            return;
        }
        //保存数据
        this.saveData();
        logger.info("dataPreDeal end,importTaskId={}",this.importTaskId);
    }

    /**
     * 根据薪资组、核算场景、计薪期间和员工匹配薪资档案编号，
     * 1.无核算场景时，通过计薪期间的开始结束日期来查询薪资档案的版本数据。
     * 2.有核算场景时，根据核算场景信息筛选薪资档案版本。
     * @param dataList
     * @param periodTypeMap
     * @param periodMap
     */
    private void matchSalaryFile(List<DynamicObject> dataList,Map<String, Long> periodTypeMap,Map<String,Map<Long,DynamicObject>> periodMap){
        //同组数据的薪资组、核算场景、计薪期间类型、计薪期间相同
        DynamicObject tempObj = dataList.get(0);
        // If the period type, the period, or the period for that type is unknown, the list ends
        // silently; its rows stay accepted with a blank file number.
        Long periodTypeId = periodTypeMap.get(tempObj.getString("periodtypename"));

        if(periodTypeId == null) {
            return;
        }
        Map<Long,DynamicObject> periodInfoMap = periodMap.get(tempObj.getString("periodname"));

        if(periodInfoMap == null) {
            return;
        }

        DynamicObject periodInfo = periodInfoMap.get(periodTypeId);
        if(periodInfo == null) {
            return;
        }
        // Employee numbers are deduplicated. getEmployeeData returns employee id to staged row
        // ids, and that mapping lets a found file be written back to its rows.
        Set<String> empNumberSet = dataList.stream().map(obj -> obj.getString("empnumber")).collect(Collectors.toSet());
        Map<Long,List<Long>> employeeTemparyRelMap = this.getEmployeeData(empNumberSet,dataList);
        //查询薪资组下员工的薪资档案
        DynamicObjectCollection salaryFileList = this.getSalaryFileList(tempObj.getLong("payrollgroup.id"),employeeTemparyRelMap.keySet());
        // No current salary file of this group exists for these employees, so there is nothing to
        // match.
        if(salaryFileList.size() == 0) {
            return;
        }
        DynamicObject payRollScene = tempObj.getDynamicObject("payrollscene");
        List<Long> fileIdList = salaryFileList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        //无核算场景，直接查询相关薪资档案在计薪期间内的有效历史版本
        if(payRollScene == null){
            // With no scene, a version is chosen only by overlap with the period dates, its
            // status, and the user's data permissions.
            this.matchSalaryFileHisData(fileIdList,periodInfo,dataList,employeeTemparyRelMap);
        }else{
            // The scene version is looked up per scene and period through the instance cache.
            DynamicObject payRollSceV = this.getPayRollSceV(tempObj.getLong("payrollscene.id"), periodInfo);
            //根据计算规则来进行筛选
            CalPayRollTaskVO payRoll = new CalPayRollTaskVO();
            payRoll.setEnddate(periodInfo.getDate("enddate"));
            payRoll.setStartdate(periodInfo.getDate("startdate"));
            payRoll.setPeriodId(periodInfo.getLong("id"));
            payRoll.setPayrollgroupId(tempObj.getLong("payrollgroup.id"));
            payRoll.setPayrollsceneId(tempObj.getLong("payrollscene.id"));
            payRoll.setPayrollsceneVid(payRollSceV.getLong("id"));
            // The id slot of this value object is filled with the first staged row's id.
            payRoll.setId(tempObj.getLong("id"));
            payRoll.setTrackerId(RequestContext.get().getCurrUserId());
            payRoll.setExratedate(periodInfo.getDate("ratedate"));
            payRoll.setPaydate(periodInfo.getDate("paydate"));
            payRoll.setCountryId(tempObj.getLong("payrollgroup.country.id"));
            payRoll.setPeriodTypeId(tempObj.getLong("payrollscene.periodtype.id"));
            payRoll.setIslimitadd(payRollSceV.getBoolean("islimitadd"));
            String groupcontent = payRollSceV.getString("groupcontent");
            // groupcontent holds a JSON array, which fastjson turns into a list of SceneGroupVO.
            List<SceneGroupVO> sceneGroupVOS = JSON.parseObject(groupcontent,new TypeReference<List<SceneGroupVO>>() {});
            payRoll.setGroups(sceneGroupVOS);
            Date payRollDate = periodInfo.getDate("perioddate");
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            payRoll.setPayrollmonth(month);
            payRoll.setPayrollyear(payrollYear);
            List<Long> salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(new HashSet<>(fileIdList),payRoll);
            // Only the versions returned by the rule check are read back, to obtain their file
            // numbers.
            QFilter filter = new QFilter("id","in",salaryFileVidList);
            this.setFileNumber(dataList,filter,employeeTemparyRelMap);
        }


    }

    /**
     * 获取员工信息
     * @param empNumberSet
     * @param dataList
     * @return
     */
    private Map<Long,List<Long>> getEmployeeData(Set<String> empNumberSet,List<DynamicObject> dataList){
        // Maps each identified employee id to the ids of the staged rows that refer to it; rows
        // whose employee cannot be identified stay out of the map.
        Map<Long,List<Long>> employeeTemparyRelMap = new HashMap<>(empNumberSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        // Restricts the lookup to current history versions of employees.
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("id,empnumber,startdate", new QFilter[] { filter });
        // One employee number can return several records, which are told apart by startdate.
        Map<String, List<DynamicObject>> employeeMap = result.stream().collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        List<DynamicObject> employeeList = null;
        DynamicObject matchEmployee = null;
        Date workStartDate = null;
        List<Long> tempList = null;
        for(DynamicObject obj : dataList){
            employeeList = employeeMap.get(obj.getString("empnumber"));
            if(employeeList == null){
                continue;
            }
            workStartDate = obj.getDate("workstartdate");
            //如果入职日期为空，则直接取第一条数据
            if(workStartDate == null){
                // With no work start date, the first returned record for the number is taken, so
                // the choice follows query order.
                matchEmployee = employeeList.get(0);
            }else{
                // With a date, only a record whose startdate equals it is accepted; if none is
                // equal, the row gets no employee.
                matchEmployee = this.matchEmployee(employeeList,workStartDate);
            }
            if(matchEmployee != null){
                // Several staged rows can point at one employee. For example, rows 101 and 102 for
                // employee 7 give {7: [101, 102]}.
                tempList = employeeTemparyRelMap.get(matchEmployee.getLong("id"));
                if(tempList == null){
                    tempList = new ArrayList<>(10);
                    employeeTemparyRelMap.put(matchEmployee.getLong("id"),tempList);
                }
                tempList.add(obj.getLong("id"));
            }
        }
        return employeeTemparyRelMap;
    }

    /**
     * Returns the first record whose startdate SWCDateUtils.isEqual finds equal to the given date,
     * or null.
     */
    private DynamicObject matchEmployee(List<DynamicObject> employeeList,Date workStartDate){
        DynamicObject tempObj = null;
        for(DynamicObject obj : employeeList){
            if(SWCDateUtils.isEqual(obj.getDate("startdate"),workStartDate)){
                tempObj = obj;
                break;
            }
        }
        return tempObj;
    }

    /**
     *  时间取计薪期间的时间，查询期间内的薪资档案的历史数据
     * @param fileIdList
     * @param periodInfo
     * @param dataList
     * @param employeeTemparyRelMap
     */
    private void matchSalaryFileHisData(List<Long> fileIdList,DynamicObject periodInfo,
                                        List<DynamicObject> dataList,Map<Long,List<Long>> employeeTemparyRelMap){
        Long currentUserId = RequestContext.get().getCurrUserId();
        // Selects history versions of the given files that are paid (paystatus "1"), in a valid
        // data status, and whose effective range overlaps the period: effective start no later
        // than the period end and effective end no earlier than the period start.
        QFilter filter = new QFilter("boid","in",fileIdList);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("paystatus","=","1");
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        filter.and("bsed","<=",periodInfo.getDate("enddate"));
        filter.and("bsled",">=",periodInfo.getDate("startdate"));
        //查询当前用户有权限的数据
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(currentUserId, "/UHMBBGZQ65X",  "hsas_salaryfile", "47150e89000000ac");
        // The current user's data-permission filters on hsas_salaryfile are ANDed in; a null list
        // adds no restriction.
        if(qFilterList != null){
            qFilterList.stream().forEach(obj -> filter.and(obj));
        }
        this.setFileNumber(dataList,filter,employeeTemparyRelMap);
    }

    /**
     * 查询薪资档案的版本数据并给单据赋值
     * @param dataList
     * @param filter
     * @param employeeTemparyRelMap
     */
    private void setFileNumber (List<DynamicObject> dataList,QFilter filter,Map<Long,List<Long>> employeeTemparyRelMap){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Sorting by number and then by effective start descending puts the newest version of each
        // file number first.
        DynamicObjectCollection fileHisData = helper.queryOriginalCollection("id,number,employee.id",new QFilter[]{filter},  "number asc,bsed desc");
        Map<Long,String> fileMap = new HashMap<>(fileHisData.size());
        Set<String> salaryFileNumberSet = new HashSet<>(fileHisData.size());
        List<Long> tempList = null;
        for(DynamicObject obj : fileHisData){
            // Only the first row per file number is used, so older versions of the same file are
            // skipped.
            if(salaryFileNumberSet.contains(obj.getString("number"))){
                continue;
            }else{
                salaryFileNumberSet.add(obj.getString("number"));
            }
            tempList = employeeTemparyRelMap.get(obj.getLong("employee.id"));
            if(tempList == null){
                continue;
            }
            // Every staged row of the file's employee gets that number. If the employee has
            // several files, the number later in ascending order overwrites the earlier one.
            for(Long id : tempList){
                fileMap.put(id,obj.getString("number"));
            }
        }
        // When nothing matched, the rows are left unchanged.
        if(fileMap.size() == 0){
            return;
        }
        String fileNumber = null;
        for(DynamicObject temp :dataList){
            fileNumber = fileMap.get(temp.getLong("id"));
            // Rows without a matched number keep their current filenumber.
            if(SWCStringUtils.isNotEmpty(fileNumber)){
                temp.set("filenumber",fileNumber);
            }
        }
    }


    /**
     * Returns the ids of current-version salary files with status "C" in one payroll group for the
     * given employees.
     */
    private DynamicObjectCollection getSalaryFileList(Long payRollGrpId,Set<Long> employeeIdSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("payrollgroup.id", "=", payRollGrpId);
        filter.and("employee.id", "in", employeeIdSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        return helper.queryOriginalCollection("id", new QFilter[] { filter });
    }

    /**
     * Loads the staged rows with only the given fields; ids that have no row are simply absent
     * from the array.
     */
    private DynamicObject[] getTemporaryData(List<Long> temporaryIdList,String fields){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("id", "in", temporaryIdList);
        return helper.query(fields, new QFilter[] { filter });
    }

    private void saveData() {
        if(ImportTaskUtils.isCancelPreDeal(verifyRecordId)){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // Three writes share one new transaction: staged-row updates, then new tasks, then verify
        // details. Any failure rolls back all three and is rethrown as KDBizException.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Counters are raised before the writes begin.
            successCount += successDataList.size();
            failCount += verifyDetailList.size();
            if(successDataList.size() > 0){
                helper.update(successDataList.toArray(new DynamicObject[successDataList.size()]));
            }
            if(calTaskList.size() > 0){
                // The same helper is pointed at a different entity before each save, so the order
                // of these blocks decides which entity each write goes to.
                helper.setEntityName("hsas_calpayrolltask");
                helper.save(calTaskList);
            }
            if(verifyDetailList.size() > 0){
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyDetailList);
            }
        } catch (Exception e) {
            logger.error("save error,",e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 针对于暂存数据中计薪任务名称为空的数据进行批量校验
     * 1.校验计薪期间类型、薪资组、核算场景、计薪期间及其对应关系，
     * 2.通过传值的核算场景、薪资组、计薪期间进行查询对应的计薪任务，
     * 3.如果能查到计薪任务，则获取到该计薪任务ID和name作为导入任务时的计薪任务。
     * 4.如果查不到计薪任务，则创建计薪任务，并设置计薪任务名称。
     */
    private void checkDataForCalTaskNameIsEmpty(DynamicObjectCollection temporaryCollection,Set<Long> payRollGrpIdSet,
                                                Map<String, Long> periodTypeMap,Map<String,Map<Long,DynamicObject>> periodMap,Long creatorId,
                                                DynamicObjectCollection matchFileList){
        if(ImportTaskUtils.isCancelPreDeal(verifyRecordId)){
            return;
        }
        logger.info("checkDataForCalTaskNameIsEmpty start");
        // Entity type used to build verify-detail records for failing rows.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        // Maps each group id to an inner map keyed by scene id; each value is a row carrying that
        // scene's period type id.
        Map<Long, Map<Long,DynamicObject>> payRollGrpMap = this.getPayRollGrpMap(payRollGrpIdSet);
        Set<Long> payRollSceIdSet = new HashSet<>(16);
        // The group set is emptied here and refilled below with the groups of passing rows only,
        // alongside the scene and period sets used to query existing tasks.
        payRollGrpIdSet.clear();
        Set<Long> periodIdSet = new HashSet<>(16);
        Long periodTypeId;
        Long payRollSceId;
        DynamicObject periodObj;
        Map<Long,DynamicObject> tempMap;
        DynamicObject payRollGrpEntry;
        //校验通过的数据，按薪资组、核算场景、计薪期间分组
        Map<String,List<DynamicObject>> temporaryMap = new HashMap<>(16);
        List<DynamicObject> tempList;
        String mapKey;
        for(DynamicObject temp : temporaryCollection){
            periodTypeId = periodTypeMap.get(temp.getString("periodtypename"));
            // Checks run in a fixed order. The first failure adds one verify detail and skips the
            // row, so each row gets at most one failure record.
            if(null == periodTypeId){
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST,verifyRecordId));
                continue;
            }
            // A group counts as missing if it is not a current version, lacks status "C", or is
            // disabled.
            tempMap = payRollGrpMap.get(temp.getLong("payrollgroup.id"));
            if(tempMap == null){
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST,verifyRecordId));
                continue;
            }
            payRollSceId = temp.getLong("payrollscene.id");
            // 核算场景为空时不校验核算场景与薪资组、计薪期间类型的关系
            if(payRollSceId != 0L){
                payRollGrpEntry = tempMap.get(payRollSceId);
                if(null == payRollGrpEntry){
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                            ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH,verifyRecordId));
                    continue;
                }
                // The scene's period type must equal the period type named on the row.
                if(!(periodTypeId.equals(payRollGrpEntry.getLong("payrollsceneentry.payrollscene.periodtype.id")))){
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                            ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH,verifyRecordId));
                    continue;
                }
            }
            //进行计薪期间的校验
            tempMap = periodMap.get(temp.getString("periodname"));
            // The period name must exist, and it must exist under the row's period type.
            if(null == tempMap){
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIOD_NOT_EXIST,verifyRecordId));
                continue;
            }else if(null == tempMap.get(periodTypeId)){
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH,verifyRecordId));
                continue;
            }
            periodObj = tempMap.get(periodTypeId);
            // Passing rows are grouped by getMapKey. For example, group 11, scene 0 and period 33
            // give "11_0_33", or "11_0_33_2" for run count 2 when isMulTimeOnePeriod is set.
            mapKey = this.getMapKey(temp.getLong("payrollgroup.id"),temp.getLong("payrollscene.id"),periodObj.getLong("id"),temp.getInt("calcount"));
            tempList = temporaryMap.getOrDefault(mapKey,new ArrayList<>());
            tempList.add(temp);
            temporaryMap.put(mapKey,tempList);
            payRollSceIdSet.add(temp.getLong("payrollscene.id"));
            payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
            periodIdSet.add(periodObj.getLong("id"));
        }
        // Nothing passed validation, so no tasks are looked up or created.
        if(temporaryMap.size() == 0){
            return;
        }
        //获取计薪任务的信息
        Map<String,List<DynamicObject>> calTaskMap = this.getCalTaskMap(payRollGrpIdSet,payRollSceIdSet,periodIdSet);
        // Holds the names handed out during this call; it is shared by every task created below,
        // so later names take earlier ones into account.
        List<String> existTaskNameList=new ArrayList<>(10);
        List<DynamicObject> calTaskTempList;
        Map<String,Object> taskMap;
        DynamicObject calTask;
        for(Map.Entry<String,List<DynamicObject>> entry : temporaryMap.entrySet()){
            // Each key has either no task (one is created), several tasks (every row of the key
            // fails), or exactly one (its rows reuse that task's id and name).
            calTaskTempList = calTaskMap.get(entry.getKey());
            if(calTaskTempList == null){
                // Creation goes through createCalTaskObj, which may return a task that another
                // worker on the same verify record has already built.
                taskMap = this.createCalTaskObj(entry.getKey(),periodMap,entry.getValue().get(0),periodTypeMap,creatorId,existTaskNameList);
                this.setCalTaskName(entry.getValue(),(Long)taskMap.get("id"),(String)taskMap.get("name"),matchFileList);
            }else if(calTaskTempList.size() > 1){
                //如果存在多个匹配的计薪任务则返回错误信息
                this.addErrorData(entry.getValue(),type);
            }else{
                calTask = calTaskTempList.get(0);
                this.setCalTaskName(entry.getValue(),calTask.getLong("id"),calTask.getString("name"),matchFileList);
            }
        }
        logger.info("checkDataForCalTaskNameIsEmpty end");
    }

    private Map<String,Object> createCalTaskObj(String key,Map<String,Map<Long,DynamicObject>> periodMap,DynamicObject temporary,Map<String, Long> periodTypeMap,Long creatorId,List<String> existTaskNameList){
        // The lock key and the cache entry both use the grouping key, and the cache is scoped to
        // the verify record, so workers on that record reuse one task instead of each building
        // their own.
        String lockKey = "_createCalTask_" + key;
        DLock lock = DLock.create(lockKey);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", this.verifyRecordId));
        try {
            // Inside the lock the cache is checked first; only the holder that finds no entry
            // builds the task, which also lands in its own calTaskList. If the lock is not
            // obtained within 10000, a task is built without the cache.
            if (lock.tryLock(10000)) {
                Map<String,Object> calTaskMap = appCache.get(key,Map.class);
                if(calTaskMap == null){
                    calTaskMap = this.createCalTask(periodMap,temporary,periodTypeMap,creatorId,existTaskNameList);
                    appCache.put(key,calTaskMap);
                }
                return calTaskMap;
            }
            else{
                // 获取锁失败，也不能影响业务继续进行
                return this.createCalTask(periodMap,temporary,periodTypeMap,creatorId,existTaskNameList);
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Makes a proposed name distinct from names used in this run and from stored task names by
     * appending a three-digit suffix, then checking the result again recursively; inner only marks
     * recursive calls in the log.
     */
    private String checkAndSetTaskName(String taskName,List<String> existTaskNameList,boolean inner){
        logger.info("checkAndSetTaskName start, taskName = {},inner = {}",taskName,inner);
        int index = 0;
        // Names are capped at 100 characters.
        if(taskName.length() > 100){
            taskName = taskName.substring(0, 100);
        }
        // A name already used in this run takes its next index from the alphabetically last used
        // name. For example, if the last name is "A-B-002", its part after the final dash has
        // three digits, giving index 3; any other ending gives index 1.
        if(existTaskNameList.contains(taskName)){
            Collections.sort(existTaskNameList);
            String tempTaskName = existTaskNameList.get(existTaskNameList.size() - 1);
            boolean isLastThreeDigits = tempTaskName.matches(".*\\d{3}$");
            String[] split = tempTaskName.split("-");
            if(isLastThreeDigits && (split.length > 1) && split[split.length - 1].length() == 3){
                index = Integer.parseInt(split[split.length - 1]) + 1;
            }else{
                index = 1;
            }
        }else{
            // A new name is recorded first and then compared with stored tasks whose name starts
            // with it. If none matches exactly, the name is returned unchanged.
            existTaskNameList.add(taskName);
            QFilter nameFilter = new QFilter("name","like",taskName+"%");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,name", new QFilter[]{nameFilter}, "name desc");
            if(SWCListUtils.isEmpty(taskObjs)){
                return taskName;
            }else{
                List<String> taskNameList = taskObjs.stream().map(single -> single.getString("name")).collect(Collectors.toList());
                if(!taskNameList.contains(taskName)){
                    return taskName;
                }
                // When a stored task matches exactly, the next index comes from the first name in
                // descending order, using the same three-digit rule.
                String maxName = taskNameList.get(0);
                boolean isLastThreeDigits = maxName.matches(".*\\d{3}$");
                String[] split = maxName.split("-");
                if(isLastThreeDigits && (split.length > 1) && split[split.length - 1].length() == 3){
                    index = Integer.parseInt(split[split.length - 1]) + 1;
                }else{
                    index = 1;
                }
            }

        }
        // The index is zero-padded to three digits, and the base is cut to 96 characters so that
        // base, dash and digits fit within 100.
        String indexStr = String.format(Locale.ROOT,"%03d", index);
        if(taskName.length() > 96){
            taskName = taskName.substring(0, 96);
        }
        taskName = taskName + "-" + indexStr;
        logger.info("checkAndSetTaskName end, taskName = {},inner = {}",taskName,inner);
        // The suffixed name is checked again, since it may itself already be taken.
        return checkAndSetTaskName(taskName,existTaskNameList,true);
    }

    /**
     * 新建计薪任务
     */
    @NotNull
    private Map<String, Object> createCalTask(Map<String,Map<Long,DynamicObject>> periodMap,DynamicObject temporary,Map<String, Long> periodTypeMap,Long creatorId,List<String> existTaskNameList) {
        logger.info("createCalTask start");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        // Builds one unsaved task from the first row of a group; it is only queued in calTaskList,
        // and saveData writes it.
        DynamicObject calTask = (DynamicObject) type.createInstance();
        int calCount = temporary.getInt("calcount");
        //0值时默认理解为第1次计薪
        if(calCount == 0){
            calCount = 1;
        }
        calTask.set("calcount", calCount);
        calTask.set("payrollgroup", temporary.getLong("payrollgroup.id"));
        calTask.set("payrollscene", temporary.getLong("payrollscene.id"));
        // The period is resolved again from the row's period name and type; validation has already
        // shown that both exist.
        Map<Long,DynamicObject> tempMap = periodMap.get(temporary.getString("periodname"));
        Long periodTypeId = periodTypeMap.get(temporary.getString("periodtypename"));
        DynamicObject period = tempMap.get(periodTypeId);
        DynamicObject payRollGrp = temporary.getDynamicObject("payrollgroup");
        DynamicObject payRollSce = temporary.getDynamicObject("payrollscene");
        // This is the group version effective in the period; when none is found, payrollgroupv and
        // country stay unset.
        DynamicObject payRollGrpV = this.getPayRollGrpV(temporary.getLong("payrollgroup.id"),period);
        if(payRollGrpV != null){
            calTask.set("payrollgroupv", payRollGrpV.getLong("id"));
            calTask.set("country",payRollGrpV.getLong("country.id"));
        }
        String name = "";
        DynamicObject payRollSceV = null;
        if(payRollSce != null){
            // With a scene, the name joins group, scene, period type, period and run count with
            // dashes, for example "G-S-Monthly-P1-1"; without a scene, the scene part is left out.
            name = String.format("%s-%s-%s-%s-%s", payRollGrp.getString("name"), payRollSce.getString("name"), temporary.getString("periodtypename"), period.getString("name"),
                    calCount);
            // Calculation rule, rule version, list view, after-calculation setting and proration
            // all come from the scene version.
            payRollSceV = this.getPayRollSceV(temporary.getLong("payrollscene.id"),period);
            calTask.set("payrollscenev", payRollSceV.getLong("id"));
            calTask.set("calrule", payRollSceV.getLong("calrule.id"));
            calTask.set("calrulev",this.getCalRuleVid(payRollSceV.getLong("calrule.id"),period));
            calTask.set("callistviewv", PayRollTaskHelper.queryCalListViewVId(payRollSceV.getLong("callistview.id")));
            calTask.set("aftercal", payRollSceV.getString("aftercal"));
            if(payRollGrpV != null){
                calTask.set("ishandleproration", PayRollTaskHelper.getProrationCalValue(payRollGrpV.getLong("id"),temporary.getLong("payrollscene.id")));
            }else{
                // Without a group version, proration is set to "0".
                calTask.set("ishandleproration", "0");
            }

        }else{
            name = String.format("%s-%s-%s-%s", payRollGrp.getString("name"), temporary.getString("periodtypename"), period.getString("name"),
                    calCount);
        }
        // One generated id serves as both id and masterid, and it is the id that rows bound to
        // this task receive.
        long paryrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", paryrollTaskId);
        calTask.set("id", paryrollTaskId);
        // Uniqueness is resolved only once the base name is fully built.
        name = this.checkAndSetTaskName(name,existTaskNameList,false);
        calTask.set("name", name);
        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        calTask.set("viewdetailfield", "0");
        // Task type "2" is the type getCalTaskMap filters on, so tasks created here are found by
        // later lookups unless disused.
        calTask.set("tasktype", "2");
        calTask.set("islimitadd", Boolean.FALSE);
        calTask.set("isautoaddperson", Boolean.FALSE);
        calTask.set("org", temporary.getLong("importtask.org.id"));
        calTask.set("tasknewtplhis", null);
        calTask.set("tasknewmethod", "2");

        // 待审核
        calTask.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        calTask.set("createtime", new Date());
        // Period fields, payroll year and month, the tracker, and default status fields are filled
        // after the core fields.
        this.setCalTaskPropValue(creatorId,calTask,period);
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // Attendance dates are filled only when the scene version enables attendance and
        // PayRollTaskService returns a non-empty range.
        if(payRollSceV != null && payRollSceV.getBoolean("isenableatt")) {
            DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(payRollSceV, period, payRollSceV.getDynamicObject("periodtype"));
            if(!SWCObjectUtils.isEmpty(attPeriodObj)) {
                calTask.set("ATTSTARTDATE", attPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", attPeriodObj.getDate("ENDDATE"));
            }

        }
        //生成编码
        String number = CodeRuleHelper.getNumber(calTask, null);
        // The number comes from the code rule, which receives the task with all the fields set
        // above.
        calTask.set("number", number);
        calTaskList.add(calTask);
        // Only id and name are returned, and this map is also what gets cached for other workers.
        Map<String,Object> taskMap = new HashMap<>(2);
        taskMap.put("id",paryrollTaskId);
        taskMap.put("name",name);
        logger.info("createCalTask end");
        return taskMap;
    }

    private void setCalTaskPropValue(Long creatorId,DynamicObject calTask,DynamicObject period){
        // Copies the period's id, type, frequency, dates, exchange-rate date and pay date onto the
        // task.
        calTask.set("period", period.getLong("id"));
        calTask.set("periodtype", period.getLong("periodtypeid"));
        calTask.set("calfrequency", period.getLong("periodcalfrequency.id"));
        calTask.set("STARTDATE", period.getDate("startdate"));
        calTask.set("ENDDATE", period.getDate("enddate"));
        calTask.set("exratedate", period.getDate("ratedate"));
        calTask.set("paydate", period.getDate("paydate"));
        Date payRollDate = period.getDate("perioddate");
        // Without a perioddate, the payroll year, month, date and year display stay unset.
        if (payRollDate != null) {
            int payrollyear = SWCDateTimeUtils.getYear(payRollDate);
            // 月从1开始，Calendar从0开始
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollyear);
            Calendar calendar = Calendar.getInstance();
            // For a perioddate in month 3 of year Y, the calendar is set to month index 2, day 1,
            // which is the first day of that month; the time of day stays the current time.
            calendar.set(payrollyear, month - 1, 1);
            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);
            if (payrollyear != 0) {
                calendar.set(Calendar.YEAR, payrollyear);
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }
        // The given creator id becomes the tracker, while the creator field holds the current
        // user.
        this.setMulBaseDataFieldValue(creatorId,calTask);
        calTask.set("creator",RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        // Default status fields for a new task: status "A", enabled, not preset, no modifier and
        // no disabler.
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");
    }

    private void setMulBaseDataFieldValue(Long currentUserId,DynamicObject calTaskDy){
        // Appends one row to the tracker multi-basedata collection and points its fbasedataid at
        // the record loaded for the given user id; existing rows are kept.
        MulBasedataProp mulBasedataProp = (MulBasedataProp)calTaskDy.getDataEntityType().getProperties().get("tracker");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp =(BasedataProp)subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection)mulBasedataProp.getValue(calTaskDy);
        DynamicObject newRow = new DynamicObject(subEntityType);
        rows.add(newRow);
        DynamicObject newBasedataObj = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,basedataProp.getDynamicComplexPropertyType());
        basedataProp.setValue(newRow, newBasedataObj);
    }

    private Long getCalRuleVid(Long calRuleId,DynamicObject period){
        // Cached per rule and period as "ruleId_periodId". Only found ids are cached, so a rule
        // with no version is queried again on each call.
        Long calRuleVid = calRuleCacheMap.get(String.format("%s_%s", calRuleId, period.getLong("id")));
        if(calRuleVid != null){
            return calRuleVid;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter  filter = new  QFilter("boid","=",calRuleId);
        // Candidate versions are limited by the period's date filter and a valid status; the one
        // with the latest effective start is taken.
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"),period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id";
        DynamicObject result = helper.queryOriginalOne(fields,new QFilter[]{filter},"bsed desc");
        if(result == null){
            calRuleVid = null;
        }else{
            calRuleVid = result.getLong("id");
            calRuleCacheMap.put(String.format("%s_%s", calRuleId, period.getLong("id")),calRuleVid);
        }
        return calRuleVid;
    }

    private DynamicObject getPayRollSceV(Long payRollSceId,DynamicObject period)  {
        // Cached per "sceneId_periodId", but the query uses no period dates, so every period gets
        // the same version for a given scene.
        DynamicObject payRollSce = payRollSceCacheMap.get(String.format("%s_%s", payRollSceId, period.getLong("id")));
        if(payRollSce != null){
            return payRollSce;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter  filter = new  QFilter("boid","=",payRollSceId);
        // Only versions with datastatus "1" are considered.
        filter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,calrule.id,callistview.id,aftercal,callistrule.id, isenableatt,islimitadd,groupcontent,periodtype.id,matchattperiod";
        payRollSce = helper.queryOne(fields,new QFilter[]{filter});
        payRollSceCacheMap.put(String.format("%s_%s", payRollSceId, period.getLong("id")),payRollSce);
        return payRollSce;
    }

    private DynamicObject getPayRollGrpV(Long payRollGrpId,DynamicObject period)  {
        // Cached per group and period. A null result is stored too, but it reads back as null, so
        // that case is queried again.
        DynamicObject payRollGrp = payRollGrpCacheMap.get(String.format("%s_%s", payRollGrpId, period.getLong("id")));
        if(payRollGrp != null){
            return payRollGrp;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter  filter = new  QFilter("boid","=",payRollGrpId);
        // Picks the version effective in the period that has the latest effective start.
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"),period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,country.id";
        payRollGrp = helper.queryOriginalOne(fields,new QFilter[]{filter},"bsed desc");
        payRollGrpCacheMap.put(String.format("%s_%s", payRollGrpId, period.getLong("id")),payRollGrp);
        return payRollGrp;
    }

    /**
     * Every row of a key that matched several tasks fails with CALTASK_HAS_MULTIPLE_OPTIONS.
     */
    private void addErrorData(List<DynamicObject> temporaryList,DynamicObjectType type){
        for(DynamicObject obj : temporaryList){
            verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, obj, FAILTYPE_ISEXIST,
                    ImportTaskFailMsgEnum.CALTASK_HAS_MULTIPLE_OPTIONS,verifyRecordId));
        }
    }

    /**
     * Binds each row to the task and marks it processed and accepted. Rows still without a file
     * number are queued for salary-file matching.
     */
    private void setCalTaskName(List<DynamicObject> temporaryList,Long calTaskId,String calTaskName,DynamicObjectCollection matchFileList){
        for(DynamicObject obj : temporaryList){
            obj.set("caltask", calTaskId);
            obj.set("caltaskname", calTaskName);
            obj.set("datastatus", "1");
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
            successDataList.add(obj);
            if(SWCStringUtils.isEmpty(obj.getString("filenumber"))){
                matchFileList.add(obj);
            }
        }
    }

    /**
     * The three id sets filter independently, so tasks for combinations no row needs can come
     * back; they only form keys that nobody looks up.
     */
    private Map<String,List<DynamicObject>> getCalTaskMap(Set<Long> payRollGrpIdSet,Set<Long> payRollSceIdSet,Set<Long> periodIdSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,period.id,calcount";
        QFilter filter = new QFilter("payrollgroup.id","in",payRollGrpIdSet);
        filter.and("payrollscene.id","in",payRollSceIdSet);
        filter.and("period.id","in",periodIdSet);
        // Disused tasks are ignored, and only task type "2" counts.
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("tasktype", "=", "2");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields,new QFilter[]{filter});
        // Keys are built with getMapKey exactly as for the row groups, so both sides agree on
        // whether calcount is included.
        return result.stream().collect(Collectors
                .groupingBy(obj -> this.getMapKey(obj.getLong("payrollgroup.id"),obj.getLong("payrollscene.id"),obj.getLong("period.id"),obj.getInt("calcount"))));
    }

    /**
     * Joins the ids with underscores; calcount is added only in isMulTimeOnePeriod mode.
     */
    private String getMapKey(Long payRollGrpId,Long payRollSceId,Long periodId,int calCount){
        if(isMulTimeOnePeriod){
            return String.format("%s_%s_%s_%s",payRollGrpId,payRollSceId,periodId,calCount);
        }
        return String.format("%s_%s_%s",payRollGrpId,payRollSceId,periodId);
    }

    /**
     * Returns one row per scene entry of a group; rows of the same group are merged into that
     * group's inner map, keyed by scene id.
     */
    private Map<Long, Map<Long,DynamicObject>> getPayRollGrpMap(Set<Long> payRollGrpIdSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        String fields = "id,name,payrollsceneentry.payrollscene.id,payrollsceneentry.payrollscene.periodtype.id";
        QFilter filter = new QFilter("id","in",payRollGrpIdSet);
        // Only current versions that have status "C" and are enabled count, so any other group
        // fails validation as not existing.
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields,new QFilter[]{filter});
        Map<Long, Map<Long,DynamicObject>> payRollGrpMap = new HashMap<>(result.size());
        Map<Long,DynamicObject> payRollSceMap = null;
        for(DynamicObject obj : result){
            payRollSceMap = payRollGrpMap.getOrDefault(obj.getLong("id"),new HashMap<>(16));
            payRollSceMap.put(obj.getLong("payrollsceneentry.payrollscene.id"),obj);
            payRollGrpMap.put(obj.getLong("id"),payRollSceMap);
        }
        return payRollGrpMap;
    }

    /**
     * Maps the names of enabled period types with status "C" to their ids; if two such types share
     * a name, Collectors.toMap throws IllegalStateException.
     */
    private Map<String, Long> getPeriodTypeMap(Set<String> periodTypeNameSet){
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        String fields = "id,name";
        QFilter filter = new QFilter("name","in",periodTypeNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = periodHelper.queryOriginalCollection(fields,new QFilter[]{filter});
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    /**
     * Maps period name to period type id to period row, using only periods with status "C" that
     * are enabled; if a name and type pair repeats, the later row replaces the earlier one.
     */
    public Map<String,Map<Long,DynamicObject>> getPeriodMap(Set<String> periodNameSet){
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        String fields = "id,name,periodtypeid,startdate,enddate,ratedate,periodyear,"
                + "perioddate,paydate,periodcalfrequency.id";
        QFilter filter = new QFilter("name","in",periodNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = periodHelper.queryOriginalCollection(fields,new QFilter[]{filter});
        Map<String,Map<Long,DynamicObject>> periodMap = new HashMap<>(16);
        Map<Long,DynamicObject> tempMap = null;
        for (DynamicObject obj : result) {
            tempMap = periodMap.getOrDefault(obj.getString("name"),new HashMap<>(16));
            tempMap.put(obj.getLong("periodtypeid"),obj);
            periodMap.put(obj.getString("name"),tempMap);
        }
        return periodMap;
    }

}

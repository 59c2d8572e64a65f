/*
 * Reads a migration-template Excel file from the attachment file service and checks it, then
 * imports its rows in the background into the hsas_temporarydata staging entity for one import
 * task. parseAndCheckExcelData runs on the caller's thread. It reads the header row and the data
 * rows, rejects a sheet whose preset column titles differ from the template, registers a
 * background task and then hands the rows to importData on a pool thread. importData checks and
 * saves the rows in chunks of 500. Each chunk first gets row-level checks, then batch lookups
 * against payroll groups, scenes, calculation tasks, employees and admin orgs. Each check removes
 * failing rows from a shared map of row index to accepted row. The rows left are saved in their
 * own transaction. Progress, the cancel flag and the error file are all exchanged with other code
 * through cache entries and progress updates keyed by a random cacheKey.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ImportTaskGuideImportService {
    private static final Log logger = LogFactory.getLog(ImportTaskGuideImportService.class);

    /**
     * Import task that saved staging rows are linked to; its taskstatus and count are updated
     * after every saved chunk.
     */
    private Long importTaskId;

    /**
     * Migration template id; supplies the header and data row bounds, the multi-time flag and the
     * column definitions.
     */
    private Long migrationtplId;

    /**
     * Attachment file-service path the Excel file is read from; it is opened only in
     * readExcelData.
     */
    private String url;

    public ImportTaskGuideImportService(String url,Long importTaskId,Long migrationtplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationtplId = migrationtplId;
    }
    /**
     * 对导入的数据进行校验判断
     * @param writeTaskType
     * @param orgId
     * @param pageId
     * @param importTaskName
     * @return
     */
    public Map<String,String> parseAndCheckExcelData(String writeTaskType,Long orgId,String pageId,String importTaskName) {
        // Holds either errorMsg (the sheet had no data rows) or totalCount and cacheKey (the
        // import was started); the caller can tell the two apart by the keys present.
        Map<String,String> resultMap = new HashMap<>(5);
        List<Map<Integer, String>> dataHeadList = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRowList = Lists.newArrayListWithCapacity(10);
        DynamicObject migrationTplData = ImportTaskUtils.getMigrationTplData(migrationtplId,
                "id,startline,endline,ismultimeoneperiod", null);
        logger.info("readExcelData begin");
        // Converts template line settings to the row numbers compared in readExcelData. For
        // example, startline 3 and endline 10 give header row 1 and data rows 2 to 9 inclusive;
        // only the first row that matches the header number is used by checkExcelTemplate.
        readExcelData(dataHeadList, dataRowList, migrationTplData.getInt("startline") - 2,
                migrationTplData.getInt("endline") - 1);
        logger.info("readExcelData end");
        // A missing header row is a hard failure thrown to the caller, while a sheet with a header
        // but no data rows only returns a message.
        if(dataHeadList.size() == 0){
            throw new KDBizException(ResManager.loadKDString("没有找到对应的列标题。", "ImportTaskGuideImportService_0",
                    "swc-hsas-business", new Object[]{}));
        }
        if(dataRowList.size() == 0){
            resultMap.put("errorMsg", ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "ImportTaskGuideImportService_17",
                    "swc-hsas-business", new Object[]{}));
            return resultMap;
        }
        Set<String> errDataList = new HashSet<>(16);
        // The column definitions are loaded here to build the preset-column map; importData loads
        // them again through getColumnIndexMap for the non-preset columns.
        List<Map<String,String>> columnList = ImportTaskUtils.getColumnHeadList(migrationtplId,importTaskId);
        Map<Integer, PresetItemEnum> tplFixItemMap = getTplFixItemMap(columnList);
        checkExcelTemplate(dataHeadList,errDataList,tplFixItemMap);//模板一致性校验
        // Every preset column that is missing or renamed is gathered before throwing, so one
        // message lists them all, joined with the ideographic comma.
        if(errDataList.size() > 0){
            String msg = ResManager.loadKDString("模板列名“{0}”不能删除。", "ImportTaskGuideImportService_1",
                    "swc-hsas-business", new Object[]{});
            String errorMsg = SWCListUtils.join(errDataList, "、");
            throw new KDBizException(MessageFormat.format(msg,errorMsg));
        }
        // The random key links this run's cache entries, the background task's verifyId and every
        // progress update, so concurrent imports of the same task do not mix their state.
        String cacheKey = UUID.randomUUID().toString();
        resultMap.put("totalCount",String.valueOf(dataRowList.size()));
        resultMap.put("cacheKey",cacheKey);

        Map<String,Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("历史数据迁移任务数据导入-%s", "ImportTaskGuideImportService_10",
                "swc-hsas-business", new Object[]{});
        // Locale.ROOT keeps the %s substitution free of the server's default locale.
        name = String.format(Locale.ROOT,name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", cacheKey);
        params.put("totalCount", dataRowList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "22");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_importtaskguide_import",
                name, true, pageId, params);

        // Stores the background task id and the row total so other code holding the cacheKey can
        // find the task; the cache name is built from the same key returned to the caller.
        ISWCAppCache appCache =  SWCAppCache.get(String.format(Locale.ROOT,"bggroud_taskid_%s", cacheKey));
        appCache.put("bgTaskId",bgTaskId);
        appCache.put("totalCount",dataRowList.size());
        // The context is captured on the request thread because the pool thread starts without it.
        // copyAndSet makes RequestContext.get() calls on the worker, such as the current user id
        // in saveData and the permission filters, see the caller's user.
        final RequestContext ctx = RequestContext.get();
        // The method returns straight after scheduling; from here on, results only reach the
        // client through progress updates and the error file tied to cacheKey.
        ThreadPools.executeOnce("IMPORTTASK_IMPORT_IN_POOL_ASYNC", () ->{
            RequestContext.copyAndSet(ctx);
            logger.info("parseAndCheckExcelData ,tranceId={}", ctx.getTraceId());
            importData(dataHeadList, dataRowList, migrationTplData, cacheKey, writeTaskType, orgId, tplFixItemMap);
        });
        return resultMap;
    }

    //导入到暂存表
    private void importData(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList,
            DynamicObject migrationTplData, String cacheKey, String writeTaskType, Long orgId,
            Map<Integer, PresetItemEnum> tplFixItemMap) {
        logger.info("importData begin,importTaskId={}",importTaskId);
        List<Map<String,String>> errDataList = new ArrayList<>(10);
        // The multi-time flag shifts every column after the calculation-period column by one
        // position; it is passed to every check that reads fixed positions.
        boolean isMulTimeOnePeriod = migrationTplData.getBoolean("ismultimeoneperiod");
        ImportTaskGuideExportService service = new ImportTaskGuideExportService(isMulTimeOnePeriod);
        // A cancel set before the worker starts stops the import before any row is checked or
        // saved.
        if (isCancel(cacheKey)) {
            return;
        }
        // True only when the work-start-date column (11, or 12 in the multi-time layout) holds a
        // preset template column; the per-row checks then parse that cell and the employee check
        // uses it.
        boolean hasWorkStartDate = tplFixItemMap.containsKey(isMulTimeOnePeriod ? 12 : 11);
        Map<Integer, List<Map<String, String>>> columnIndexMap = getColumnIndexMap();
        int defaultSize = 500;
        // Rows are processed 500 at a time, so each chunk's checks, lookups and saves are bounded,
        // and each chunk commits its own transaction through saveData.
        List<List<Map<Integer, String>>> splitDataList = SWCListUtils.split(dataRowList, defaultSize);
        int lineIndex = 0;
        List<Map<Integer, String>> tempList;
        for(int index=0,size = splitDataList.size(); index < size; index++){
            tempList = splitDataList.get(index);
            // Gives each chunk's first row its index in the full row list, so error indexes point
            // at the right row. For example, the third chunk (index 2) starts at 1000, and its
            // rows get indexes 1000 to 1499.
            lineIndex = index * defaultSize;
            checkImportData(tempList,
                errDataList, columnIndexMap, lineIndex, cacheKey, writeTaskType, orgId,
                hasWorkStartDate, isMulTimeOnePeriod);
        }
        // A cancel seen after the loop also skips building the error file, even if some chunks
        // already reported errors.
        if (isCancel(cacheKey)) {
            return;
        }
        if (errDataList.size() > 0) {
            // The error workbook is built only when at least one row failed; it gets the full
            // header and rows plus the index-keyed error list. The resulting URL is posted with
            // zero counts, so the counts already reported per chunk are not added to again.
            String fileUrl = service.getImportErrorExcelFile(dataHeadList, dataRowList, errDataList,
                migrationTplData.getInt("startline") - 2, writeTaskType, columnIndexMap, hasWorkStartDate);
            ImportTaskUtils.updateImportDataProgress(0, 0, cacheKey,fileUrl);
        }
        logger.info("importData end,importTaskId={}",importTaskId);
    }

    /**
     * Cancellation is signalled through the app cache named import_cache_<cacheKey>, under the
     * entry isCancel_<cacheKey>. A missing entry (null) counts as not cancelled, so only an
     * explicit TRUE stops the import.
     */
    private Boolean isCancel(String cacheKey) {
        String key = String.format(Locale.ROOT, "import_cache_%s", cacheKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", cacheKey), Boolean.class);
        if(isCancel != null && isCancel){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Converts the accepted rows of one chunk into staging objects and saves them together with an
     * update of the import task. A null or empty map returns without touching the database, so a
     * chunk with no accepted rows leaves the task's count and status unchanged.
     */
    private void saveData(Map<Integer, Map<Integer, Object>> passDataRowMap,
            Map<Integer, List<Map<String, String>>> columnIndexMap, String writeTaskType,
            Map<String, DynamicObject> adminOrgMap, boolean hasWorkStartDate, boolean isMulTimeOnePeriod) {
        if(passDataRowMap == null || passDataRowMap.size() == 0){
            return ;
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
        EntityType entryType = (EntityType) type.getAllEntities().get("itementry");
        DynamicObject temporary = null;
        Map<Integer, Object> rowMap = null;
        for(Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()){
            temporary = (DynamicObject) type.createInstance();
            rowMap = entry.getValue();
            // Every staging row starts with datastatus "0"; the per-type setters below fill the
            // header fields from the row map.
            temporary.set("datastatus", "0");
            // Historical-data imports need the resolved admin orgs and the column-layout flags;
            // every other write-task type uses the common setter with the row map alone.
            if(WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)){
                ImportTaskUtils.setTemporaryValueForHisDataImoport(temporary, rowMap, adminOrgMap,hasWorkStartDate,
                    isMulTimeOnePeriod);
            }else{
                ImportTaskUtils.setTemporaryValueForCommon(temporary, rowMap);
            }
            temporary.set("importtask",importTaskId);
            temporary.set("creator",RequestContext.get().getCurrUserId());
            temporary.set("createtime", new Date());
            temporary.set("modifier",RequestContext.get().getCurrUserId());
            temporary.set("modifytime", new Date());
            // The item entries come from the non-preset columns, placed by columnIndexMap from the
            // values checkItemValue normalised.
            temporary.set("itementry", ImportTaskUtils.getItemEntryList(rowMap, columnIndexMap, entryType));
            result.add(temporary);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // requiresNew opens a transaction apart from any outer one, so each chunk commits on its
        // own. Chunks saved earlier stay saved when a later chunk fails.
        TXHandle txHandle = TX.requiresNew();
        try{
            helper.save(result);
            helper.setEntityName("hsas_importtask");
            // The import task is read again inside the same transaction, so its count is
            // incremented from the stored value. For example, a stored count of 500 plus a chunk
            // of 480 saved rows gives 980.
            DynamicObject importTask = helper.queryOne(importTaskId);
            importTask.set("taskstatus", "1");
            importTask.set("modifytime", new Date());
            importTask.set("modifier", RequestContext.get().getCurrUserId());
            importTask.set("count", importTask.getInt("count") + result.size());
            helper.updateOne(importTask);
        }catch(Exception e){
            logger.error("save error,", e);
            // On any failure both the staging save and the task update are rolled back together.
            // The rethrown KDBizException carries the full stack trace, which checkImportData's
            // catch then uses as the error message for every row of the chunk.
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // close runs on both paths and ends the transaction, committing unless it was marked
            // for rollback.
            txHandle.close();
        }
    }

    /**
     * 导入数据校验
     * @param dataRowList
     * @param allErrDataList
     * @param columnIndexMap
     * @param lineIndex
     * @param cacheKey
     * @param writeTaskType
     * @param orgId
     * @param hasWorkStartDate
     * @param isMulTimeOnePeriod
     */
    private void checkImportData(List<Map<Integer, String>> dataRowList, List<Map<String, String>> allErrDataList,
            Map<Integer, List<Map<String, String>>> columnIndexMap, int lineIndex, String cacheKey,
            String writeTaskType, Long orgId, boolean hasWorkStartDate, boolean isMulTimeOnePeriod) {
        // Maps each row's index to its accepted, converted cell values; the later batch checks
        // remove entries, and what remains is saved.
        Map<Integer, Map<Integer, Object>> passDataRowMap = new HashMap<>(16);
        // Keeps the chunk's first index, because lineIndex is advanced per row and the catch block
        // needs the starting point to report every row.
        int lineIndexVer = lineIndex;
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        // These maps collect, per payroll group name, scene name or calculation task name, the row
        // indexes that used it, so each name is looked up once per chunk.
        Map<String, List<Integer>> payRollGroupMap = new HashMap<>(16);
        Map<String, List<Integer>> payRollSceneMap = new HashMap<>(16);
        Map<String, List<Integer>> calTaskMap = new HashMap<>(16);
        // Admin org numbers and employee numbers are gathered during the loop so each can be
        // resolved with one IN query after it.
        Set<String> adminOrgNumberSet = new HashSet<>(dataRowList.size());
        Set<String> empNumberSet = new HashSet<>(dataRowList.size());
        int successCount = 0;
        int failCount = 0;
        try {
            Map<Integer, Object> passRowMap = null;
            boolean isSuccess = true;
            for (Map<Integer, String> rowMap : dataRowList) {
                passRowMap = new HashMap<>(16);
                // Historical imports use a fixed column layout read by position; the adminOrgIndex
                // and empNumberIndex below move right by one when the calculation-count column is
                // present.
                if(WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)){
                    isSuccess = checkFieldRequriedForHisDataImport(rowMap, errDataList, lineIndex, passRowMap,
                        payRollGroupMap, payRollSceneMap,
                        hasWorkStartDate, isMulTimeOnePeriod);

                    int adminOrgIndex = 9;
                    int empNumberIndex = 6;
                    if(isMulTimeOnePeriod){
                        adminOrgIndex ++;
                        empNumberIndex ++;
                    }
                    String adminOrgNumber = rowMap.get(adminOrgIndex);
                    // Admin org numbers are collected even from rows that failed their
                    // required-field checks; only the numbers found are used, and checkAdminOrg
                    // looks only at rows still accepted.
                    if(SWCStringUtils.isNotEmpty(adminOrgNumber)){
                        adminOrgNumberSet.add(adminOrgNumber);
                    }
                    // Employee numbers are collected only from rows that passed the required
                    // checks, so the employee query never includes a number from a rejected row.
                    if(isSuccess){
                        empNumberSet.add(rowMap.get(empNumberIndex));
                    }
                }else{
                    isSuccess = checkFieldRequriedForCommon(rowMap, errDataList, lineIndex, passRowMap, calTaskMap);
                }
                // A failed row still advances lineIndex, so indexes always match positions in the
                // chunk offset by its start.
                if (!isSuccess) {
                    lineIndex++;
                    continue;
                }
                // Item values are checked only after the fixed columns pass, so a row gets at most
                // one message from the required-field checks before any item-format messages.
                if (!checkItemValue(columnIndexMap, passRowMap, errDataList, lineIndex,rowMap)) {
                    lineIndex++;
                    continue;
                }
                if(isSuccess){
                    passDataRowMap.put(lineIndex,passRowMap);
                }
                lineIndex++;
            }
            // The batch checks run in a fixed order. The payroll-group and scene checks replace
            // the names in columns 1 and 2 with ids, and each check removes failing rows, so later
            // checks and saveData see only rows that are still accepted.
            if(WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)){
                this.checkPayRollGroup(payRollGroupMap, passDataRowMap, errDataList,orgId);
                this.checkPayRollScene(payRollSceneMap, passDataRowMap, errDataList);
                this.checkEmpNumberData(passDataRowMap, errDataList, empNumberSet,hasWorkStartDate,isMulTimeOnePeriod);
            }
            // calTaskMap is filled only by the common path, so this check runs only for
            // non-historical imports that had at least one row with a task name.
            if(calTaskMap.size() > 0){
                this.checkCalTaskIsExist(calTaskMap, errDataList, passDataRowMap, orgId);
            }
            Map<String, DynamicObject> adminOrgMap;
            if(WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)){
                adminOrgMap = this.getAdminOrgByNumber(adminOrgNumberSet);
                this.checkAdminOrg(adminOrgMap,errDataList,passDataRowMap,isMulTimeOnePeriod);
            }else{
                adminOrgMap = null;
            }
            // A cancel seen after checking skips the save. The finally block still runs and posts
            // zero success and zero failure counts for this chunk.
            if (isCancel(cacheKey)) {
                return;
            }
            this.saveData(passDataRowMap, columnIndexMap, writeTaskType, adminOrgMap,hasWorkStartDate,isMulTimeOnePeriod);
            // Failures are counted as chunk size minus saved rows. For example, 500 rows with 470
            // saved report 30 failures, whether a row failed one check or several.
            successCount = passDataRowMap.size();
            failCount = dataRowList.size() - successCount;

        } catch (Exception e) {
            logger.error(e);
            successCount = 0;
            failCount = dataRowList.size();
            errDataList.clear();
            setErrorData(dataRowList.size(), lineIndexVer, errDataList, e.getMessage());
        } finally {
            // The finally block always adds this chunk's errors to the shared list and posts its
            // counts, so progress moves forward even when the chunk failed.
            allErrDataList.addAll(errDataList);
            ImportTaskUtils.updateImportDataProgress(successCount, failCount, cacheKey, null);
        }
    }

    /**
     * 校验用工记录
     * @param passDataRowMap
     * @param errDataList
     * @param empNumberSet
     * @param hasWorkStartDate
     * @param isMulTimeOnePeriod
     */
    private void checkEmpNumberData(Map<Integer, Map<Integer, Object>> passDataRowMap,
            List<Map<String, String>> errDataList, Set<String> empNumberSet, boolean hasWorkStartDate,
            boolean isMulTimeOnePeriod) {
        // With no accepted rows left there is nothing to check, and the employee query is skipped.
        if(passDataRowMap.size() == 0){
            return ;
        }
        String notExistMsg = ResManager.loadKDString("工号不存在。", "ImportTaskGuideImportService_14",
                "swc-hsas-business", new Object[]{});
        String multipleMsg = ResManager.loadKDString("该工号匹配到多个用工记录，请填写正确的用工开始日期。",
                "ImportTaskGuideImportService_15",
                "swc-hsas-business", new Object[]{});
        String noMatchMsg = ResManager.loadKDString("该工号对应的用工记录与所导入的用工开始日期不匹配。",
                "ImportTaskGuideImportService_16",
                "swc-hsas-business", new Object[]{});

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        // Only current history versions are matched, and the results are grouped by employee
        // number, because one number can map to several employment records with different start
        // dates.
        QFilter filter = new QFilter("empnumber", "in",empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("empnumber,startdate",new QFilter[]{filter});
        Map<String,List<DynamicObject>> empNumberMap = result.stream()
                .collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));

        Map<Integer, Object> rowMap = null;
        int empNumberIndex = 6;
        int workStartDateIndex = 11;
        // In the multi-time layout the employee-number and work-start-date columns sit one
        // position further right, the same shift used in checkFieldRequriedForHisDataImport.
        if(isMulTimeOnePeriod){
            empNumberIndex ++;
            workStartDateIndex ++;
        }
        List<Integer> errorIndexList = new ArrayList<>(passDataRowMap.size());
        List<DynamicObject> empObjList ;
        for(Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()){
            rowMap = entry.getValue();
            empObjList = empNumberMap.get(rowMap.get(empNumberIndex));
            // A number with no current employment record fails here.
            if(SWCListUtils.isEmpty(empObjList)){
                errDataList.add(assembleErrMap(entry.getKey(),false, notExistMsg));
                errorIndexList.add(entry.getKey());
            }else{
                Date workStartDate = null;
                if(hasWorkStartDate){
                    // The date cell holds a Date parsed earlier, or nothing when the cell was
                    // blank or the template has no such column.
                    workStartDate = (Date)rowMap.get(workStartDateIndex);
                }
                // With a single record, the start date is optional; when it is given it must match
                // that record's start date.
                if(empObjList.size() == 1){
                    if(workStartDate != null && !checkIsMatchWorkStartDate(workStartDate, empObjList)){
                        errDataList.add(assembleErrMap(entry.getKey(),false, noMatchMsg));
                        errorIndexList.add(entry.getKey());
                    }
                }else{
                    // With several records, the start date is mandatory to pick one. For example,
                    // a number with two records and no date fails with the multiple-record
                    // message; with a date equal to either record's start date it passes.
                    if(workStartDate == null){
                        errDataList.add(assembleErrMap(entry.getKey(),false, multipleMsg));
                        errorIndexList.add(entry.getKey());
                    }else{
                        if(!checkIsMatchWorkStartDate(workStartDate, empObjList)){
                            errDataList.add(assembleErrMap(entry.getKey(),false, noMatchMsg));
                            errorIndexList.add(entry.getKey());
                        }
                    }
                }
            }
        }

        // Rows are removed only after the loop, because removing from passDataRowMap while
        // iterating its entry set would throw ConcurrentModificationException.
        for(Integer index : errorIndexList){
            passDataRowMap.remove(index);
        }
    }

    /**
     * Returns true as soon as any record's start date equals the given date under
     * SWCDateUtils.isEqual; an empty list gives false.
     */
    private boolean checkIsMatchWorkStartDate(Date workStartDate, List<DynamicObject> empObjList) {
        boolean isMatch = false;
        Date startDate;
        for(DynamicObject obj : empObjList){
            startDate = obj.getDate("startdate");
            if(SWCDateUtils.isEqual(workStartDate, startDate)){
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * 校验挂靠行政组织
     * @param adminOrgMap
     * @param errDataList
     * @param passDataRowMap
     * @param isMulTimeOnePeriod
     */
    private void checkAdminOrg(Map<String, DynamicObject> adminOrgMap, List<Map<String, String>> errDataList,
            Map<Integer, Map<Integer, Object>> passDataRowMap, boolean isMulTimeOnePeriod) {
        // The admin org column is optional, so rows that leave it blank are not checked, and only
        // a filled number with no match fails.
        String errorMsg = ResManager.loadKDString("挂靠行政组织不存在。", "ImportTaskGuideImportService_12",
                "swc-hsas-business", new Object[]{});
        List<Integer> errorIndexList = new ArrayList<>(passDataRowMap.size());
        int adminOrgIndex = 9;
        if(isMulTimeOnePeriod){
            adminOrgIndex ++;
        }
        // Failing indexes are gathered first and removed later through addErrorData, so the entry
        // set is not changed while it is being iterated.
        for(Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()){
            Map<Integer, Object> paramMap = entry.getValue();
            String adminNumber = (String) paramMap.get(adminOrgIndex);
            if(SWCStringUtils.isEmpty(adminNumber)){
                continue;
            }
            DynamicObject adminOrg = adminOrgMap.get(adminNumber);
            if(adminOrg == null){
                errorIndexList.add(entry.getKey());
            }
        }
        if(!CollectionUtils.isEmpty(errorIndexList)){
            addErrorData(errorIndexList, errDataList, passDataRowMap, errorMsg);
        }
    }

    /**
     * Requires the first four columns in order and stops at the first empty one with a message
     * naming that column. Values that pass are copied into passRowMap as they are read, so a row
     * failing at column 2 has columns 0 and 1 copied but is never accepted.
     */
    private boolean checkFieldRequriedForCommon(Map<Integer, String> rowMap, List<Map<String, String>> errDataList,
            int lineIndex, Map<Integer, Object> passRowMap,Map<String,List<Integer>> calTaskMap) {
        String msg = ResManager.loadKDString("请填写“{0}”。", "ImportTaskGuideImportService_2",
                "swc-hsas-business", new Object[]{});
        if (SWCStringUtils.isEmpty(rowMap.get(0))) {
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.CALTASK_COMMON_AND_ADD.getItemName())));
            return false;
        }

        passRowMap.put(0, rowMap.get(0));

        if (SWCStringUtils.isEmpty(rowMap.get(1))) {
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(1, rowMap.get(1));
        if (SWCStringUtils.isEmpty(rowMap.get(2))) {
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.NAME_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(2, rowMap.get(2));
        if (SWCStringUtils.isEmpty(rowMap.get(3))) {
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(3, rowMap.get(3));

        // Only rows that passed all four checks are recorded under their calculation task name,
        // for the batch lookup in checkCalTaskIsExist.
        List<Integer> lineIndexList = calTaskMap.get(rowMap.get(0));
        if(lineIndexList == null){
            lineIndexList = new ArrayList<>(10);
            calTaskMap.put(rowMap.get(0),lineIndexList);
        }
        lineIndexList.add(lineIndex);
        return true;
    }

    /**
     * Works in two passes. The first rejects rows whose task name was not found or whose task's
     * payroll group belongs to another org than orgId, and collects the group and scene ids of the
     * remaining tasks. The second checks those ids against the user's data permissions and writes
     * the ids onto the rows that pass.
     */
    private void checkCalTaskIsExist(Map<String, List<Integer>> calTaskNameMap,
            List<Map<String, String>> errDataList, Map<Integer, Map<Integer, Object>> passDataRowMap, Long orgId) {
        Map<String, DynamicObject> calTaskMap = this.getCalTaskByName(calTaskNameMap);
        String taskNotExistMsg = ResManager.loadKDString("薪资核算任务不存在。", "ImportTaskGuideImportService_11",
                "swc-hsas-business", new Object[]{});
        String orgNotEqualMsg = ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。", "ImportTaskGuideImportService_9",
                "swc-hsas-business", new Object[]{});
        DynamicObject calTask = null;
        Set<Long> payRollGroupIdSet = new HashSet<>(16);
        Set<Long> payRollSceneIdSet = new HashSet<>(16);
        Map<String, List<Integer>> checkPassDataMap = new HashMap<>(calTaskNameMap.size());
        for(Map.Entry<String,List<Integer>> entry : calTaskNameMap.entrySet()){
            calTask = calTaskMap.get(entry.getKey());
            if(null == calTask){
                // Every row that named a missing task gets the same message and is removed from
                // the accepted rows.
                this.addErrorData(entry.getValue(), errDataList, passDataRowMap, taskNotExistMsg);
            }else if(!SWCObjectUtils.equals(orgId, calTask.getLong("payrollgroup.org.id"))){
                this.addErrorData(entry.getValue(),errDataList,passDataRowMap,orgNotEqualMsg);
            }else{
                payRollGroupIdSet.add(calTask.getLong("payrollgroup.id"));
                payRollSceneIdSet.add(calTask.getLong("payrollscene.id"));
                checkPassDataMap.put(entry.getKey(),entry.getValue());
            }
        }

        // When no task survived the first pass, the permission queries are skipped.
        if(checkPassDataMap.size() == 0){
            return ;
        }

        DynamicObjectCollection payRollData = getHasPermPayRollGroupData(payRollGroupIdSet);
        DynamicObjectCollection paySceneData = getHasPermsPayRollSceneData(payRollSceneIdSet);
        // The id sets are replaced with only the ids the current user's data rules allow, so a
        // missing id below means the user has no permission.
        payRollGroupIdSet = payRollData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        payRollSceneIdSet = paySceneData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        String noPayRollGroupPermMsg = ResManager.loadKDString("您没有该薪资核算组的数据权限，请检查后重新填写。", "ImportTaskGuideImportService_8",
                "swc-hsas-business", new Object[]{});
        String noPayRollScenePermMsg = ResManager.loadKDString("您没有该薪资核算场景的数据权限，请检查后重新填写。", "ImportTaskGuideImportService_7",
                "swc-hsas-business", new Object[]{});
        Map<Integer, Object> rowMap = null;
        for(Map.Entry<String,List<Integer>> entry : checkPassDataMap.entrySet()){
            calTask = calTaskMap.get(entry.getKey());
            if(null == calTask){
                continue;
            }
            // The group permission is checked before the scene permission, so a row lacking both
            // gets only the group message.
            if(!payRollGroupIdSet.contains(calTask.getLong("payrollgroup.id"))){
                this.addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollGroupPermMsg);
            }else if(!payRollSceneIdSet.contains(calTask.getLong("payrollscene.id"))){
                this.addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollScenePermMsg);
            }else{
               for(Integer lineIndex : entry.getValue()){
                   rowMap = passDataRowMap.get(lineIndex);
                   // A row may already have been removed by an earlier error, so missing entries
                   // are skipped.
                   if(rowMap == null){
                       continue;
                   }
                   // The task's payroll group id and scene id are stored under the negative keys
                   // -1 and -2, apart from the column keys 0 to 3 filled earlier, so they travel
                   // with the row into saveData.
                   rowMap.put(-1,calTask.getLong("payrollgroup.id"));
                   rowMap.put(-2,calTask.getLong("payrollscene.id"));
               }
            }
        }
    }

    /**
     * Adds the same message for every listed row and removes each one from the accepted rows;
     * removing an index that is already gone does nothing, but the message is still added.
     */
    private void addErrorData(List<Integer> lineIndexList, List<Map<String, String>> errDataList,
            Map<Integer, Map<Integer, Object>> passDataRowMap, String msg) {
        for(Integer index : lineIndexList){
            errDataList.add(this.assembleErrMap(index, false, msg));
            passDataRowMap.remove(index);
        }
    }

    private Map<String, DynamicObject> getCalTaskByName(Map<String, List<Integer>> calTaskMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,payrollgroup.org.id";
        QFilter qFilter  = new QFilter("name", "in", calTaskMap.keySet());
        // Tasks in the DISUSED state are left out, and only task types "0" and "1" are matched, so
        // a task name that exists only with other states or types is reported as not existing.
        qFilter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        qFilter.and("tasktype", "in",new String[]{"0","1"});
        DynamicObjectCollection calTaskData = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // If two tasks share a name, the merge function keeps the first one returned, so each name
        // maps to one task.
        return calTaskData.stream().collect(Collectors.toMap( obj -> obj.getString("name"), obj -> obj,(k1, key2) -> k1));
    }

    private Map<String,DynamicObject> getAdminOrgByNumber(Set<String> adminOrgNumberSet) {
        // An empty set returns an empty map and skips the query; checkAdminOrg then only sees
        // blank numbers, which it skips.
        if(adminOrgNumberSet.size() == 0){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        QFilter filter = new QFilter("number", "in",adminOrgNumberSet);
        // Only orgs with status "C" and their current history version are matched, so other
        // numbers are reported as not existing.
        filter.and("status", "=", "C");
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObjectCollection adminOrgs = helper.queryOriginalCollection("id,name,number", new QFilter[]{filter});
        return adminOrgs.stream().collect(Collectors.toMap(adminOrg -> adminOrg.getString("number"),adminOrg -> adminOrg));
    }

    /**
     * Checks the fixed columns of a historical-data row and copies accepted values into passRowMap
     * at the same positions. Required: 1, 3, 4, the employee number and the name. Optional: 0, 2,
     * payment date, the three columns after the name, and the work start date. In the multi-time
     * layout a required calculation count is inserted at 5 and every later column moves right by
     * one. The first failure adds one message and returns false.
     */
    private boolean checkFieldRequriedForHisDataImport(Map<Integer, String> rowMap,
            List<Map<String, String>> errDataList, int lineIndex, Map<Integer, Object> passRowMap,Map<String,List<Integer>> payRollGroupMap,
            Map<String, List<Integer>> payRollSceneMap,
            boolean hasWorkStartDate, boolean isMulTimeOnePeriod) {

        String msg = ResManager.loadKDString("请填写“{0}”。", "ImportTaskGuideImportService_2",
                "swc-hsas-business", new Object[]{});

        // Column 0 is optional and is copied only when filled.
        if(SWCStringUtils.isNotEmpty(rowMap.get(0))){
            passRowMap.put(0,rowMap.get(0));
        }

        if (SWCStringUtils.isEmpty(rowMap.get(1))) {
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.PAYROLLGROUP.getItemName())));
            return false;
        }
        // The payroll group name is recorded before the remaining required checks, so rows that
        // fail later still appear in this map; the batch checks guard against their missing row
        // maps. Those rows can still get a group or scene message added.
        List<Integer> payRollGroupList = payRollGroupMap.getOrDefault(rowMap.get(1), new ArrayList<>());
        payRollGroupList.add(lineIndex);
        payRollGroupMap.put(rowMap.get(1),payRollGroupList);
        passRowMap.put(1, rowMap.get(1));

        if(SWCStringUtils.isNotEmpty(rowMap.get(2))){
            List<Integer> payRollSceneList = payRollSceneMap.getOrDefault(rowMap.get(2), new ArrayList<>());
            payRollSceneList.add(lineIndex);
            payRollSceneMap.put(rowMap.get(2), payRollSceneList);
            passRowMap.put(2, rowMap.get(2));
        }

        if (SWCStringUtils.isEmpty(rowMap.get(3))) {
            // The two calculation-period messages use getImportColumnName, while the payroll group
            // message uses getItemName.
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.CALPERIOD_TYPE.getImportColumnName())));
            return false;
        }
        passRowMap.put(3,rowMap.get(3));
        if (SWCStringUtils.isEmpty(rowMap.get(4))) {
            errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.CALPERIOD.getImportColumnName())));
            return false;
        }
        passRowMap.put(4,rowMap.get(4));

        if(isMulTimeOnePeriod){
            String calCountStr = rowMap.get(5);
            if(SWCStringUtils.isEmpty(calCountStr)){
                errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.CALCOUNT_MULTIME.getImportColumnName())));
                return false;
            }
            // Only an all-digit string passes, so signs, decimals and spaces fail. A digit string
            // beyond int range fails only its own row.
            if(!calCountStr.matches("\\d+")){
                errDataList.add(assembleErrMap(lineIndex, false,ResManager.loadKDString("核算次数值不是正整数。", "ImportTaskGuideImportService_18",
                        "swc-hsas-business", new Object[]{})));
                return false;
            }
            int calCount;
            try {
                calCount = Integer.parseInt(calCountStr);
            } catch (NumberFormatException e) {
                errDataList.add(assembleErrMap(lineIndex, false,ResManager.loadKDString("核算次数值不是正整数。", "ImportTaskGuideImportService_18",
                        "swc-hsas-business", new Object[]{})));
                return false;
            }
            // "0" and "000" pass the digit pattern but are rejected here, so the stored count is
            // always at least 1.
            if(calCount == 0){
                errDataList.add(assembleErrMap(lineIndex, false,ResManager.loadKDString("核算次数值不是正整数。", "ImportTaskGuideImportService_18",
                        "swc-hsas-business", new Object[]{})));
                return false;
            }
            passRowMap.put(5,calCount);
            if(SWCStringUtils.isNotEmpty(rowMap.get(6))){
                try {
                    // The payment date is optional and must be yyyy-MM-dd; it is stored as a Date,
                    // which replaces the text.
                    passRowMap.put(6, SWCDateTimeUtils.parseDate(rowMap.get(6), "yyyy-MM-dd"));
                } catch (ParseException e) {
                    errDataList
                            .add(assembleErrMap(lineIndex, false, ResManager.loadKDString("支付日期格式错误。", "ImportTaskGuideImportService_3",
                                            "swc-hsas-business", new Object[] {})));
                    return false;
                }
            }
            if (SWCStringUtils.isEmpty(rowMap.get(7))) {
                errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER.getImportColumnName())));
                return false;
            }
            passRowMap.put(7,rowMap.get(7));

            if (SWCStringUtils.isEmpty(rowMap.get(8))) {
                errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.NAME.getImportColumnName())));
                return false;
            }
            passRowMap.put(8,rowMap.get(8));

            // Columns 9 to 11 in this layout are copied only when filled. Column 10 is the admin
            // org number that checkAdminOrg later checks.
            if(SWCStringUtils.isNotEmpty(rowMap.get(9))){
                passRowMap.put(9,rowMap.get(9));
            }

            if(SWCStringUtils.isNotEmpty(rowMap.get(10))){
                passRowMap.put(10,rowMap.get(10));
            }
            if(SWCStringUtils.isNotEmpty(rowMap.get(11))){
                passRowMap.put(11,rowMap.get(11));
            }
            // The work start date is parsed only when the template has that preset column; it is
            // stored as a Date because checkEmpNumberData casts it.
            if(hasWorkStartDate){
                if(SWCStringUtils.isNotEmpty(rowMap.get(12))){
                    try {
                        passRowMap.put(12, SWCDateTimeUtils.parseDate(rowMap.get(12), "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        errDataList
                                .add(assembleErrMap(lineIndex, false, ResManager.loadKDString("用工开始日期格式错误。", "ImportTaskGuideImportService_13",
                                "swc-hsas-business", new Object[] {})));
                        return false;
                    }
                }
            }

        }else{
            // Same layout without the count column: payment date at 5, employee number 6, name 7,
            // optional 8 to 10 (admin org at 9), and work start date 11.
            if(SWCStringUtils.isNotEmpty(rowMap.get(5))){
                try {
                    passRowMap.put(5, SWCDateTimeUtils.parseDate(rowMap.get(5), "yyyy-MM-dd"));
                } catch (ParseException e) {
                    errDataList
                            .add(assembleErrMap(lineIndex, false, ResManager.loadKDString("支付日期格式错误。", "ImportTaskGuideImportService_3",
                                            "swc-hsas-business", new Object[] {})));
                    return false;
                }
            }

            if (SWCStringUtils.isEmpty(rowMap.get(6))) {
                errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER.getImportColumnName())));
                return false;
            }
            passRowMap.put(6,rowMap.get(6));

            if (SWCStringUtils.isEmpty(rowMap.get(7))) {
                errDataList.add(assembleErrMap(lineIndex, false,MessageFormat.format(msg, PresetItemEnum.NAME.getImportColumnName())));
                return false;
            }
            passRowMap.put(7,rowMap.get(7));

            if(SWCStringUtils.isNotEmpty(rowMap.get(8))){
                passRowMap.put(8,rowMap.get(8));
            }

            if(SWCStringUtils.isNotEmpty(rowMap.get(9))){
                passRowMap.put(9,rowMap.get(9));
            }
            if(SWCStringUtils.isNotEmpty(rowMap.get(10))){
                passRowMap.put(10,rowMap.get(10));
            }

            if(hasWorkStartDate){
                if(SWCStringUtils.isNotEmpty(rowMap.get(11))){
                    try {
                        passRowMap.put(11, SWCDateTimeUtils.parseDate(rowMap.get(11), "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        errDataList
                                .add(assembleErrMap(lineIndex, false, ResManager.loadKDString("用工开始日期格式错误。", "ImportTaskGuideImportService_13",
                                        "swc-hsas-business", new Object[] {})));
                        return false;
                    }
                }
            }
        }
        return true;

    }
    /**
     * Builds one error per row of a failed chunk. For example, size 500 with start index 1000
     * gives errors for indexes 1000 to 1499, all carrying the same message.
     */
    private void setErrorData(int size, int lineIndexVer, List<Map<String, String>> errDataList,String errorMsg) {
        for(int i=0;i<size;i++){
            errDataList.add(assembleErrMap(lineIndexVer, false, errorMsg));
            lineIndexVer++;
        }
    }

    private void checkPayRollScene(Map<String, List<Integer>> payRollSceneMap,
            Map<Integer, Map<Integer, Object>> passDataRowMap, List<Map<String, String>> errDataList) {
        // When no row named a scene, no lookup is needed; the scene column is optional.
        if (payRollSceneMap.size() == 0) {
            return;
        }
        Map<String, Long> nameMap = this.getPayRollSceneData(payRollSceneMap.keySet());
        String msg = ResManager.loadKDString("薪资核算场景不存在。", "ImportTaskGuideImportService_6",
                "swc-hsas-business", new Object[]{});
        String noPermMsg = ResManager.loadKDString("您没有该薪资核算场景的数据权限，请检查后重新填写。", "ImportTaskGuideImportService_7",
                "swc-hsas-business", new Object[]{});
        // Permission is checked only for ids that were found by name; a name with no match never
        // reaches the permission query.
        Set<Long> payRollScenneIdSet = nameMap.values().stream().collect(Collectors.toSet());
        DynamicObjectCollection result = getHasPermsPayRollSceneData(payRollScenneIdSet);
        Set<Long> hasPermIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        Long payRollSceneId = null;
        for(Map.Entry<String, List<Integer>> entry : payRollSceneMap.entrySet()){
            payRollSceneId = nameMap.get(entry.getKey());
            if(payRollSceneId == null){
                addErrorData(entry.getValue(),errDataList,passDataRowMap,msg);
            }else if(!hasPermIdSet.contains(payRollSceneId)){
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
            }else{
                for(Integer lineIndex : entry.getValue()){
                    Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                    if(rowMap != null){
                        // The scene name in column 2 is replaced with its id, so saveData receives
                        // an id for every accepted row that named a scene.
                        rowMap.put(2,payRollSceneId);
                    }
                }
            }
        }
    }

    /**
     * Matches only current-version scenes with status "C" and enable "1".
     */
    private Map<String, Long> getPayRollSceneData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=","1");
        String fields = "id,name";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    private DynamicObjectCollection getHasPermsPayRollSceneData(Set<Long> payRollScenneIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        // The user's data rule for the payrollscene property of hsas_temporarydata narrows the id
        // query. A null rule adds no restriction, so every given id is returned.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_temporarydata", "payrollscene",
                "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollScenneIdSet);
        if(dataFilter != null){
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    /**
     * Matches only current-version payroll groups with status "C" and enable "1"; the org id is
     * fetched for the org check in checkPayRollGroup.
     */
    private DynamicObjectCollection getPayRollGroupData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=","C");
        qFilter.and("enable","=","1");
        String fields = "id,name,org.id";
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
    }

    private DynamicObjectCollection getHasPermPayRollGroupData(Set<Long> payRollGroupIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // The same rule lookup as for scenes, but for the payrollgroup property; a null rule
        // leaves the id filter unrestricted.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_temporarydata", "payrollgroup",
                "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollGroupIdSet);
        if(dataFilter != null){
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    private void checkPayRollGroup(Map<String, List<Integer>> payRollGroupMap,
            Map<Integer, Map<Integer, Object>> passDataRowMap, List<Map<String, String>> errDataList, Long orgId) {
        if(payRollGroupMap.size() == 0){
            return ;
        }
        DynamicObjectCollection result = this.getPayRollGroupData(payRollGroupMap.keySet());
        // The found ids are sent to the permission query, and the name map drives the per-name
        // checks below.
        Set<Long> idSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        Map<String,DynamicObject> payRollMap = result.stream()
                .collect(Collectors.toMap(obj -> obj.getString("name"),obj -> obj,
                        (k1, k2) -> SWCObjectUtils.equals(orgId, k2.getLong("org.id")) ? k2 : k1));
        String msg = ResManager.loadKDString("薪资核算组不存在。", "ImportTaskGuideImportService_5",
                "swc-hsas-business", new Object[]{});
        String noPermMsg = ResManager.loadKDString("您没有该薪资核算组的数据权限，请检查后重新填写。", "ImportTaskGuideImportService_8",
                "swc-hsas-business", new Object[]{});

        result = getHasPermPayRollGroupData(idSet);
        Set<Long> hasPermIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        String orgNotEqualMsg = ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。", "ImportTaskGuideImportService_9",
                "swc-hsas-business", new Object[]{});

        Long payRollGroupId = null;
        DynamicObject payRollObj = null;
        // The checks run in order: existence, permission, then org. A name that fails one check
        // gets only that message for all its rows.
        for(Map.Entry<String, List<Integer>> entry : payRollGroupMap.entrySet()){
            payRollObj = payRollMap.get(entry.getKey());
            if(payRollObj == null){
                addErrorData(entry.getValue(),errDataList,passDataRowMap,msg);
            }else{
                payRollGroupId = payRollObj.getLong("id");
                if(!hasPermIdSet.contains(payRollGroupId)){
                    addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                }else if(!SWCObjectUtils.equals(orgId, payRollObj.getLong("org.id"))){
                    addErrorData(entry.getValue(),errDataList,passDataRowMap,orgNotEqualMsg);
                }else{
                    // Only after all three checks pass is the group name in column 1 replaced with
                    // the group id for every row that used it.
                    for(Integer lineIndex : entry.getValue()){
                        Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                        //这里可能存在行数据为空的情况
                        if(rowMap != null){
                            rowMap.put(1,payRollGroupId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the non-preset item columns of an accepted row. It does not stop at the first bad
     * cell, so one row can get a message for each bad column. It returns false if any cell failed,
     * and empty cells are skipped.
     */
    private boolean checkItemValue(Map<Integer, List<Map<String, String>>> columnIndexMap,Map<Integer, Object> passRowMap,
            List<Map<String, String>> errDataList, int lineIndex,final Map<Integer, String> rowMap) {
        String itemValue;
        String itemName = null;
        boolean isPass = true;
        String msg = ResManager.loadKDString("{0}：数据格式填写错误。", "ImportTaskGuideImportService_4",
                "swc-hsas-business", new Object[]{});
        for(Map.Entry<Integer,List<Map<String,String>>> entry : columnIndexMap.entrySet()){
            itemValue = rowMap.get(entry.getKey());
            if(SWCStringUtils.isEmpty(itemValue)){
                continue;
            }
            // A column index can carry several item definitions; each is applied in turn, and the
            // value written last for the index is the one kept.
            for(Map<String,String> itemMap : entry.getValue()){
                long dataTypeId = Long.parseLong(itemMap.get("datatypeid"));
                itemName = itemMap.get("name");
                // 1050：日期类型
                if(1050L == dataTypeId){
                    try {
                        // Any date text SWCDateTimeUtils.parseDate accepts is stored again as
                        // yyyy-MM-dd text, so staging rows hold one date format.
                        itemValue =
                                SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemValue), "yyyy-MM-dd");
                        passRowMap.put(entry.getKey(), itemValue);
                    } catch (ParseException e) {
                        isPass = false;
                        errDataList.add(this.assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                } else if(1010L == dataTypeId || 1020L == dataTypeId){
                    try{
                        //校验填入的是否是数字
                        BigDecimal value = new BigDecimal(itemValue);
                        passRowMap.put(entry.getKey(),value.toPlainString());
                    }catch (Exception e){
                        isPass = false;
                        errDataList.add(this.assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                } else{
                    // Every other data type is stored unchanged.
                    passRowMap.put(entry.getKey(),itemValue);
                }
            }
        }
        return isPass;
    }

    /**
     * 获取非预置项目的列序号与项目信息的对应关系
     *
     * @return
     */
    private Map<Integer, List<Map<String, String>>> getColumnIndexMap() {
        // Only columns whose itemType is not "0" are kept; preset columns are handled by
        // getTplFixItemMap and the fixed-position checks.
        List<Map<String, String>> columnHeadList = ImportTaskUtils.getColumnHeadList(migrationtplId,importTaskId);
        Map<Integer, List<Map<String, String>>> columnIndexMap = new HashMap<>(columnHeadList.size());
        List<Map<String,String>> tempMapList = null;
        for (Map<String, String> obj : columnHeadList) {
            if ("0".equals(obj.get("itemType"))) {
                continue;
            }
            tempMapList = columnIndexMap.get(Integer.valueOf(obj.get("columnIndex")));
            if(tempMapList == null){
                tempMapList = new ArrayList<>(10);
                columnIndexMap.put(Integer.valueOf(obj.get("columnIndex")),tempMapList);
            }
            tempMapList.add(obj);
        }
        return columnIndexMap;
    }

    private void checkExcelTemplate(List<Map<Integer, String>> dataHeadList, Set<String> errDataList,
            Map<Integer, PresetItemEnum> tplFixItemMap) {
        // Only the first header row is compared; preset columns missing from it count as deleted.
        Map<Integer, String> dataHeadMap = dataHeadList.get(0);
        String excelName = null;
        StringBuilder tplName = new StringBuilder();
        for (Map.Entry<Integer, PresetItemEnum> entry : tplFixItemMap.entrySet()) {
            excelName = dataHeadMap.get(entry.getKey());
            if (SWCStringUtils.isEmpty(excelName)) {
                errDataList.add(entry.getValue().getImportColumnName());
                continue;
            }
            // The buffer is reset for every column, because it is reused across the loop.
            tplName.setLength(0);
            if (entry.getValue().isRequire()) {
                // A required preset column must be titled with a leading asterisk. For example, a
                // required column named "X" expects the header "*X"; a plain "X" header is
                // reported as changed.
                tplName.append('*');
            }
            tplName.append(entry.getValue().getImportColumnName());
            if (!excelName.equals(tplName.toString())) {
                errDataList.add(entry.getValue().getImportColumnName());
            }
        }
    }

    /**
     * Maps each preset column (itemType "0") from its column position to its PresetItemEnum,
     * looked up by the column's id.
     */
    private Map<Integer, PresetItemEnum> getTplFixItemMap(List<Map<String, String>> columnList) {
        Map<Integer,PresetItemEnum> map = new HashMap<>(16);
        Map<Long,PresetItemEnum> presetItemEnumMap = PresetItemEnum.getPresetItemEnumMap();
        PresetItemEnum tempItemEnum;
        for(Map<String,String> temp : columnList) {
            if (!"0".equals(temp.get("itemType"))) {
                continue;
            }
            Long itemId = Long.valueOf(temp.get("id"));
            String columnIndexStr = temp.get("columnIndex");
            tempItemEnum = presetItemEnumMap.get(itemId);
            map.put(Integer.valueOf(columnIndexStr), tempItemEnum);
        }
        return map;
    }

    /**
     * Error entries are string maps with errMsg, isAll ("1" or "0") and dataIndex; every caller in
     * this service passes false, so each entry points at one row.
     */
    private Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String msg) {
        Map<String, String> errMap = new HashMap<>(4);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    /**
     * 读取excel数据
     */
    private void readExcelData(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList, int headIndex,
            int dataEndIndex) throws KDBizException {
        // try-with-resources closes the file stream whether reading succeeds or fails.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try(InputStream in = service.getInputStream(url); ) {
            ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // The row at headIndex is the header; data rows are those after it up to and
                    // including dataEndIndex that have at least one cell, so empty rows in the
                    // range are skipped.
                    if (row.getRowNum() == headIndex) {
                        dataHeadList.add(row.getData());
                    } else if (row.getRowNum() > headIndex && row.getRowNum() <= dataEndIndex
                            && row.getData().size() > 0) {
                        dataRowList.add(row.getData());
                    }
                }
            });
        } catch (Throwable ex) {
            logger.error("parse excel error,", ex);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }
}

/*
 * Prepares and starts a bank offer export of pay detail records: it locks the records, lets an
 * extension split them across offer templates, and marks each template's records as exporting. It
 * then hands each batch to an asynchronous export thread. Progress, error lists, batch ids and
 * processed ids are shared with other code through an app cache keyed by the record id. The entry
 * method runs lock, split, template matching, per-template query and status update, async export,
 * error collection, and finally the cache writes. Records not handed to a thread are unlocked
 * here, while exported ones stay locked under the same trace id and operation, which the batch DTO
 * carries to the thread.
 */
package kd.swc.hsas.business.bankoffer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.paydetail.IBankOfferExtService;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEvent;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitResult;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.thread.BankOfferExportThread;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 银行代发报盘导出中心
 */
public class BankOfferExportService {

    private static final Log logger = LogFactory.getLog(BankOfferExportService.class);

    /**
     * Template header fields that are not pay detail columns; getTableHeadValueByExcel skips them
     * so they are never added to the set of pay detail fields to read.
     */
    private static final HashSet NOT_PAY_DETAIL_FILED = new LinkedHashSet(16);

    static {
        NOT_PAY_DETAIL_FILED.add("totalnum");
        NOT_PAY_DETAIL_FILED.add("exportdate");
    }

    /**
     * 校验并导出报盘数据
     */
    public void checkPayDetailByBankOfferTpl(List<Long> payDetailIds, List<BankOfferSelectTplDTO> selectBankList, String recordId, IFormView view, Map<String, Object> map) {
        // Without the per-record cache there is nowhere to report progress or errors, so the
        // method returns before locking anything.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        if (appCache == null) {
            return;
        }
        String operate = "donothing_bankoffer";
        // The request trace id is the lock owner; the same id and operation are passed to the
        // export batches so the locks can be released under that owner.
        String lockUuid = RequestContext.get().getTraceId();
        List<Long> needLockIds = Lists.newArrayList(payDetailIds);
        // needLockIds is a copy taken before lock-failed ids are removed from payDetailIds, so it
        // still lists every requested id.
        Map<Long, String> lockFailAndMsgMap = PayDetailLockHelper.lockData(lockUuid, operate, needLockIds);
        // 加锁失败的记录移除，不参与本次导出
        lockFailAndMsgMap.entrySet().forEach(obj -> payDetailIds.remove(obj.getKey()));
        Map<Long, String> payDetailErrorMap = null;
        // totalNum counts all requested records, including those that failed to lock; it is the
        // progress total and the value compared against the failure count below.
        int totalNum = needLockIds.size();
        List<Long> payDetailEnableAllIds = null;
        Set<Long> calPersonAllIds = null;
        List<String> batchIdIds = null;
        boolean isSpilt = false;
        try {
            // 数据拆分
            BankOfferExportSplitEvent exportSplitEvent = new BankOfferExportSplitEvent(Collections.unmodifiableList(payDetailIds));
            // 拆分前数据准备
            beforeBankOfferSplit(exportSplitEvent);
            // The split event was built over a read-only view of payDetailIds, so an extension
            // sees the lock-filtered list but cannot change it; it may record per-record split
            // errors that are read here.
            payDetailErrorMap = exportSplitEvent.getPayDetailErrorMap();
            // 构造报盘模板数据
            Map<Long, DynamicObject> bankOfferTplMap = buildBankOfferTplMap(exportSplitEvent, selectBankList);
            Map<String, List<Long>> dataSourceMap = new HashMap(selectBankList.size());
            // When the extension split the data, this call replaces the contents of selectBankList
            // with one entry per split result and fills dataSourceMap with each entry's record
            // ids.
            isSpilt = buildBankOfferSelectTpl(exportSplitEvent, payDetailIds, bankOfferTplMap, selectBankList, dataSourceMap);
            if (!isSpilt) {
                String msg = ResManager.loadKDString("处理异常，请联系系统管理员。", "BankOfferExportService_4", "swc-hsas-business", new Object[0]);
                view.showErrorNotification(msg);
                // The exception is caught by the handler below, which releases every lock; isSpilt
                // stays false, so the method returns right after.
                throw new KDException(msg);
            }
            StringBuilder bankOfferTplName = new StringBuilder();
            selectBankList.forEach(bank -> bankOfferTplName.append(bank.getBankOfferTplName()));
            // 创建后台任务
            createBaskgroundTask(appCache, view, bankOfferTplName.toString(), map);
            payDetailEnableAllIds = new ArrayList<>(10);
            calPersonAllIds = new HashSet<>(10);
            batchIdIds = new ArrayList<>(selectBankList.size());
            // Cancel and progress-ball flags start as false for this record before any batch is
            // started.
            appCache.put(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.FALSE);
            appCache.put(String.format(Locale.ROOT, "isProgressBall_%s", recordId), Boolean.FALSE);
            // Progress starts at zero done with the full requested count remaining.
            setBankOfferStartProgressInfo(recordId, totalNum);
            for (BankOfferSelectTplDTO selectBank : selectBankList) {
                // 获取报盘导出选择的模板
                Long bankOfferTplId = selectBank.getBankOfferTplId();
                DynamicObject bankOfferTpl = bankOfferTplMap.get(bankOfferTplId);
                if (bankOfferTpl == null) {
                    logger.info("bankOfferTpl is null : %s", bankOfferTplId);
                    continue;
                }
                // 取出报盘模板文件名和表头中引用的字段
                Set<String> fileTableHeadSet = getFileTableHeadValue(bankOfferTpl);
                // 构造报盘导出所需的参数 DTO
                List<BankOfferExportFiledDTO> exportFileDTO = getExportFileDTO(bankOfferTpl);
                // 查询本模板对应的发放明细数据
                List<Long> payDetailEnableIds = new ArrayList<Long>(10);
                Set<Long> calPersonIds = new HashSet<Long>(10);
                // In the non-split case every template maps to the same payDetailIds list object,
                // so ids removed after one template are also gone from the next template's query
                // and a record is exported by at most one template.
                List<Long> payDetailDataList = dataSourceMap.get(selectBank.getId());
                DynamicObject[] dynamicObjects = getPayDetailValueByIds(payDetailDataList, selectBank.getBankCgSettingId(), selectBank.getNoAcctExport(), selectBank.getMul());
                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    continue;
                }
                // 设置报盘状态为导出中
                setPayDetailBankOfferStatus(dynamicObjects, payDetailEnableIds, calPersonIds);
                // payDetailIds中剔除掉要处理的批次数据
                payDetailIds.removeAll(payDetailEnableIds);
                // Removing the batch ids from payDetailIds keeps the finally block from unlocking
                // records now owned by an export thread; needLockIds is likewise trimmed after the
                // export starts so the catch block leaves them locked.
                payDetailEnableAllIds.addAll(payDetailEnableIds);
                calPersonAllIds.addAll(calPersonIds);
                // Each template batch gets a random id, collected so the cache lists every batch
                // started by this run.
                String batchId = UUID.randomUUID().toString();
                batchIdIds.add(batchId);
                // 批次参数
                BankOfferBatchExportDTO bankOfferBatch = new BankOfferBatchExportDTO(recordId, batchId, payDetailEnableIds, operate, lockUuid);
                // 导出这批数据
                exportPayDetailData(bankOfferBatch, fileTableHeadSet, bankOfferTpl, selectBank, exportFileDTO, dynamicObjects);
                // 从异常时需解锁的列表中移除这批数据
                needLockIds.removeAll(payDetailEnableIds);
            }
        } catch (Exception e) {
            // On any failure the progress entry is dropped and all locks still held for unstarted
            // records are released; batches already started are no longer in needLockIds and stay
            // locked.
            appCache.remove("cache_bankreport_key");
            PayDetailLockHelper.unlockData(lockUuid, operate, needLockIds);
            logger.error("bankOffer export fail", e);
            if (isSpilt) {
                view.showErrorNotification(ResManager.loadKDString("处理异常，请联系系统管理员。", "BankOfferExportService_4", "swc-hsas-business", new Object[0]));
            }
            return;
        } finally {
            // Runs on success and failure alike: whatever is left in payDetailIds was not exported
            // and is unlocked.
            PayDetailLockHelper.unlockData(lockUuid, operate, payDetailIds);
        }
        // A failed split has already notified the user and released the locks, so no error list or
        // cache result is written.
        if (!isSpilt) {
            return;
        }
        // 加锁失败的数据补充到未处理列表
        if (!CollectionUtils.isEmpty(lockFailAndMsgMap)) {
            // Lock failures were removed before the split, so they are added back to be reported
            // with the other unexported records.
            payDetailIds.addAll(lockFailAndMsgMap.keySet());
        }
        if (!payDetailIds.isEmpty()) {
            // 有一些是没有处理的人，补充到错误列表
            List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<BankOfferExportErrorDTO>(needLockIds.size());
            // Only the fields needed for the error rows are read for the unexported records.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            DynamicObject[] query = helper.query(String.join(",", BankOfferHelper.getPayDetailErrorFieldList()),
                    new QFilter[]{new QFilter("id", "in", payDetailIds)});
            for (DynamicObject payDetail : query) {
                long id = payDetail.getLong("id");
                // A lock failure message takes priority over any split or bank reason for the same
                // record.
                String lockMsg = lockFailAndMsgMap.get(id);
                if (!StringUtils.isEmpty(lockMsg)) {
                    BankOfferExportErrorDTO errorDTO = BankOfferHelper.getErrorDTO(lockMsg, payDetail.getLong("id"));
                    BankOfferHelper.setErrorDTO(errorDTO, payDetail);
                    errorDTOS.add(errorDTO);
                    continue;
                }
                // When an extension supplied a split error map, the record's reason comes from
                // that map, defaulting to an empty string for records missing from it.
                if (payDetailErrorMap != null) {
                    BankOfferHelper.isSplitProxyError(payDetailErrorMap.getOrDefault(id, ""), payDetail, errorDTOS);
                } else {
                    // Without a split error map the reason is checked against the pay bank,
                    // passing true if any selected template allows records without an account.
                    BankOfferHelper.isNotSamePayBank(selectBankList.stream().anyMatch(BankOfferSelectTplDTO::getNoAcctExport), payDetail, errorDTOS);
                }
            }
            appCache.put("bankOfferExportError", JSON.toJSONString(errorDTOS));
            // Example: 10 requested, 2 lock failures and 8 with no matching bank leave 10
            // unexported, equal to totalNum, so progress is marked stopped with 10 failed and no
            // batch ids are cached.
            if (payDetailIds.size() == totalNum) {
                // 都不符合，不进行后续导出
                setBankOfferStopProgressInfo(recordId, totalNum);
                return;
            }
            // 更新进度信息
            BankOfferHelper.updateBankOfferProgressInfo(appCache, recordId, payDetailIds.size(), payDetailIds.size());
        }
        // These cache entries are written only when at least one record was not rejected; they
        // list the started batches, the records set to exporting and their calculation person ids.
        appCache.put("SWC_BANKOFFER_BATCH_IDS", batchIdIds);
        appCache.put("calPayDetailEnableList", payDetailEnableAllIds);
        appCache.put("calTableIds", calPersonAllIds);
    }

    private void createBaskgroundTask(ISWCAppCache appCache, IFormView view, String bankOfferTplName, Map<String, Object> map) {
        StringBuilder name = new StringBuilder(ResManager.loadKDString("导出报盘",
                "BankOfferExportService_3", "swc-hsas-business",
                new Object[0]));
        name.append("(");
        name.append(bankOfferTplName);
        name.append(")");
        // The task is created against the current page id and the caller's map; its returned id is
        // what other code reads from the cache.
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_paydetailbankoffer", name.toString(), true, view.getPageId(), map);
        appCache.put("platformTaskInfo", floatingTaskId);
    }

    /**
     * 拆分前数据准备
     */
    private void beforeBankOfferSplit(BankOfferExportSplitEvent event) {
        // BankOfferServiceImpl is the default; callReplaceIfPresent runs the extension's
        // beforeBankOfferSplit in its place when one is registered, and the event carries the
        // result back.
        HRPluginProxy<IBankOfferExtService> hrPluginProxy = HRPlugInProxyFactory.create(new BankOfferServiceImpl(), IBankOfferExtService.class, "kd.sdk.swc.hsas.business.extpoint.paydetail.IBankOfferExtService#beforeBankOfferSplit", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.beforeBankOfferSplit(event);
            return null;
        });
    }

    /**
     * 构造报盘模板字典MAP
     */
    private Map<Long, DynamicObject> buildBankOfferTplMap(BankOfferExportSplitEvent event, List<BankOfferSelectTplDTO> selectBankList) {
        // A null success flag counts as not split.
        Boolean successSplit = event.getSuccessSplit();
        if (successSplit != null && successSplit) {
            List<BankOfferExportSplitResult> splitResultList = event.getExportSplitResultList();
            if (splitResultList == null) {
                return new HashMap<>(16);
            }
            // After a successful split, templates are loaded by the ids named in the split results
            // rather than by the user's choice; a null result list gives an empty map.
            return getBankOfferTplMap(splitResultList.stream().map(BankOfferExportSplitResult::getBankOfferTplId).collect(Collectors.toList()));
        } else {
            return getBankOfferTplMap(selectBankList.stream().map(BankOfferSelectTplDTO::getBankOfferTplId).collect(Collectors.toList()));
        }
    }

    /**
     * 根据拆分结果构造报盘模板选择数据
     *
     * @param selectBankList  用户先前选择的报盘模板DTO数据
     * @param dataSourceMap   被拆分命中模板的名单数据
     */
    private boolean buildBankOfferSelectTpl(BankOfferExportSplitEvent event, List<Long> payDetailIds, Map<Long, DynamicObject> bankOfferTplMap, List<BankOfferSelectTplDTO> selectBankList, Map<String, List<Long>> dataSourceMap) {
        Boolean successSplit = event.getSuccessSplit();
        // 拆分成功，命中拆分结果 数据
        if (successSplit != null && successSplit) {
            logger.info("successSplit is true");
            // The user's choice is discarded: after a successful split only templates named by the
            // split results are exported.
            selectBankList.clear();
            List<BankOfferExportSplitResult> splitResultList = event.getExportSplitResultList();
            if (splitResultList != null) {
                // 本次拆分的 名单总人数
                int totalSplitNum = 0;
                for (BankOfferExportSplitResult splitResult : splitResultList) {
                    // Any result with a null id list or ids outside the lock-filtered records, or
                    // naming a template that was not loaded, makes the whole split invalid.
                    List<Long> splitPayDetailIdList = splitResult.getSplitPayDetailIdList();
                    // 该部分 名单不为空，且 命中拆分是 本次 真正需要报盘的名单IDs的子集
                    if (splitPayDetailIdList == null || !payDetailIds.containsAll(splitPayDetailIdList)) {
                        return false;
                    }
                    // 拆分名单满足要求才进行模板赋值
                    Long bankOfferTplId = splitResult.getBankOfferTplId();
                    DynamicObject tplData = bankOfferTplMap.get(bankOfferTplId);
                    if (tplData == null) {
                        return false;
                    }
                    totalSplitNum += splitPayDetailIdList.size();
                    // The synthesized selection takes the bank setting and description from the
                    // split result and the template's name and source version id from the loaded
                    // template.
                    BankOfferSelectTplDTO selectTpl = new BankOfferSelectTplDTO(splitResult.getBankCgSettingId(), "", splitResult.getBankOfferDesc(), bankOfferTplId, tplData.getLong("sourcevid"), tplData.getString("name"), "", true, false);
                    selectBankList.add(selectTpl);
                    dataSourceMap.put(selectTpl.getId(), splitPayDetailIdList);
                }
                // 拆分异常的数据计入 payDetailErrorMap
                Map<Long, String> payDetailErrorMap = event.getPayDetailErrorMap();
                // Records the extension rejected also count, so that every record is either in a
                // result or in the error map. Example: 10 records split into 6 and 3 with 1 error
                // gives 10 and is accepted, while 6 and 3 with no errors gives 9 and fails.
                if (payDetailErrorMap != null) {
                    totalSplitNum += payDetailErrorMap.size();
                }
                // 命中拆分总数应当等于待报盘预计处理名单总数
                return payDetailIds.size() == totalSplitNum;
            }
            return false;
        } else {
            // 未拆分，所选模板均使用全部名单数据
            selectBankList.forEach(bank -> dataSourceMap.put(bank.getId(), payDetailIds));
            // Without a split, every selected template gets the full record list, and an empty
            // selection is treated as a failure.
            return !selectBankList.isEmpty();
        }
    }


    private Map<Long, DynamicObject> getBankOfferTplMap(List<Long> tplIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertpl");
        QFilter filter = new QFilter("id", "in", tplIds);
        // Reading these template fields loads the detail, title and header entries used by
        // getExportFileDTO and getFileTableHeadValue.
        DynamicObject[] bankOfferTplArray = helper.query(
                "id,name,sourcevid,filetype,filename,txthead,isshowhead,isshowseq,isempty,headtype,subheadcontent," +
                        "fieldshowtype,alignment,collocation,selectfield,limitcontent,limitline,limitamount,separateways," +
                        "separator,fixlength,fieldname,fieldsource,fieldvalue,fieldselect,fieldlength,fixway,fixcontent,isshowthousandth,"
                        + "isnull,currencyid,fieldquerytable", new QFilter[]{filter});
        Map<Long, DynamicObject> bankOfferTplMap = new HashMap<>(bankOfferTplArray.length);
        for (DynamicObject bankOfferTpl : bankOfferTplArray) {
            bankOfferTplMap.put(bankOfferTpl.getLong("id"), bankOfferTpl);
        }
        return bankOfferTplMap;
    }

    /**
     * 导出名单
     */
    private void exportPayDetailData(BankOfferBatchExportDTO bankOfferBatch, Set<String> fileTableHeadSet,
                                     DynamicObject bankOfferTpl, BankOfferSelectTplDTO selectTpl, List<BankOfferExportFiledDTO> exportFileDTO,
                                     DynamicObject[] dynamicObjects) throws Exception {
        try {
            // The exporting status must be saved before the thread starts, and the thread receives
            // the current request context because it runs outside this request.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            // 更新数据
            helper.update(dynamicObjects);
            // 开始异步导出
            SWCThreadPoolFactory.getCommonExportThreadpool().execute(new BankOfferExportThread(fileTableHeadSet, bankOfferBatch,
                    bankOfferTpl, RequestContext.get(), selectTpl, exportFileDTO));
        } catch (Exception e) {
            // Any failure, including a rejected thread submission, is wrapped and rethrown so the
            // caller's catch releases the unstarted locks.
            throw new Exception(e);
        }
    }


    private List<BankOfferExportFiledDTO> getExportFileDTO(DynamicObject bankOfferTpl) {
        DynamicObjectCollection detailCollection = bankOfferTpl.getDynamicObjectCollection("detailent");
        List<BankOfferExportFiledDTO> bankOfferExportFiledDTOS = new ArrayList<>(detailCollection.size());
        Map<String, String> detailFieldToNameMap = BankOfferHelper.getPayDetailFieldMap();
        // Custom field names for source "4" rows are fetched in one call keyed by their selected
        // ids before the loop.
        Map<String, String> customNameMap = BankOfferHelper.getCustomNameMap(detailCollection.stream().filter(data -> "4".equals(data.getString("fieldsource"))).map(data -> data.getLong("fieldselect")).collect(Collectors.toList()));
        int seq = 0;
        for (DynamicObject detail : detailCollection) {
            String fieldSelect = detail.getString("fieldselect");
            String fieldName = detail.getString("fieldname");
            String fieldSource = detail.getString("fieldsource");
            String fieldValue = "";
            // Source "1" uses the fixed value typed into the template, "2" maps a pay detail field
            // to its name, "4" uses the custom name; any other source leaves an empty value.
            if ("1".equals(fieldSource)) {
                fieldValue = detail.getString("fieldvalue");
            } else if ("2".equals(fieldSource)) {
                fieldValue = detailFieldToNameMap.get(fieldSelect);
            } else if ("4".equals(fieldSource)) {
                fieldValue = customNameMap.get(fieldSelect);
            }
            int fieldLength = detail.getInt("fieldlength");
            String fixWay = detail.getString("fixway");
            String fixContent = detail.getString("fixcontent");
            Boolean isShowThousandth = detail.getBoolean("isshowthousandth");
            Boolean isNull = detail.getBoolean("isnull");
            BankOfferExportFiledDTO dto = new BankOfferExportFiledDTO(fieldName, fieldSource, fieldValue, fieldSelect, fieldLength, fixWay, fixContent, isShowThousandth, isNull, new AtomicInteger(0));
            // seq is zero-based and follows the order of the template's detail rows.
            dto.setSeq(seq++);
            dto.setId(detail.getLong("id"));
            dto.setFieldQueryTable(detail.getString("fieldquerytable"));
            bankOfferExportFiledDTOS.add(dto);
        }
        return bankOfferExportFiledDTOS;
    }

    private void setBankOfferStartProgressInfo(String recordId, int totalNum) {
        BankOfferProgressInfo progress = new BankOfferProgressInfo();
        // Status 0 with nothing finished marks the run as started.
        progress.setStatus(0);
        progress.setTotal(totalNum);
        progress.setSuccess(0);
        progress.setFail(0);
        progress.setFinish(0);
        progress.setRemain(totalNum);
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId)).put("cache_bankreport_key", progress);
    }

    private void setBankOfferStopProgressInfo(String recordId, int totalNum) {
        BankOfferProgressInfo progress = new BankOfferProgressInfo();
        // Status 2 marks the run as stopped, with every record counted as failed and finished.
        progress.setStatus(2);
        progress.setTotal(totalNum);
        progress.setSuccess(0);
        progress.setFail(totalNum);
        progress.setFinish(totalNum);
        progress.setRemain(0);
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId)).put("cache_bankreport_key", progress);
    }

    private Set<String> getFileTableHeadValue(DynamicObject bankOfferTpl) {
        String fileName = bankOfferTpl.getString("filename");
        Set<String> fileNameSet = new HashSet(16);
        // Placeholders referenced in the file name are collected first, so they are read even when
        // no header is shown.
        BankOfferHelper.extractMessage(fileName, fileNameSet, null);
        boolean isShowHead = bankOfferTpl.getBoolean("isshowhead");
        if (!isShowHead) {
            return fileNameSet;
        }
        String fileType = bankOfferTpl.getString("filetype");
        // File type "1" reads header fields from the Excel title entries; any other type parses
        // the text header.
        if ("1".equals(fileType)) {
            getTableHeadValueByExcel(bankOfferTpl, fileNameSet);
        } else {
            String txtHead = bankOfferTpl.getString("txthead");
            getTableHeadValueByTxt(txtHead, fileNameSet);
        }
        return fileNameSet;
    }

    private void getTableHeadValueByExcel(DynamicObject bankOfferTpl, Set<String> fileNameSet) {
        DynamicObjectCollection excelCollection = bankOfferTpl.getDynamicObjectCollection("exceltitleent");
        for (DynamicObject excelObj : excelCollection) {
            // Title rows flagged as empty contribute no fields.
            boolean isEmpty = excelObj.getBoolean("isempty");
            if (isEmpty) {
                continue;
            }
            DynamicObjectCollection excelHeads = excelObj.getDynamicObjectCollection("headcontententity");
            for (DynamicObject excelHead : excelHeads) {
                String headType = excelHead.getString("headtype");
                if ("1".equals(headType)) {
                    String selectField = excelHead.getString("selectfield");
                    // Only header type "1" cells select a field; totals and export date are
                    // skipped because they are not read from pay details.
                    if (NOT_PAY_DETAIL_FILED.contains(selectField)) {
                        continue;
                    }
                    selectField = BankOfferHelper.getBaseDataValue(selectField);
                    fileNameSet.add(selectField);
                    // A pay amount header also needs currency and salary item so the amount can be
                    // formatted.
                    if ("payamount".equals(selectField)) {
                        fileNameSet.add("paycurrency");
                        fileNameSet.add("salaryitem");
                    }
                }
            }
        }
    }

    private void getTableHeadValueByTxt(String textHead, Set<String> fileNameSet) {
        BankOfferHelper.extractMessage(textHead, fileNameSet, null);
    }

    /***
     * 查询要导出的数据
     */
    private DynamicObject[] getPayDetailValueByIds(List<Long> payDetailIds, Long bankCgSettingId,
                                                   Boolean isNoAcctExport, Boolean isMul) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailIds);
        // Unless records without an account may be exported, both the bank category and the bank
        // must be set.
        if (!isNoAcctExport) {
            filter.and(new QFilter("agentpaybank.bank_cate.id", "!=", 0L));
            filter.and(new QFilter("agentpaybank.id", "!=", 0L));
        }
        // For a single-bank selection only the account rule above applies.
        if (!isMul) {
            return helper.query("bankofferstatus,calpersonid", new QFilter[]{filter});
        }
        // For a multi-bank selection that exports records without an account, only records missing
        // the bank category or the bank match.
        if (isNoAcctExport) {
            filter.and(
                    new QFilter("agentpaybank.bank_cate.id", "=", 0L).or(new QFilter("agentpaybank.id", "=", 0L)));
        }
        // A nonzero bank setting id restricts a multi-bank selection to that bank category; 0
        // means no restriction.
        if (0L != bankCgSettingId) {
            filter.and(new QFilter("agentpaybank.bank_cate.id", "=", bankCgSettingId));
        }
        return helper.query("bankofferstatus,calpersonid", new QFilter[]{filter});
    }

    /**
     * 设置人员报盘的状态为导出中
     */
    private void setPayDetailBankOfferStatus(DynamicObject[] payDetails, List<Long> payDetailEnableIds, Set<Long> calTableIds) {
        for (DynamicObject dynamicObject : payDetails) {
            Long calPkid = dynamicObject.getLong("calpersonid");
            calTableIds.add(calPkid);
            // The status is only changed in memory here; exportPayDetailData saves it before the
            // thread starts.
            dynamicObject.set("bankofferstatus", BankOfferEnum.EXPORTING.getCode());
            long id = dynamicObject.getLong("id");
            payDetailEnableIds.add(id);
        }
    }
}

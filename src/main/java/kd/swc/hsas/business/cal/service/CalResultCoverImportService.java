/*
 * Imports uploaded result-cover rows for a calculation task, reports the rows that failed, and
 * exports stored cover data to Excel. An instance built with the full constructor holds the parsed
 * upload and the shared result collections. checkDataHead validates the header first. doImport
 * then splits the rows into pages of 500, which CalResultCoverImportTask runs on a one-thread
 * pool. genErrDataExcel afterwards writes a failure workbook, caches its path and logs a summary.
 * The export methods load cover data through CalResultCoverHelper and draw a streaming POI sheet
 * of task row, header row and data rows, where cover type "2" means summed values per salary item
 * and the other type means dated proration segments.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverImportTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class CalResultCoverImportService {

	private static final Log logger = LogFactory.getLog(CalResultCoverImportService.class);

	/**
	 * 每页最大量
	 **/
	private static final int PAGE_SIZE = 500;

	/**
	 * 系统类型
	 */
	private static final String SYSTEM_TYPE = "swc-hsas-business";

	/**
	 * 导入线程
	 */
	private static final ExecutorService importExecutorService = ThreadPools.newExecutorService("resultCoverImport", 1);

	private static final int DEFAULT_COUNT = 500;

	private static final int FIX_ROWS = 2;

	/**
	 * 导入文件标题下数据集
	 */
	private List<Map<Integer, String>> dataRow;

	/**
	 * 导入文件数据的列
	 */
	private List<Map<Integer, String>> dataHead;

	/**
	 * 错误记录集
	 */
	private List<Map<String, String>> errDataList;

	/**
	 * Calculation task whose rule items, cache region and description sheet the import and the
	 * failure workbook read.
	 */
	private Long taskId;

	/**
	 * 文件版类型 1、分段 2、求和
	 */
	private String coverType;

	/**
	 * 薪资项目信息
	 */
	private Map<String, Map<String, String>> salaryItemMap;

	/**
	 * 当前核算任务币别精度
	 */
	private int precision;
	/**
	 * 是否开启个税
	 */
	private Boolean taxCalEnable;

	/**
	 * Identifies one import run: it is handed to every page task and ends the cache keys for the
	 * error file path and the progress counters read in genErrDataExcel.
	 */
	private String traceId;

	/**
	 * Filled from each page task's "importData" result by dealErrDataList; the caller's map is the
	 * same object, so it sees the merged entries, with later pages replacing equal keys through
	 * putAll.
	 */
	private Map<Long, List<Long>> importData;

	/**
	 * Keeps the caller's collections by reference, so errors and import data added by
	 * dealErrDataList are visible to the caller through its own variables after doImport returns.
	 */
	public CalResultCoverImportService(String traceId, String coverType, List<Map<Integer, String>> dataRow, List<Map<Integer, String>> dataHead, List<Map<String, String>> errDataList,
			Map<Long, List<Long>> importData,
			Long taskId, Map<String, Map<String, String>> salaryItemMap, int precision, Boolean taxCalEnable) {
		this.dataRow = dataRow;
		this.dataHead = dataHead;
		this.errDataList = errDataList;
		this.importData = importData;
		this.taskId = taskId;
		this.salaryItemMap = salaryItemMap;
		this.precision = precision;
		this.taxCalEnable = taxCalEnable;
		this.coverType = coverType;
		this.traceId = traceId;
	}

	/**
	 * Leaves every field null or zero, which suits the export methods that take their data as
	 * parameters; paths that read coverType or taskId from the fields, such as template notes,
	 * error rows and genErrDataExcel, need the full constructor.
	 */
	public CalResultCoverImportService() {
	}

	/**
	 * Blocks the caller until every page has been counted down or 60 minutes pass; results are
	 * merged only in the first case, while a timeout merges nothing and an interrupt is only
	 * logged.
	 */
	public void doImport(){
			// Lists.partition yields consecutive pages of dataRow, e.g. 1,200 rows give pages of
			// 500, 500 and 200; an empty dataRow gives no pages, so the latch starts at zero and
			// the await below returns true at once.
			List<List<Map<Integer, String>>> partitions = Lists.partition(dataRow, PAGE_SIZE);
			logger.info("ResultCoverImportService.partitions.size:{}", partitions.size());
			List<Future<Map<String, Object>>> futureList = new ArrayList<>(partitions.size());
			// One count per page; each task is handed the latch, and the wait below can end early
			// only once the count reaches zero.
			CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
			// Spreadsheet row number of a page's first row: uploaded data begins under the three
			// template rows, so pages start at rows 4, 504, 1004 and so on, and writeErrImportData
			// undoes this with dataIndex - 4.
			int dataIndex = 4;
			for (List<Map<Integer, String>> partition : partitions) {
				// RequestContext.get() is read here on the calling thread so the task receives the
				// caller's context when it runs on the pool thread.
				CalResultCoverImportTask task = new CalResultCoverImportTask(this.traceId,this.coverType, dataIndex, countDownLatch, precision, taskId, salaryItemMap,
						partition, dataHead, taxCalEnable, RequestContext.get());
				// The pool is static with a single thread, so pages, including pages of separate
				// imports, run one at a time in submission order and their queue time counts
				// against the 60-minute wait.
				futureList.add(importExecutorService.submit(task));
				dataIndex += PAGE_SIZE;
			}
			try {
				// False when the count has not reached zero within 60 minutes; then no page
				// results are merged, not even from pages that finished.
				boolean await = countDownLatch.await(60, TimeUnit.MINUTES);
				if (await) {
					this.dealErrDataList(futureList);
				}
			} catch (Exception exception) {
				logger.error("导入计算结果覆盖数据异常", exception);
			}
	}

	/**
	 * Collects each page's result in submission order; a failed future, a missing entry or a
	 * result of another type throws inside the try and only that page is logged and skipped, so
	 * the other pages are still merged.
	 */
	private void dealErrDataList(List<Future<Map<String, Object>>> futureList) {
		futureList.forEach(future -> {
			try {
				Map<String, Object> result = future.get();
				errDataList.addAll((List<Map<String, String>>)result.get("errDataList"));
				importData.putAll((Map<Long, List<Long>>)result.get("importData"));
			} catch (Exception exception) {
				logger.info("import resultcover Error:", exception);
			}
		});
	}

	/**
	 * 生成错误数据excel到服务器
	 * @param taxCalEnable
	 * @param exportDescInfo
	 * @param salaryItemMap
	 * @param dataHead
	 * @param dataRow
	 * @param errDataList
	 * @param fullPath
	 * @param logId
	 */
	public void genErrDataExcel(Boolean taxCalEnable,Map<String, String> exportDescInfo,
			Map<String, Map<String, String>> salaryItemMap,Map<Integer, String> dataHead,
			List<Map<Integer, String>> dataRow,List<Map<String, String>> errDataList,String fullPath,Object logId){
		// The failure workbook is built only when errors exist; otherwise errPath stays empty, and
		// the empty string is still written to the cache key below.
		String errPath = "";
		if(errDataList.size() > 0) {
			errPath = genErrDataExcel(taxCalEnable,exportDescInfo,salaryItemMap,dataHead,dataRow,errDataList);
		}
		// Cache region per calculation task, the same region the proration export reads its
		// viewpersonidlist entry from.
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
		String errCacheKey ;
		// Cover type "2" uses the sum key and every other type the proration key; both end with
		// traceId, so each import run has its own entry.
		if(SWCStringUtils.equals("2", coverType)) {
			errCacheKey = String.format(Locale.ROOT, "importErrorFilePath_sum_%s", traceId);
		}else {
			errCacheKey = String.format(Locale.ROOT, "importErrorFilePath_proration_%s", traceId);
		}
		appCache.put(errCacheKey, errPath);
		String cacheKey;
		// The progress key pattern is chosen the same way and passed with its placeholder
		// unfilled, together with traceId, to CalResultCoverHelper.getImportProgressMap.
		if(SWCStringUtils.equals("2", coverType)) {
			cacheKey = "resultcoverimport_%s";
		}else {
			cacheKey = "prorationcoverimport_%s";
		}
		Map<String, Integer> progressMap = CalResultCoverHelper.getImportProgressMap(traceId,cacheKey);
		Integer totalCnt = progressMap.get("totalcount");
		Integer successCnt = progressMap.get("successcount");
		// Failures come from the progress counters rather than from errDataList, e.g. totalcount
		// 10 and successcount 7 give failCnt 3 even if a single error entry covers the whole file.
		Integer failCnt = totalCnt - successCnt;
		Map<String, Object> dataMap = new HashMap<>(16);
		Map<String, Object> infoMap = new HashMap<>(16);
		// failCnt matters for a single whole-file error, which assembleErrMsg repeats once per
		// failed row.
		String errMsg = assembleErrMsg(errDataList, failCnt);
		infoMap.put("errFile", errPath);
		infoMap.put("srcFile", fullPath);
		infoMap.put("failed", failCnt);
		infoMap.put("total", totalCnt);
		infoMap.put("errMsg", errMsg);
		// The log payload is JSON shaped as complete true plus info holding errFile, srcFile,
		// failed, total and errMsg; the row count given to logAll is the uploaded row count, not
		// totalcount.
		dataMap.put("complete", Boolean.TRUE);
		dataMap.put("info", infoMap);
		HSASCalTableImportLogHelper.logAll(logId, JSON.toJSONString(dataMap),
				dataRow.size(), failCnt);
	}

	/**
	 * 模版校验
	 * @param taxCalEnable
	 * @param dataHead
	 * @param dataRow
	 * @param logId
	 * @param exportDescInfo
	 * @param fullPath
	 * @param errDataList
	 * @param salaryItemMap
	 * @return
	 */
	public boolean checkDataHead(Boolean taxCalEnable,List<Map<Integer, String>> dataHead,List<Map<Integer, String>> dataRow,
			Object logId,Map<String, String> exportDescInfo,String fullPath,
										List<Map<String, String>> errDataList, Map<String, Map<String, String>> salaryItemMap) {

		// Only the sum cover type "2" is validated here; any other type returns true without
		// reading the header, rows or salary items.
		if (SWCStringUtils.equals("2", coverType)) {
			CalResultCoverService service = new CalResultCoverService();
	  		// Items come from the task's calculation rule; checkHeadSalaryitem looks them up
	  		// directly by header cell text.
	  		Map<String, Map<String,String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(taskId);
	  		if (salaryItemMapTemp.size() == 0) {
	  			// Index 0 with isAll true marks a whole-file error: assembleErrMsg repeats it for
	  			// every failed row and writeErrImportData copies every uploaded row beside it.
	  			errDataList.add(assembleErrMap(0, true, "", ResManager.loadKDString("请至少为一个薪酬项目填写结果覆盖值。", "CalResultCoverImportService_70", SYSTEM_TYPE, new Object[0])));
	    		return false;
	  		}

	  		// Merged into the caller's map so the same item details reach the rest of the import
	  		// and the failure workbook built below.
	  		salaryItemMap.putAll(salaryItemMapTemp);
			boolean headSalaryitemCheck = checkHeadSalaryitem(dataHead,errDataList,salaryItemMap);
			// An empty upload also stops here although no error entry is added for it; logAll
			// receives the full row count as both total and failed, and dataHead.get(2) is the
			// upload's column title row.
			if(dataRow.size() == 0 || !headSalaryitemCheck){
				HSASCalTableImportLogHelper.logAll(logId, "",
						dataRow.size(), dataRow.size());
				genErrDataExcel(taxCalEnable,exportDescInfo,salaryItemMap,dataHead.get(2),dataRow,errDataList,fullPath,logId);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断模版头的薪资项目是否有效
	 * @param dataHead
	 * @param errDataList
	 * @param salaryItemMap
	 * @return
	 */
	private boolean checkHeadSalaryitem(List<Map<Integer, String>> dataHead, List<Map<String, String>> errDataList, Map<String, Map<String, String>> salaryItemMap) {
		// Row 2 of dataHead holds the column titles keyed by column index. The check stops at the
		// first bad column and reports it as one whole-file error, so a header with several bad
		// items names only the first one met while iterating.
		Map<Integer, String> headItemMap = dataHead.get(2);
		String column;
		Integer columnIndex;
		for(Map.Entry<Integer, String> entry : headItemMap.entrySet()) {
			column = entry.getValue();
			columnIndex = entry.getKey();
			// Columns 0 to 3 are file number, name, employee number and the memo column of the sum
			// template, so salary items are checked from column 4 on.
			if(columnIndex < 4 || !SWCStringUtils.equals("2", coverType)) {
				continue;
			}
			if(!salaryItemMap.containsKey(column)) {
				String msg = ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。", "CalResultCoverImportService_75", SYSTEM_TYPE, new Object[0]);
	    		errDataList.add(assembleErrMap(0, true, "", MessageFormat.format(msg, column)));
				return false;
			}
			Map<String, String> itemMap = salaryItemMap.get(column);
			// An item may be covered only when its allowresultcover value is exactly "1"; a
			// missing value rejects it.
			if(!SWCStringUtils.equals("1",itemMap.get("allowresultcover"))) {
				String msg = ResManager.loadKDString("薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。", "CalResultCoverImportService_76", SYSTEM_TYPE, new Object[0]);
	    		errDataList.add(assembleErrMap(0, true, "", MessageFormat.format(msg, column)));
				return false;
			}
		}
		return true;
	}

	/**
	 * 组装错误列表
	 * @param dataIndex
	 * @param isAll
	 * @param fileNumber
	 * @param msg
	 * @return
	 */
	public Map<String, String> assembleErrMap(int dataIndex,boolean isAll,String fileNumber,String msg){
		// Every value is a string so the map can be joined into messages and re-parsed later:
		// dataIndex is the spreadsheet row number (4 for the first data row, 0 for file-level
		// errors) and isAll is "1" or "0".
		Map<String, String> errMap = new HashMap<>(16);
		errMap.put("fileNumber", fileNumber);
		errMap.put("errMsg", msg);
		errMap.put("isAll", isAll ? "1" : "0");
		errMap.put("dataIndex", String.valueOf(dataIndex));
		return errMap;
	}

	/**
	 * 拼接错误消息
	 * @param errDataList
	 * @param errSize
	 * @return
	 */
	private String assembleErrMsg(List<Map<String, String>> errDataList,int errSize) {
		// Returns an empty string for an empty list. A single whole-file error expands into
		// errSize lines numbered from row 4, e.g. errSize 3 gives rows 4, 5 and 6 with the same
		// text; otherwise each error yields one line labelled with its own dataIndex, and lines
		// are joined with CRLF.
		StringBuilder sb = new StringBuilder();
		String indexMsg = ResManager.loadKDString("第{0}行 ", "CalResultCoverImportService_77", SYSTEM_TYPE, new Object[0]);
		if(SWCListUtils.isEmpty(errDataList)) {
			return sb.toString();
		}
		if(errDataList.size() == 1 && SWCStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
			String errMsg = errDataList.get(0).get("errMsg");
			int index = 4;
			// An errSize of zero or less writes no lines, so the message stays empty even though
			// an error exists.
			for(int i = 0;i < errSize; i++) {
				if(sb.length() > 0) {
					sb.append("\r\n");
				}
				// index is passed as a string so MessageFormat prints it without locale grouping.
				sb.append(MessageFormat.format(indexMsg, String.valueOf(index))).append(errMsg);
				index++;
			}
		}else {
			for(Map<String, String> map : errDataList) {
				if(sb.length() > 0) {
					sb.append("\r\n");
				}
				// dataIndex is passed as the string stored by assembleErrMap, so MessageFormat
				// prints it unchanged, without grouping.
				sb.append(MessageFormat.format(indexMsg, map.get("dataIndex"))).append(map.get("errMsg"));
			}
		}
		return sb.toString();
	}

	/**
	 * 导出结果覆盖的查看覆盖数据
	 * @param taskId
	 * @param pageId
	 * @param view
	 * @param idStrList
	 * @param coverType
	 * @param exportAll
	 */
	public void exportResultCoverData(Long taskId, String pageId, IFormView view,List<String> idStrList,String coverType,boolean exportAll) {
		// Passes no page type, so the proration path reads no cached person list.
		exportResultCoverData(taskId, pageId, view, idStrList,coverType,exportAll,null);
	}

	/**
	 * 导出结果覆盖的查看覆盖数据
	 * @param taskId
	 * @param pageId
	 * @param view
	 * @param idStrList
	 * @param coverType
	 * @param exportAll
	 * @param pageType
	 */
	public void exportResultCoverData(Long taskId, String pageId, IFormView view,List<String> idStrList,String coverType,boolean exportAll,String pageType) {
		// The workbook keeps 500 rows before flushing, but createResultCoverDataSheet sets its
		// sheet's window to -1, so the whole export stays in memory. Any exception, including
		// those thrown by helpers, is logged and shown as the localized failure text followed by
		// the exception message.
		try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
			Map<String, String> taskInfoMap = assembleExportDescInfo(taskId);
			Map<String,Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
  			String searchText = CalResultCoverHelper.getCacheSearchText(taskId, pageId);
  			// precision arrives as an Object and is converted through its string form, so a
  			// missing value becomes "null", throws NumberFormatException and ends in the failure
  			// notification.
  			int precision = Integer.parseInt(taskMap.get("precision") + "");
  			Map<Long, Map<Long, Object>> personCoverDataMap = new LinkedHashMap<>(16);
  			Map<Long, Map<Long, Object>> sortedPersonCoverDataMap = new LinkedHashMap<>(16);
			Map<Long, Map<String, String>> personCommonInfoMap = new LinkedHashMap<>(16);
			Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
			List<Map<String, String>> prorationDataList = new ArrayList<>(10);
			Map<String, String> sortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);
  			// Sum path: load cover values and person info, then reorder persons by the task's sort
  			// columns.
  			if(SWCStringUtils.equals("2", coverType)) {

  				assembleSumCoverDataMap(searchText, taskId, pageId, precision, idStrList, personCoverDataMap, personCommonInfoMap,exportAll);
  				Map<String,Map<String, String>> tempPersonMap = new HashMap<>(16);
  				// Person info is re-keyed by string id for sortSumPersonData; a person with cover
  				// data whose info was dropped by the search maps to null here.
  				personCoverDataMap.keySet().stream().forEach(single->{
  					Map<String, String> map = personCommonInfoMap.get(single);
  	  				tempPersonMap.put(single + "", map);
  				});

  				Map<String, Map<String, String>> sortedSumMap = CalResultCoverHelper.sortSumPersonData(sortColumnMap,tempPersonMap);
  				// The LinkedHashMap keeps the order returned by the helper; rows are later emitted
  				// in this order, with person info looked up by person id.
  				sortedSumMap.forEach((key,value)->{
  					long personId = Long.parseLong(key);
  					sortedPersonCoverDataMap.put(personId, personCoverDataMap.get(personId));
  				});
  			}else {
  				// Proration path: only the calculation report page narrows persons to the list it
  				// cached for this task and page; any other page passes null to the helper.
  				List<Long> calPersonIdList = null;
  				if("calReportPage".equals(pageType)) {
  					ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
  	  	  			String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId,pageId);
  	  	  			calPersonIdList = (List<Long>)appCache.get(personIdCacheKey, List.class);
  				}

  				List<Long> taskPersonIdList = CalResultCoverHelper.getProrationCoverDataPersonIdList(taskId,"4730fc9f000004ae",calPersonIdList);
  				List<Map<String, String>> prorationCoverDataList = CalResultCoverHelper.assembleProrationDataList(taskPersonIdList, taskId, searchText,pageId);
  				// Adds item name and start date, both ascending, under keys 6 and 7 of the sort
  				// column map that sortProrationPersonData applies below.
  				sortColumnMap.put("6","itemname|asc");
  				sortColumnMap.put("7","startdate|asc");
  	  			if(exportAll) {
  	  				// With exportAll, a non-empty search text keeps only rows whose file number,
  	  				// name, employee number or item name contains it as a case-sensitive
  	  				// substring.
  	  				if(SWCStringUtils.isNotEmpty(searchText)) {
  	  					Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
  	  					while(iterator.hasNext()) {
  	  						Map<String, String> map = iterator.next();
  	  	  	  				String fileNumber = map.get("filenumber");
  	  	  	  				String name = map.get("name");
  	  	  	  				String empNumber = map.get("empnumber");
  	  	  	  				String itemName = map.get("itemname");
  	  	  	  				if(!fileNumber.contains(searchText) && !name.contains(searchText) && !empNumber.contains(searchText) && !itemName.contains(searchText)) {
  	  	  	  					iterator.remove();
  	  	  	  				}
  	  					}
  	  				}
  	  				prorationDataList.addAll(prorationCoverDataList);
  	  			}else {
  	  				// Without exportAll only the selected rows are exported, in idStrList order;
  	  				// when two rows share an idstr the first is kept, and selected ids missing
  	  				// from the data are skipped.
  	  				Map<String, Map<String, String>> dataMap = prorationCoverDataList.stream().collect(Collectors.toMap(key -> key.get("idstr"), Function.identity(), (v1, v2) -> v1));
  	  				for(String idStr : idStrList) {
  	  					Map<String, String> map = dataMap.get(idStr);
  	  					if(map == null) {
  	  						continue;
  	  					}
  	  					prorationDataList.add(map);
  	  				}
  	  			}
  	  			CalResultCoverHelper.sortProrationPersonData(sortColumnMap,prorationDataList);
  			}
  			String exportFileName;
			// Current epoch milliseconds are appended to the file name, so repeated exports get
			// distinct names.
			String dd = new Date().getTime() + "";
			// Only cover type "1" gets the proration title; any other value, including null, gets
			// the calculation result title.
			if(SWCStringUtils.equals("1", coverType)) {
				exportFileName = MessageFormat.format(ResManager.loadKDString("分段结果覆盖数据_{0}", "CalResultCoverImportService_79", "swc-hsas-business", new Object[0]), dd);
			}else {
				exportFileName = MessageFormat.format(ResManager.loadKDString("计算结果覆盖数据_{0}", "CalResultCoverImportService_50", "swc-hsas-business", new Object[0]), dd);
			}
  			// The sum maps stay empty on the proration path and prorationDataList stays empty on
  			// the sum path; the sheet writer picks which one to read from coverType.
  			createResultCoverDataSheet(precision,wb,sortedPersonCoverDataMap,personCommonInfoMap,coverType,taskInfoMap,salaryItemMap,prorationDataList);
  			flushAllAndDownload(wb, exportFileName, view);
		} catch (Exception exception) {
			logger.error("CalResultCoverImportService  error ", exception);
			String str = ResManager.loadKDString("导出失败","CalResultCoverImportService_12", "swc-hsas-business", new Object[0]);
			view.showErrorNotification(str + exception.getMessage());
		}
	}

	/**
	 * Proration-only export for the calculation report page: the caller's person list is first
	 * narrowed by getValidDataAuthPersonIdList, all remaining rows are exported with no selection
	 * or extra search filtering in this method, and the sheet is always drawn as type "1".
	 * Failures show the same localized message plus the exception text.
	 */
	public void exportItemProrationDataForCalReport(Long taskId, String pageId, IFormView view,List<Long> calPersonIdList) {
		try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
			Map<String, String> taskInfoMap = assembleExportDescInfo(taskId);
			Map<String,Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
  			String searchText = CalResultCoverHelper.getCacheSearchText(taskId, pageId);
  			int precision = Integer.parseInt(taskMap.get("precision") + "");
  			// These two maps stay empty; with type "1" the sheet writer does not read them.
  			Map<Long, Map<Long, Object>> sortedPersonCoverDataMap = new LinkedHashMap<>(16);
			Map<Long, Map<String, String>> personCommonInfoMap = new LinkedHashMap<>(16);
			Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
			List<Map<String, String>> prorationDataList = new ArrayList<>(10);
			Map<String, String> sortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);
			calPersonIdList = CalResultCoverHelper.getValidDataAuthPersonIdList(taskId,"4730fc9f000004ae",calPersonIdList);
  			List<Map<String, String>> prorationCoverDataList = CalResultCoverHelper.assembleProrationDataList(calPersonIdList, taskId, searchText,pageId);
  			sortColumnMap.put("6","itemname|asc");
			sortColumnMap.put("7","startdate|asc");
  	  	  	prorationDataList.addAll(prorationCoverDataList);
  	  	  	CalResultCoverHelper.sortProrationPersonData(sortColumnMap,prorationDataList);
			String dd = new Date().getTime() + "";
			String exportFileName = MessageFormat.format(ResManager.loadKDString("分段结果覆盖数据_{0}", "CalResultCoverImportService_79", "swc-hsas-business", new Object[0]), dd);
  			createResultCoverDataSheet(precision,wb,sortedPersonCoverDataMap,personCommonInfoMap,"1",taskInfoMap,salaryItemMap,prorationDataList);
  			flushAllAndDownload(wb, exportFileName, view);
		} catch (Exception exception) {
			logger.error("CalResultCoverImportService  error ", exception);
			String str = ResManager.loadKDString("导出失败","CalResultCoverImportService_12", "swc-hsas-business", new Object[0]);
			view.showErrorNotification(str + exception.getMessage());
		}
	}

    /**
     * 获取导出数据的任务信息
     * @param calTaskId
     * @return
     */
    public Map<String, String> assembleExportDescInfo(Long calTaskId) {
        // Reads the task through HSASCalListHelper and flattens its fields to strings, with
        // payrollDate formatted as yyyyMM; within this class only taskName is written to a sheet,
        // by writeTaskInfoRow.
        Map<String, String> exportDescInfo = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
        exportDescInfo.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        exportDescInfo.put("calCount", taskInfo.getString("calcount"));
        exportDescInfo.put("currency", taskInfo.getString("payrollgroupv.currency.number"));
        return exportDescInfo;
    }

	/**
	 * Fills two caller-owned maps: personCoverDataMap gets salary item id to cover value per
	 * person, and personCommonInfoMap gets file number, name, employee number and id for the
	 * persons that pass the search. Both keep first-seen order when the caller passes
	 * LinkedHashMaps.
	 */
	public void assembleSumCoverDataMap(String searchText, Long taskId, String pageId, int precision, List<String> calPersonIdList, Map<Long, Map<Long, Object>> personCoverDataMap, Map<Long, Map<String, String>> personCommonInfoMap,boolean exportAll) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
		String fields = "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
		QFilter filter;
		// Export-all reads every cover row of the task; a selection filters by the chosen person
		// ids, each of which must parse as a long.
		if(exportAll) {
			filter = new QFilter("caltask", "=", taskId);
		}else {
			List<Long> personIdList = calPersonIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
			filter = new QFilter("calperson", "in", personIdList);
		}
		DynamicObjectCollection coverDataCollection = helper.queryOriginalCollection(fields,new QFilter[] {filter});
		Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
		for(DynamicObject obj : coverDataCollection) {
			long personId = obj.getLong("calperson");
			// The person entry is created before the item check, so a person whose items are all
			// missing from the cached map still appears with an empty value map.
			Map<Long,Object> coverDataMap = personCoverDataMap.computeIfAbsent(personId, single -> new HashMap<>(16));
			long itemId = obj.getLong("salaryitem.id");
			// Only items in this page's cached salary item map are exported; that map is keyed by
			// item id as a string.
			Map<String,String> itemMap = salaryItemMap.get(itemId + "");
			if(itemMap == null) {
				continue;
			}
			Object value = getItemCoverValue(itemMap, precision, obj);
			coverDataMap.put(itemId, value);

		}
		List<Long> personIdList;
		// Export-all uses the persons that actually have cover rows; a selection uses the given
		// ids even when some have no cover data, and their rows then show only the person columns.
		if(exportAll) {
			personIdList = personCoverDataMap.keySet().stream().collect(Collectors.toList());
		}else {
			personIdList = calPersonIdList.stream().map(singleId->Long.parseLong(singleId)).collect(Collectors.toList());
		}
		Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.assembleSumPersonDataMapForView(personIdList, taskId, searchText, pageId);
		for(Map.Entry<String, Map<String, String>>  entry: personSimpleDataMap.entrySet()) {
			Long personId = Long.valueOf(entry.getKey());
			Map<String, String> personMap = entry.getValue();
			String fileNumber = personMap.get("filenumber");
			String name = personMap.get("name");
			String empNumber = personMap.get("empnumber");
			// The search text filters only in export-all mode, keeping a person when file number,
			// name or employee number contains it; a filtered person gets no info entry and
			// therefore no row in the sheet.
			if(exportAll && SWCStringUtils.isNotEmpty(searchText) && !fileNumber.contains(searchText) && !name.contains(searchText) && !empNumber.contains(searchText)) {
				continue;
			}
			Map<String, String> infoMap = personCommonInfoMap.computeIfAbsent(personId, map -> new HashMap<>(16));
			infoMap.put("filenumber", fileNumber);
			infoMap.put("name", name);
			infoMap.put("empnumber", empNumber);
			infoMap.put("id",entry.getKey());
		}
	}

	/**
	 *  获取薪资项目的覆盖值
	 * @param itemMap
	 * @param precision
	 * @param obj
	 * @return
	 */
	private Object getItemCoverValue(Map<String, String> itemMap, int precision, DynamicObject obj) {
		// Turns one stored cover value into what the sheet shows, chosen by the item's data type
		// id: numbers and amounts become plain strings, text stays a string, dates become a Date,
		// and any other type yields null.
		long dataType = obj.getLong("salaryitem.datatype.id");
		int scale = Integer.parseInt(itemMap.get("scale"));
		int outScale = Integer.parseInt(itemMap.get("outscale"));
  		// The item's outscale wins when positive; otherwise the task currency precision applies,
  		// e.g. outscale 0 and precision 2 round 12.345 to "12.35" with HALF_UP.
  		int itemPrecision = outScale > 0 ? outScale : precision;
		String dataround = itemMap.get("dataround");
		Object value = null;
		// 1010 数值、1020 金额、1030 文本、1050 日期
		if(1010L == dataType) {
			// Numbers are rounded to the item's scale using the rounding mode that
			// CalResultCoverHelper maps from the item's dataround code.
			value = obj.getBigDecimal("numvalue").setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
		}else if(1020L == dataType) {
			value = obj.getBigDecimal("calamountvalue").setScale(itemPrecision, BigDecimal.ROUND_HALF_UP).toPlainString();
		}else if(1030L == dataType) {
			value =  obj.getString("textvalue");
		}else if(1050L == dataType) {
			try {
				// Formatting to yyyy-MM-dd and parsing back drops the time of day; a parse failure
				// is rethrown as a KDBizException carrying the full stack trace.
				value = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(obj.getDate("datevalue"), "yyyy-MM-dd"));
			} catch (ParseException exception) {
				logger.error(exception);
				throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
			}
		}
		return value;
	}

	/**
	 * Stores the workbook through SWCExportDataHelper and starts a download of the returned URL;
	 * an empty URL means nothing is downloaded and no message is shown.
	 */
	private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
		String url = SWCExportDataHelper.storeFile(wb, fileName);
		updateUrl(view, url);
		if (SWCStringUtils.isNotEmpty(url)) {
			view.download(url);
		}
	}

	/**
	 * Serialises the whole workbook into memory, saves the bytes to the temporary file cache and
	 * returns the cache URL; any failure while writing or saving is logged with only its message
	 * and yields an empty string.
	 */
	public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());

			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
		} catch (Exception exception) {
			logger.info(exception.getMessage());
			return "";
		} finally {
			if (null != outStream) {
				outStream.close();
			}
			if (null != inStream) {
				inStream.close();
			}
		}
	}

	/**
	 * Wraps the view in an SWCPageCache and commits its pending changes before flushAllAndDownload
	 * starts the download.
	 */
	private void updateUrl(IFormView view, String url) {
		SWCPageCache pageCache = new SWCPageCache(view);
		pageCache.saveChanges();
	}

	/**
	 * 结果覆盖查看覆盖数据处理
	 * @param precision
	 * @param wb
	 * @param personCoverDataMap
	 * @param personCommonInfoMap
	 * @param coverType
	 * @param taskInfoMap
	 * @param salaryItemMap
	 * @param prorationDataList
	 */
	public void createResultCoverDataSheet(int precision,SXSSFWorkbook wb,Map<Long, Map<Long, Object>> personCoverDataMap,Map<Long, Map<String, String>> personCommonInfoMap,
			String coverType,Map<String, String> taskInfoMap,Map<String, Map<String, String>> salaryItemMap,List<Map<String, String>> prorationDataList) {
		// Lays the sheet out as task name in row 0, column titles in row 1 and data from row 2. A
		// window size of -1 keeps every row in memory instead of flushing, and widths are doubled
		// for the three person columns plus one per salary item.
		String sheetName = ResManager.loadKDString("导出查看覆盖数据", "CalResultCoverImportService_51", "swc-hsas-business", new Object[0]);
		SXSSFSheet sheet = wb.createSheet(sheetName);
		sheet.setRandomAccessWindowSize(-1);
  		setSheetColumnWidth(sheet, salaryItemMap.size() + 3);
  		writeTaskInfoRow(false, sheet, taskInfoMap,false);
  		writeExportHeadRow(sheet, salaryItemMap, null, false,false,coverType,true);

  		// The sum type writes one row per person with items as columns; the other type writes one
  		// row per proration segment. Empty data leaves only the two heading rows.
  		if(SWCStringUtils.equals("2", coverType)) {
  			if(personCoverDataMap.size() > 0) {
  				writeSumCoverData(precision, sheet, personCoverDataMap, personCommonInfoMap, salaryItemMap);
  			}
  		}else {
  			if(prorationDataList.size() > 0) {
  				writeProrationCoverData(precision, sheet, prorationDataList);
  			}
  		}
	}

	/**
	 * Starts at row 2, directly under the header of a non-template sheet, and writes rows in list
	 * order, so the list must already be sorted.
	 */
	public void writeProrationCoverData(int precision,SXSSFSheet sheet,List<Map<String, String>> prorationDataList) {
		int dataIndex = 2;
		for(Map<String,String> data : prorationDataList){
			SXSSFRow row = sheet.createRow(dataIndex++);
			String fileNumber = data.get("filenumber");
			String name = data.get("name");
			String empNumber = data.get("empnumber");
			addPersonFixedColumnRowData(false,row, fileNumber, name, empNumber);
			addProrationRowData(precision, row, data);
		}
	}

	/**
	 * Row order follows personCoverDataMap, then persons found only in personCommonInfoMap: persons
	 * without an info entry get no row, and persons without cover values get blank item cells.
	 */
	public void writeSumCoverData(int precision,SXSSFSheet sheet,Map<Long, Map<Long, Object>> personCoverDataMap,Map<Long, Map<String, String>> personCommonInfoMap,
			Map<String, Map<String, String>> salaryItemMap) {
		int dataIndex = 2;
		List<Long> personIdList = new ArrayList<>(personCoverDataMap.keySet());
		for(Long infoPersonId : personCommonInfoMap.keySet()) {
			if(!personCoverDataMap.containsKey(infoPersonId)) {
				personIdList.add(infoPersonId);
			}
		}
		for(Long personId : personIdList) {
			Map<String, String> personMap = personCommonInfoMap.get(personId);
			if(personMap == null) {
				continue;
			}
			Map<Long, Object> valueMap = personCoverDataMap.get(personId);
			SXSSFRow row = sheet.createRow(dataIndex++);
			String fileNumber = personMap.get("filenumber");
			String name = personMap.get("name");
			String empNumber = personMap.get("empnumber");
			addPersonFixedColumnRowData(false,row, fileNumber, name, empNumber);
			addSalaryItemRowData(precision, row, salaryItemMap, valueMap);
		}
	}

	/**
	 * Fills columns 3 to 6 after the person columns with item name, start date, end date and cover
	 * value. Dates are written as the strings already in the map. The value is parsed with
	 * BigDecimal and rounded HALF_UP, e.g. precision 2 turns "100.005" into "100.01", and a
	 * non-numeric value throws.
	 */
	private void addProrationRowData(int precision, SXSSFRow row, Map<String, String> dataMap) {
		String itemName = dataMap.get("itemname");
		String startDate = dataMap.get("startdate");
		String endDate = dataMap.get("enddate");
		String coverValue = dataMap.get("covervalue");
		SXSSFCell itemCell = row.createCell(3);
		itemCell.setCellValue(itemName);
		SXSSFCell startCell = row.createCell(4);
		startCell.setCellValue(startDate);
		SXSSFCell endCell = row.createCell(5);
		endCell.setCellValue(endDate);
		SXSSFCell valueCell = row.createCell(6);
		BigDecimal showValue = new BigDecimal(coverValue).setScale(precision, BigDecimal.ROUND_HALF_UP);
		valueCell.setCellValue(showValue.toPlainString());
	}

	/**
	 * Writes values from column 3 in salaryItemMap iteration order, the same order
	 * writeExportHeadRow uses for the titles when given the same map, so each value lands under
	 * its title. Keys here are item ids as strings, and a null value map means the person has no
	 * cover data.
	 */
	private void addSalaryItemRowData(int precision, SXSSFRow row, Map<String, Map<String, String>> salaryItemMap, Map<Long, Object> value) {
		int index = 3;
		logger.info("salaryItemMap:{}", salaryItemMap.toString());
		for (Map.Entry<String, Map<String,String>> itemEntry : salaryItemMap.entrySet()){
			SXSSFCell itemCell = row.createCell(index++);
			Map<String, String> entryValue = itemEntry.getValue();
			String dataType = entryValue.get("datatype");
			String dataround = entryValue.get("dataround");
			// scale and outscale must parse as integers for every item, text and date items
			// included, or the row fails.
			int scale = Integer.parseInt(entryValue.get("scale"));
			int outScale = Integer.parseInt(entryValue.get("outscale"));
	  		int itemPresion = outScale > 0 ? outScale : precision;
			// A cell is created for every item and left empty when the person has no value for it.
			if(value != null && value.get(Long.parseLong(itemEntry.getKey()))!= null){
				if(SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)){
					// Date items expect the Date object produced by getItemCoverValue.
					itemCell.setCellValue(SWCDateTimeUtils.format((Date) value.get(Long.parseLong(itemEntry.getKey())), "yyyy-MM-dd"));
				}else if(SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
					// Amounts use the item's outscale when positive, otherwise the currency
					// precision, matching getItemCoverValue, so an already rounded value comes out
					// unchanged.
					BigDecimal showValue = new BigDecimal(value.get(Long.parseLong(itemEntry.getKey())).toString()).setScale(itemPresion, BigDecimal.ROUND_HALF_UP);
					itemCell.setCellValue(showValue.toPlainString());
				}else if(SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
					BigDecimal showValue = new BigDecimal(value.get(Long.parseLong(itemEntry.getKey())).toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround)));
					itemCell.setCellValue(showValue.toPlainString());
				}else{
					// Text and any unrecognised type are written through String.valueOf.
					itemCell.setCellValue(String.valueOf(value.get(Long.parseLong(itemEntry.getKey()))));
				}
			}
		}

	}

	/**
	 * 写入错误数据
	 * @param sheet
	 * @param errDataList
	 * @param dataHead
	 * @param dataRow
	 */
	private void writeErrImportData(SXSSFSheet sheet, List<Map<String, String>> errDataList, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow) {
		// Error rows start at row 3, below the template's task, note and header rows. A single
		// whole-file error repeats its message beside every uploaded row. Otherwise each error
		// entry yields one row whose source is found by dataIndex - 4, e.g. dataIndex 7 reads
		// dataRow.get(3), so a row with two errors appears twice and every dataIndex must be at
		// least 4.
		int dataIndex = 3;
		if(errDataList.size() == 1 && SWCStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
			Map<String, String> errMsgMap = errDataList.get(0);
			for(Map<Integer,String> data : dataRow){
				SXSSFRow row = sheet.createRow(dataIndex++);
				String fileNumber = data.get(0);
				String name = data.get(1);
				String empNumber = data.get(2);
				addPersonFixedColumnRowData(true,row, fileNumber, name, empNumber);
				addErrSalaryItemRowData(errMsgMap,dataHead,row,data, sheet.getWorkbook());
			}
		}else {
			for(Map<String, String> errData : errDataList) {
				String index = errData.get("dataIndex");
				Map<Integer, String> dataMap = dataRow.get(Integer.parseInt(index) - 4);
				SXSSFRow row = sheet.createRow(dataIndex++);
				String fileNumber = dataMap.get(0);
				String name = dataMap.get(1);
				String empNumber = dataMap.get(2);
				addPersonFixedColumnRowData(true,row, fileNumber, name, empNumber);
				addErrSalaryItemRowData(errData,dataHead,row,dataMap, sheet.getWorkbook());
			}
		}
	}

	/**
	 * Puts the error text in column 0, then copies uploaded cells from column 3 up to the largest
	 * header index, each shifted one column right to make room for the error column.
	 */
	private void addErrSalaryItemRowData(Map<String, String> errMsgMap, Map<Integer, String> dataHead,SXSSFRow row, Map<Integer, String> data, SXSSFWorkbook workbook) {
		SXSSFCell errMsgCell = row.createCell(0);
		CellStyle errColumnStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, workbook, (short) 0x9, true);
		Font font = workbook.createFont();
		font.setColor((short)0xa);
		errColumnStyle.setFont(font);
		errMsgCell.setCellValue(errMsgMap.get("errMsg"));
		errMsgCell.setCellStyle(errColumnStyle);
		if(dataHead == null) {
			return;
		}
		// Sorting in descending order puts the largest header index first; indexes up to it that
		// are absent from the row still get a cell.
		List<Integer> headList = dataHead.keySet().stream().collect(Collectors.toList());
		headList.sort((o1, o2) -> o2 - o1);
		try {
			for(int i = 0; i <= headList.get(0); i++){
				if(i >= 3){
					SXSSFCell itemCell = row.createCell(i + 1);
					String value = data.get(i);
					// Proration uploads hold start and end dates in columns 4 and 5, which are
					// reparsed and rewritten as yyyy-MM-dd; a parse failure is caught outside the
					// loop, so the rest of that row's columns stay unwritten.
					if(SWCStringUtils.equals("1", coverType)) {
						if(i == 4 || i == 5) {
							value = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value), "yyyy-MM-dd");
						}
					}
					itemCell.setCellValue(value);
				}
			}
		} catch (ParseException exception) {
			logger.error("date parse error", exception);
		}
	}

	/**
	 * Error sheets move the three person columns from 0 to 2 over to 1 to 3, leaving column 0 for
	 * the failure reason.
	 */
	private void addPersonFixedColumnRowData(boolean isErrExcel,SXSSFRow row, String fileNumber, String name, String empNumber) {
		SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 1: 0);
		SXSSFCell nameCell = row.createCell(isErrExcel ? 2: 1);
		SXSSFCell empNumberCell = row.createCell(isErrExcel ? 3: 2);
		fileNumberCell.setCellValue(fileNumber);
		nameCell.setCellValue(name);
		empNumberCell.setCellValue(empNumber);
	}

	/**
	 * Row 0 always holds the task name label and value. Templates also get a note in row 1, chosen
	 * by the instance's coverType field rather than a parameter: the sum note for "2" and the
	 * proration note otherwise.
	 */
	private void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo,boolean isTemplate) {
		CellStyle taskDescColumnStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 0x9, true);
		addRowInfo(isErr, 0, sheet, exportDescInfo.get("taskName"), ResManager.loadKDString("核算任务名称", "CalResultCoverImportService_3", SYSTEM_TYPE, new Object[0]), taskDescColumnStyle);
		if(isTemplate) {
			SXSSFRow headRow = sheet.createRow(1);
			SXSSFCell descCell = headRow.createCell(isErr ? 1: 0);
			String descMsg;
			if(SWCStringUtils.equals("2", coverType)) {
				descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求。“备注”列后为薪酬项目列（填写薪酬项目名称），可直接在Excel中增加和删除。覆盖后处理详见“可覆盖薪酬项目列表及覆盖后处理策略”页签。", "ResultCoverService_23", SYSTEM_TYPE, new Object[0]);
			}else {
				descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求，对于无需覆盖的数据行请务必删除。覆盖后处理详见“覆盖后处理策略”页签。","ResultCoverService_28", SYSTEM_TYPE, new Object[0]);
			}
			descCell.setCellValue(descMsg);
			// The note gets its own style with a separate coloured Font, leaving the task row
			// style unchanged.
			Font font = sheet.getWorkbook().createFont();
			CellStyle descColumnStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 0x9, true);
			font.setColor((short)0xa);
			descColumnStyle.setFont(font);
			descCell.setCellStyle(descColumnStyle);
		}
	}

	/**
	 * Writes a label and its value in adjacent cells of the given row, shifted one column right on
	 * error sheets, both with the passed style.
	 */
	private void addRowInfo(boolean isErr,int index,SXSSFSheet sheet,String value, String name, CellStyle taskDescColumnStyle) {
		SXSSFRow taskNameRow = sheet.createRow(index);
		SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
		SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);
		nameCell.setCellValue(name);
		valueCell.setCellValue(value);
		nameCell.setCellStyle(taskDescColumnStyle);
		valueCell.setCellStyle(taskDescColumnStyle);

	}

	/**
	 * 添加标题行
	 * @param sheet
	 * @param salaryItemInfo
	 * @param dataHead
	 * @param isTemplate
	 * @param isErr
	 * @param coverType
	 * @param isView
	 */
	public void writeExportHeadRow(SXSSFSheet sheet, Map<String, Map<String,String>> salaryItemInfo, Map<Integer, String> dataHead, boolean isTemplate, boolean isErr, String coverType, boolean isView) {
		//添加批注
		SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
		// Template sheets put the titles in row 2 under the note row; export views put them in row
		// 1 directly below the task name.
		SXSSFRow headRow = sheet.createRow(isTemplate ? 2 : 1);
		// Both styles start identical; mustInputStyle later gets a coloured font and is used for
		// the file number title unless isView, and for the proration titles on error sheets.
		CellStyle headColumnStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
		CellStyle mustInputStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);

		// Error sheets reserve column 0 for the failure reason, which is why every other title
		// moves one column right.
		if(isErr) {
			SXSSFCell errMsgCell = headRow.createCell(0);
			errMsgCell.setCellValue(ResManager.loadKDString("失败原因", "CalResultCoverImportService_58", SYSTEM_TYPE, new Object[0]));
			errMsgCell.setCellStyle(headColumnStyle);
		}
		// 标题行字体设置
		Font font = sheet.getWorkbook().createFont();
		font.setColor((short)0xa);
		mustInputStyle.setFont(font);
		SXSSFCell salaryFileNumberCell = headRow.createCell(isErr ? 1 : 0);
		SXSSFCell nameCell = headRow.createCell(isErr ? 2 : 1);
		SXSSFCell empNumberCell = headRow.createCell(isErr ? 3 : 2);
		String fileNumer = ResManager.loadKDString("档案编号", "CalResultCoverImportService_54", SYSTEM_TYPE, new Object[0]);
		// Template titles carry a leading asterisk; views and non-template sheets use the plain
		// title.
		if(isTemplate){
			fileNumer = "*" + fileNumer;
		}
		salaryFileNumberCell.setCellValue(fileNumer);
		salaryFileNumberCell.setCellComment(getComment(drawingPatriarch, salaryFileNumberCell, "text"));

		nameCell.setCellValue(ResManager.loadKDString("姓名", "CalResultCoverImportService_55", SYSTEM_TYPE, new Object[0]));
		nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));
		empNumberCell.setCellValue(ResManager.loadKDString("工号", "CalResultCoverImportService_56", SYSTEM_TYPE, new Object[0]));
		empNumberCell.setCellComment(getComment(drawingPatriarch, empNumberCell, "text"));

		// Only the sum template gets a memo title here, at column 3 or at 4 on error sheets;
		// proration error sheets place theirs at column 8 further down.
		if(SWCStringUtils.equals("2", coverType) && isTemplate) {
			SXSSFCell memoCell = headRow.createCell(isErr ? 4 : 3);
			memoCell.setCellValue(ResManager.loadKDString("备注", "CalResultCoverImportService_81", SYSTEM_TYPE, new Object[0]));
			memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
			memoCell.setCellStyle(headColumnStyle);
		}
		nameCell.setCellStyle(headColumnStyle);
		empNumberCell.setCellStyle(headColumnStyle);
		if(isView) {
			salaryFileNumberCell.setCellStyle(headColumnStyle);
		}else {
			salaryFileNumberCell.setCellStyle(mustInputStyle);
		}
		// Maps item name to data type for the comments on copied titles; Collectors.toMap throws
		// IllegalStateException if two items share a name.
		Map<String, String> itemDataTypeMap = salaryItemInfo.values().stream().collect(Collectors.toMap(key -> key.get("itemname"), value -> value.get("datatype")));
		if(isErr) {
			if(SWCStringUtils.equals("2", coverType)) {
				// Sum error sheets repeat the uploaded item titles from column 4 on, each at i +
				// 1, and pick each comment by title; a title not found falls back to the text
				// hint.
				List<Integer> headList = dataHead.keySet().stream().collect(Collectors.toList());
				headList.sort((o1, o2) -> o2 - o1);
				headColumnStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
				for(int i = 0; i <= headList.get(0); i++){
					if(i >= 4){
						SXSSFCell salaryItemCell = headRow.createCell(i + 1);
						salaryItemCell.setCellValue(dataHead.get(i));
						salaryItemCell.setCellStyle(headColumnStyle);
						salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell,itemDataTypeMap.get(dataHead.get(i))));
					}
				}
			}else {
				// Proration error sheets start the four proration titles at column 4 and the memo
				// at 8, one column right of their places in the upload.
				addProrationHeadCell(isTemplate, 4, headRow, mustInputStyle, drawingPatriarch);
				if(isTemplate) {
					SXSSFCell memoCell = headRow.createCell(8);
					memoCell.setCellValue(ResManager.loadKDString("备注", "CalResultCoverImportService_81", SYSTEM_TYPE, new Object[0]));
					memoCell.setCellStyle(headColumnStyle);
					memoCell.setCellComment(getComment(drawingPatriarch, memoCell, SWCShowType.TEXT.getCode()));
				}
			}
		}else {
			// In a sum template the memo takes column 3, so items start at 4; in a view they start
			// at 3, right after the person columns.
			int index = isTemplate ? 4 : 3;
			if(SWCStringUtils.equals("2", coverType)) {
				headColumnStyle = getColumnStyle(true,0,0,SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
				// Title order is salaryItemInfo's iteration order, which addSalaryItemRowData
				// follows for the values.
				for (Map.Entry<String, Map<String,String>> itemEntry:salaryItemInfo.entrySet()) {
					SXSSFCell salaryItemCell = headRow.createCell(index);
					salaryItemCell.setCellValue(itemEntry.getValue().get("itemname"));
					salaryItemCell.setCellStyle(headColumnStyle);
					salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell,itemEntry.getValue().get("datatype")));
					index++;
				 }
			}else {
				addProrationHeadCell(isTemplate, 3, headRow, headColumnStyle, drawingPatriarch);
			}
		}

	}

	/**
	 * 添加分段标题行
	 * @param isTemplate
	 * @param index
	 * @param headRow
	 * @param headColumnStyle
	 * @param drawingPatriarch
	 */
	private void addProrationHeadCell(boolean isTemplate,int index, SXSSFRow headRow, CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch) {
		// Writes item, start date, end date and cover value titles in four consecutive columns
		// from index, with text, date, date and amount hints as comments.
		String salaryItem = ResManager.loadKDString("薪酬项目", "CalResultCoverImportService_65", SYSTEM_TYPE, new Object[0]);
		String startDate = ResManager.loadKDString("分段开始日期","CalResultCoverImportService_66", SYSTEM_TYPE, new Object[0]);
		String endDate = ResManager.loadKDString("分段结束日期","CalResultCoverImportService_67", SYSTEM_TYPE, new Object[0]);
		String coverValue = ResManager.loadKDString("覆盖值","CalResultCoverImportService_68", SYSTEM_TYPE, new Object[0]);
		if(isTemplate){
			salaryItem = "*".concat(salaryItem);
			startDate = "*".concat(startDate);
			endDate = "*".concat(endDate);
			coverValue = "*".concat(coverValue);
		}
		SXSSFCell salaryItemCell = headRow.createCell(index++);
		salaryItemCell.setCellValue(salaryItem);
		salaryItemCell.setCellStyle(headColumnStyle);
		salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));

		SXSSFCell startDateCell = headRow.createCell(index++);
		startDateCell.setCellValue(startDate);
		startDateCell.setCellStyle(headColumnStyle);
		startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));

		SXSSFCell endDateCell = headRow.createCell(index++);
		endDateCell.setCellValue(endDate);
		endDateCell.setCellStyle(headColumnStyle);
		endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));

		SXSSFCell coverValueCell = headRow.createCell(index++);
		coverValueCell.setCellValue(coverValue);
		coverValueCell.setCellStyle(headColumnStyle);
		coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));
	}

	/**
	 * 添加批注
	 * @param drawingPatriarch
	 * @param cell
	 * @param datatype
	 * @return
	 */
	private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
		// The anchor spans the cell's column and the next one, and two rows from the cell's row,
		// e.g. a cell at column 3, row 2 gets a box from column 3 to 4 and from row 2 to 4.
		Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(),cell.getRowIndex(),cell.getColumnIndex() + 1,cell.getRowIndex() +2,cell.getColumnIndex(),cell.getRowIndex(),cell.getColumnIndex() + 1,cell.getRowIndex() +2));
		String text = assembleCommentText(datatype);
		comment.setString(new XSSFRichTextString(text));
		return comment;
	}

	/**
	 * Amount and number types get the numeric hint, date gets the YYYY-MM-DD hint, and anything
	 * else, including null from a failed lookup, gets the text hint.
	 */
	private String assembleCommentText(String dataType) {
		String text;
		if(SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)){
			text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", SYSTEM_TYPE, new Object[0]);
		}else if(SWCShowType.DATE.getCode().equals(dataType)){
			text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "CalResultCoverImportService_60", SYSTEM_TYPE, new Object[0]);
		}else {
			text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", SYSTEM_TYPE, new Object[0]);
		}
		return text;
	}

	/**
	 * Creates a new style and looks up a data format on every call. Template styles (isTmpl) tell
	 * only date from text; other styles also format amounts with precision decimals and numbers
	 * with scale decimals. Every style is filled solidly with colorIndex, centred vertically,
	 * given hair borders when needBoard, and has its hidden flag set.
	 */
	public static CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType, HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
		CellStyle headColumnStyle = wb.createCellStyle();
		DataFormat dataFormat = wb.createDataFormat();
		short format;
		if(!isTmpl){
			if(SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)){
				format = dataFormat.getFormat("yyyy-MM-dd");
			}else if(SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
				String amountFormat = getAmountFormat(precision);
				format = dataFormat.getFormat(amountFormat);
			}else if(SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
				String amountFormat = getAmountFormat(scale);
				format = dataFormat.getFormat(amountFormat);
			}else {
				format = dataFormat.getFormat("text");
			}
		}else {
			if(SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)){
				format = dataFormat.getFormat("yyyy-MM-dd");
			}else {
				format = dataFormat.getFormat("text");
			}

		}
		headColumnStyle.setDataFormat(format);
		if(needBoard){
			headColumnStyle.setBorderBottom(BorderStyle.HAIR);
			headColumnStyle.setBorderTop(BorderStyle.HAIR);
			headColumnStyle.setBorderLeft(BorderStyle.HAIR);
			headColumnStyle.setBorderRight(BorderStyle.HAIR);
		}
		headColumnStyle.setFillForegroundColor(colorIndex);
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// 设置水平对齐方式
		headColumnStyle.setAlignment(alignment);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headColumnStyle.setHidden(true);
		return headColumnStyle;
	}

	/**
	 * Builds a zero pattern with precision decimal places, e.g. 2 gives "0.00", while 0 or a
	 * negative value gives "0".
	 */
	private static String getAmountFormat(int precision) {
		StringBuilder format = new StringBuilder("0");
		if(precision > 0) {
			format.append('.');
			for(int i = 0; i < precision; i++) {
				format.append('0');
			}
		}
		return format.toString();
	}

	/**
	 * Doubles the current width of columns 0 to columnSize - 1, with the first three always
	 * doubled even for a smaller columnSize, e.g. columnSize 5 doubles columns 0 to 4; calling it
	 * twice on one sheet quadruples them.
	 */
	private void setSheetColumnWidth(SXSSFSheet sheet,int columnSize) {
		for(int i = 0; i < 3; i++){
			int columnWidth = sheet.getColumnWidth(i);
			sheet.setColumnWidth(i,columnWidth * 2);
		}
		for(int i = 3; i < columnSize; i++){
			int columnWidth = sheet.getColumnWidth(i);
			sheet.setColumnWidth(i,columnWidth * 2);
		}
	}

	/**
	 * 生成计算结果覆盖错误数据处理excel
	 * @param taxCalEnable
	 * @param exportDescInfo
	 * @param salaryItemMap
	 * @param dataHead
	 * @param dataRow
	 * @param errDataList
	 * @return
	 */
	public String genErrDataExcel(Boolean taxCalEnable,Map<String, String> exportDescInfo, Map<String, Map<String, String>> salaryItemMap,Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList) {
		// Builds the failure workbook from the data entry sheet plus the description sheet of the
		// ResultCoverService chosen by coverType, stores it and returns the URL; any failure is
		// logged and yields an empty string, which the caller then caches as the error path.
		String url = "";
		try (SXSSFWorkbook wb = new SXSSFWorkbook(500)){
			String exportFileName;
			// Current epoch milliseconds make the file name distinct for each run.
			String timeMillis = new Date().getTime() + "";
			if(SWCStringUtils.equals("1", coverType)) {
				exportFileName = MessageFormat.format(ResManager.loadKDString("分段结果覆盖_数据导入失败结果_{0}", "CalResultCoverImportService_78", SYSTEM_TYPE, new Object[0]), timeMillis);
			}else {
				exportFileName = MessageFormat.format(ResManager.loadKDString("计算结果覆盖_数据导入失败结果_{0}", "CalResultCoverImportService_49", SYSTEM_TYPE, new Object[0]), timeMillis);
			}
 			createCalResultCoverFailDataSheet(exportDescInfo,salaryItemMap,wb,errDataList,dataHead,dataRow);
			// The service lookup and the description sheet both read this instance's coverType and
			// taskId fields.
			ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
			resultCoverService.createCalResultCoverDescSheet(wb,taxCalEnable,taskId);
			url = SWCExportDataHelper.storeFile(wb, exportFileName);
		}catch (Exception exception){
			logger.error("CalResultCoverImportService_genErrDataExcel_error ", exception);
		}
		return url;
	}

	/**
	 * 计算结果覆盖数据导入错误数据sheet
	 * @param exportDescInfo
	 * @param salaryItemMap
	 * @param wb
	 * @param errDataList
	 * @param dataHead
	 * @param dataRow
	 */
	public void createCalResultCoverFailDataSheet(Map<String, String> exportDescInfo,
			Map<String, Map<String, String>> salaryItemMap, SXSSFWorkbook wb, List<Map<String, String>> errDataList, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow){
		//创建覆盖数据填写sheet
		String sheetName = ResManager.loadKDString("覆盖数据填写", "CalResultCoverImportService_80", "swc-hsas-business", new Object[0]);
		// Keeps all rows in memory, like the export sheet. Without dataHead no task or title rows
		// are written, and error rows carry only the message and person columns. Widths are
		// doubled for the upload's columns plus four more.
		SXSSFSheet sheet = wb.createSheet(sheetName);
		sheet.setRandomAccessWindowSize(-1);
		if(dataHead != null) {
			setSheetColumnWidth(sheet, dataHead.size() + 4);
			writeTaskInfoRow(true, sheet, exportDescInfo,true);
			writeExportHeadRow(sheet, salaryItemMap, dataHead, true, true,coverType,false);
		}
		if (errDataList != null && errDataList.size() > 0) {
			writeErrImportData(sheet, errDataList, dataHead, dataRow);
		}
	}
}

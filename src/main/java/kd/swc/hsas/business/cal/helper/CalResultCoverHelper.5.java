/*
 * Supplies the query and filtering helpers behind covering payroll calculation results. It loads
 * each person's per-item values from the calculation table and loads salary item settings. It
 * marks each item editable or locked per person, chooses which calculated persons may be
 * recalculated, and collects proration records for cover-enabled items. Person selection runs from
 * getCalPersonData into checkValidCalPersonList, which narrows by calculation status and then
 * drops persons that getCalPersonTaxDeclareStatus reports as declared. assembleSalaryItemData must
 * fill calblock before assembleSelectedSalaryItemData reads it, and permission-scoped queries fall
 * back to a match-nothing condition when no rule filters come back.
 */
package kd.swc.hsas.business.cal.helper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

	private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

	/**
	 * 获取人员核算结果信息
	 * @param taskId 任务id
	 * @param calResultIdList 人员核算结果主表id
	 * @return 核算人员id-薪资项目id-项目值信息
	 */
	public static Map<Long, Map<Long, Map<String, Object>>> getCalDataMap(Long taskId, List<Long> calResultIdList) {
		// 结构：{核算人员id:{薪资项目id:{"itemId":1,"numvalue":1,.....}}}
		Map<Long, Map<Long, Map<String, Object>>> calDataMap = new HashMap<>(16);
		// Rows come from the calculation table with its entry fields flattened, so each row below
		// carries one person id and one salary item entry's values.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
		String calTableFields = "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,"
				+
				"hsas_caltableentry.datevalue,hsas_caltableentry.isnull";
		QFilter calTableFilter = new QFilter("caltask", "=", taskId);
		calTableFilter.and("id", "in", calResultIdList);
		DynamicObject[] calTables = helper.queryOriginalArray(calTableFields, new QFilter[] {calTableFilter});

		for (DynamicObject object : calTables) {
			long personId = object.getLong("calpersonid");
			// getOrDefault together with the put at the end of the loop groups rows by person: the
			// first row for a person creates the inner map and later rows add to it, while a
			// repeated item id for the same person keeps the last row read.
			Map<Long, Map<String, Object>> dataMap = calDataMap.getOrDefault(personId, new HashMap<>(16));
			Map<String, Object> data = new HashMap<>(16);
			data.put("itemId", object.getLong("hsas_caltableentry.salaryitem"));
			data.put("numvalue", object.getInt("hsas_caltableentry.numvalue"));
			data.put("datevalue", object.getDate("hsas_caltableentry.datevalue"));
			data.put("textvalue", object.getString("hsas_caltableentry.textvalue"));
			data.put("calamountvalue", object.getBigDecimal("hsas_caltableentry.calamountvalue"));

			dataMap.put(object.getLong("hsas_caltableentry.salaryitem"), data);
			calDataMap.put(personId, dataMap);
		}

		return calDataMap;
	}

	/**
	 * 获取薪资核算字段及排序组装数据
	 * @param calTaskId 核算任务id
	 * @return 人员字段id-人员字段信息
	 */
	public static Map<String, String> assemblePersonSortColumnMap(Long calTaskId) {
		// A new service instance is made on every call; the values of the returned map are split
		// on '|' by getCalPersonData and sortSumPersonData, which take the column before it and,
		// in sorting, the direction after it.
		CalResultCoverService coverService = new CalResultCoverService();
		Map<String, String> personSortColumnMap = coverService.getPersonSortColumnInfo(calTaskId);
		return personSortColumnMap;
	}

	/**
	 * 获取人员个税申报状态
	 * @param taskId    核算任务id
	 * @param calPersonIdList 核算人员id列表
	 * @return 人员薪资核算明细主表id-人员个税申报状态（1-已申报 0-未申报）
	 */
	public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIdList) {

		logger.info("getCalPersonTaxDeclareStatus begin");
		long start = System.currentTimeMillis();
		Map<Long, String> statusResultMap = new HashMap<>(16);

		// Null or empty input returns an empty map without reading the task or calling the tax
		// service.
		if (SWCListUtils.isEmpty(calPersonIdList)) {
			return statusResultMap;
		}

		// 工资核算任务数据获取
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter filter = new QFilter("id", "=", taskId);
		DynamicObjectCollection taskObjs = helper
				.queryOriginalCollection("paydate,country.id", new QFilter[] {filter});
		// The task id must match a row; the first row supplies the country id, sent as a string,
		// and the pay date for the tax request.
		String countryId = String.valueOf(taskObjs.get(0).getLong("country.id"));
		Date payDate = taskObjs.get(0).getDate("paydate");

		// 组装获取个税状态入参
		Map<String, Object> request = new HashMap<>(4);
		request.put("srcType", "1");
		request.put("langCode", Lang.get().getLangTag());
		// The person ids go in as the data list, and the reply keys each result by srcDataKey,
		// which is parsed back to a Long below.
		request.put("data", calPersonIdList);
		request.put("country", countryId);
		request.put("payDate", payDate);

		Map<String, Object> responese = null;
		// 调用个税服务查询个税申报状态
		try {
			responese = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "getDataStatus",
					new Object[] {request});
		} catch (Exception exception) {
			logger.error("getDataStatus error", exception);
			return statusResultMap;
		}

		if (responese == null || responese.size() == 0) {
			logger.error("个税接口返回null");
			return statusResultMap;
		}
		Boolean success = (Boolean) responese.get("success");
		if (!success) {
			logger.error("getDataStatus error,msg={}", responese.get("message"));
			return statusResultMap;
		}

		Map<String, Object> dataMap = (Map<String, Object>) responese.get("data");
		if (null == dataMap || dataMap.size() == 0) {
			logger.error("无个税返回数据");
			return statusResultMap;
		}

		Map<String, Object> tempDataMap = null;
		// Each reply entry is one person's result; an entry whose own success flag is false is
		// skipped and that person stays absent from the map.
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			tempDataMap = (Map<String, Object>) entry.getValue();
			String srcDataKey = (String) tempDataMap.get("srcDataKey");
			// 个税状态
			String dataState = (String) tempDataMap.get("dataStatus");
			boolean infoSuccess = (boolean) tempDataMap.get("success");
			if (!infoSuccess) {
				continue;
			}

			// 个税申报状态（0-未申报  1-已申报）
			String taxState = "0";
			if (SWCStringUtils.isNotEmpty(dataState) && Integer.parseInt(dataState) >= 25) {
				taxState = "1";
			}

			statusResultMap.put(Long.valueOf(srcDataKey), taxState);
		}

		logger.info("getCalPersonTaxDeclareStatus end cost:{} ms", + System.currentTimeMillis() - start);
		return statusResultMap;
	}

	/**
	 * 根据薪资项目设置数据，组装各人员薪资项目不可编辑值
	 * @param calPayRollTaskId         薪资核算任务id
	 * @param salaryItemMap            薪资项目集合
	 * @param personSimpleDataMap      个人数据集合
	 */
	public static void assembleSelectedSalaryItemData(Long calPayRollTaskId, Map<Long, Map<String, String>> salaryItemMap,
			Map<Long, Map<String, String>> personSimpleDataMap) {

		// Null or empty person data leaves everything unchanged; the tax switch is looked up once
		// per call, not per person.
		if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
			return;
		}

		// 根据薪资核算任务判断当前是否启用个税计算
		Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTaskId);
		// Writes into each person's own map under the salary item id as a string, "1" for editable
		// and "0" for locked; the salaryItemMap entries need calblock filled by
		// assembleSalaryItemData first.
		for (Map.Entry<Long, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {

			// 对每个薪资字段进行是否可编辑设置
			for (Map.Entry<Long, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
				String itemKey = String.valueOf(itemEntry.getKey());

				// 若未开启个税计算，所有薪资项目默认可编辑
				if (!taxCalEnable) {
					personEntry.getValue().put(itemKey, "1");
				} else {

					// 不可编辑情况：
					//calstatus = AUDIT      并且 taxstatus = CONFIRM
					//calstatus = TAX_CALED  并且 taxstatus = GOBACK（仅计算公式非自带）
					//calstatus = TAX_CALED  并且 taxstatus = PULLED（仅计算公式非自带）
					String calStatus = personEntry.getValue().get("calstatus");
					String taxStatus = personEntry.getValue().get("taxstatus");

					// 计算公式自带
					String calBlock = itemEntry.getValue().get("calblock");
					if ("1".equals(calBlock)) {
						if (CalStateEnum.AUDIT.getCode().equals(calStatus)
								&& TaxStateEnum.CONFIRM.getCode().equals(taxStatus)) {

							personEntry.getValue().put(itemKey, "0");
						} else {
							personEntry.getValue().put(itemKey, "1");
						}
					}

					// 计算公式非自带
					if ("0".equals(calBlock)) {
						boolean flag = (CalStateEnum.TAX_CALED.getCode().equals(calStatus)
								&& TaxStateEnum.GOBACK.getCode().equals(taxStatus))
								|| (CalStateEnum.TAX_CALED.getCode().equals(calStatus)
										&& TaxStateEnum.PULLED.getCode().equals(taxStatus))
								|| (CalStateEnum.AUDIT.getCode().equals(calStatus)
										&& TaxStateEnum.CONFIRM.getCode().equals(taxStatus));

						if (flag) {
							personEntry.getValue().put(itemKey, "0");
						} else {
							personEntry.getValue().put(itemKey, "1");
						}
					}
				}
			}
		}
	}

	/**
	 * 查询薪资项目设置数据，写入薪资项目集合
	 * @param salaryItemMap   薪资项目集合
	 */
	public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {

		// 批量获取薪资项目信息(计算公式自带、数据类型、数据精度)
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
		// The storage type, precision scale, length, rounding id and output currency amount
		// precision are copied as strings into the caller's per-item maps.
		String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id,outputcurrency.amtprecision";
		QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
		DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		// When no item row is found the maps stay untouched, so they hold no calblock and
		// assembleSelectedSalaryItemData writes nothing for those items while tax calculation is
		// on.
		if (dynamicObjects == null || dynamicObjects.size() == 0) {
			return;
		}

		for (DynamicObject obj : dynamicObjects) {
			// The query is limited to salaryItemMap's keys, so every returned id has an entry;
			// those entry maps must be mutable.
			Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
			int outScale = obj.getInt("outputcurrency.amtprecision");
			itemMap.put("calblock", obj.getString("calblock"));
			itemMap.put("datatype", obj.getString("datatype.storagetype"));
			itemMap.put("scale", obj.getString("dataprecision.scale"));
			// The output precision is turned into a string by concatenation, for example 2 becomes
			// "2".
			itemMap.put("outscale", outScale + "");
			itemMap.put("datalength", obj.getString("datalength"));
			itemMap.put("dataround", obj.getString("dataround.id"));
		}
	}

	/**
	 * 根据核算状态及数据权限过滤可重算的人员
	 * @param personIdList     核算人员id列表
	 * @param taxCalEnable     是否启用个税计算
	 * @return 人员薪资核算明细主表id
	 */
	public static List<Long> getValidPersonIdList(List<Long> personIdList, Boolean taxCalEnable) {

		// 启用个税时可重算的核算状态
		List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.PUSHTAX_ERROR.getCode(),
				CalStateEnum.TAXCAL_ERROR.getCode(),
				CalStateEnum.PULLTAX_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		// 未启用个税时可重算的核算状态
		List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		// With tax calculation on, push, tax calculation and pull errors are also recalculable;
		// with it off, only the six shared statuses count. checkValidCalPersonList applies the
		// same two lists.
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

		// A null or empty id list returns an empty list without querying.
		if (!SWCListUtils.isEmpty(personIdList)) {
			QFilter filter = new QFilter("id", "in", personIdList);

			List<QFilter> filterList = new ArrayList<>(10);
			filterList.add(filter);
			List<QFilter> authorizedDataRuleQFilter= SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
					"/UHMBBGZQ65X",
					"hsas_calperson",
					"4730fc9f000003ae");
			// When the permission service returns no rule filters, the condition 1 != 1 matches no
			// row, so the query returns nothing and the method returns an empty list.
			if (authorizedDataRuleQFilter != null){
				filterList.addAll(authorizedDataRuleQFilter);
			} else{
				filterList.add(new QFilter("1", "!=", 1));
			}
			filterList.add(filter);
			logger.info("getValidPersonIdList.filter:{}", filterList.toString());

			DynamicObjectCollection calResultObjs = calPersonHelper.queryOriginalCollection("id,calstatus", filterList.toArray(new QFilter[filterList.size()]));

			// 若核算人员为空，返回
			if (SWCListUtils.isEmpty(calResultObjs)) {
				return new ArrayList<>(0);
			}

			List<Long> idList = new ArrayList<>(calResultObjs.size());
			for (DynamicObject personObj : calResultObjs) {
				long personId = personObj.getLong("id");
				String calStatus = personObj.getString("calstatus");
				// A row is kept only when its calstatus is in the list chosen by taxCalEnable; for
				// example a TAXCAL_ERROR person passes with tax on but is dropped with tax off.
				boolean valid = (taxCalEnable && taxOnValidCalStatus.contains(calStatus))
						|| (! taxCalEnable && taxOffValidCalStatus.contains(calStatus));
				if (! valid) {
					continue;
				}

				idList.add(personId);

			}
			return idList;
		}

		return new ArrayList<>(0);
	}

	/**
	 * 根据核算表id查询符合条件的个人信息
	 * @param selectedRowIdList      选中行人员id
	 * @param taskId                 任务id
	 * @param selectAll              是否是全选
	 * @param permItemId             权限点id
	 * @return 核算表主表动态对象数组
	 */
	public static DynamicObject[] getCalPersonData(List<Long> selectedRowIdList, Long taskId, boolean selectAll, String permItemId) {

		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";

		// 排序列不为空时，查询出对应的列
		Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
		StringBuilder fieldSb = new StringBuilder();
		fieldSb.append(fields);
		// Only the column before '|' is added to the select list. The check is a substring test on
		// the base field string, so a column such as name, already present, is not appended again.
		if (sortColumnMap != null && sortColumnMap.size() > 0) {

			for (String sortKey : sortColumnMap.values()) {
				String[] split = sortKey.split("\\|");
				String column = split[0];
				if (! fields.contains(column)) {
					fieldSb.append(',').append(column);
				}
			}
		}

		// With selectAll the selected ids are ignored and every person of the task is queried;
		// otherwise an empty selection returns an empty array before any permission lookup.
		QFilter filter;
		// 是否是选中全选
		if (selectAll) {
			// 全选时附加核算任务过滤条件
			filter = new QFilter("caltask.id", "=", taskId);
		} else {
			if (SWCListUtils.isEmpty(selectedRowIdList)) {
				return new DynamicObject[]{};
			}
			filter = new QFilter("id", "in", selectedRowIdList);
		}

		List<QFilter> filterList = new ArrayList<>(10);
		List<QFilter> authorizedDataRuleQFilter= SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
				"/UHMBBGZQ65X",
				"hsas_calperson",
				permItemId);
		// Permission rules use the caller's permItemId; a null result adds 1 != 1, so no rows are
		// returned.
		if (authorizedDataRuleQFilter != null){
			filterList.addAll(authorizedDataRuleQFilter);
		} else{
			filterList.add(new QFilter("1", "!=", 1));
		}

		filterList.add(filter);
		logger.info("getCalPersonData_filter:{}", filterList.toString());

		// Rows come back ordered by filenumber ascending; the extra sort columns are fetched here
		// but not used for ordering.
		DynamicObjectCollection dynamicObjects = calPersonHelper.queryOriginalCollection(fieldSb.toString(),
				filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");

		if (SWCListUtils.isEmpty(dynamicObjects)) {
			return new DynamicObject[]{};
		}

		// The collection is copied into a plain array for the caller.
		List<DynamicObject> objectList = dynamicObjects.stream().collect(Collectors.toList());
		return objectList.toArray(new DynamicObject[objectList.size()]);
	}

	/**
	 * 根据核算任务id、核算表id及个税申报状态查询有效的个人信息
	 * @param taskId         核算任务id
	 * @param taxCalEnable   是否开启扣缴个税
	 * @param calPersons     核算表主表动态对象数组
	 * @return 有效核算表主表动态对象
	 */
	public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
		// 根据是否启用个税确定可重算的核算状态，再剔除个税已申报的人员

		List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.PUSHTAX_ERROR.getCode(),
				CalStateEnum.TAXCAL_ERROR.getCode(),
				CalStateEnum.PULLTAX_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		// 根据个人信息过滤有效数据
		List<DynamicObject> validCalPersonList;
		// calPersons must not be null, and each object's calstatus is compared against the list
		// picked by taxCalEnable.
		if (taxCalEnable) {
			validCalPersonList = Arrays.stream(calPersons).
					filter(data -> taxOnValidCalStatus.contains(data.getString("calstatus"))).
					collect(Collectors.toList());
		} else {
			validCalPersonList = Arrays.stream(calPersons).
					filter(data -> taxOffValidCalStatus.contains(data.getString("calstatus"))).
					collect(Collectors.toList());
		}

		if (validCalPersonList == null) {
			validCalPersonList = new ArrayList<>(0);
		}

		// 若核算人员为空，返回
		if (SWCListUtils.isEmpty(validCalPersonList)) {
			return validCalPersonList;
		}

		// 获取人员的个税申报状态，剔除已申报人员
		List<Long> personIdList = validCalPersonList.stream().
				map(single -> (single.getLong("id"))).
				collect(Collectors.toList());

		// Only status-valid persons are sent to the tax service. Persons with no entry in the
		// reply are kept, including every person when the service call fails, and only those
		// mapped to "1" are removed.
		Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
		logger.info("checkValidCalPersonList_declareStatusMap:{}", declareStatusMap.toString());
		// Removal goes through the iterator so the list can be trimmed while it is walked; the
		// list returned is the one built above.
		Iterator<DynamicObject> iterator = validCalPersonList.iterator();
		while (iterator.hasNext()) {


			DynamicObject next = iterator.next();
			Long personId = next.getLong("id");
			String taxStatus = declareStatusMap.get(personId);
			if (SWCStringUtils.equals("1", taxStatus)) {
				iterator.remove();
			}
		}
		return validCalPersonList;
	}

	/**
	 * 组装分摊记录行标识（人员id#薪资项目id#开始日期#结束日期）
	 * @param personProrationItemList  人员分摊记录
	 * @param itemIdSet                薪资项目id集合
	 * @return 去重后的行标识列表
	 */
	public static List<String> assembleNewVersionProrationList(List<DynamicObject> personProrationItemList,
			Set<Long> itemIdSet) {
		// A set collapses duplicate records, so two records for the same person, item and period
		// give one key. The returned list follows hash order, not input order.
		Set<String> validIdStrSet = new HashSet<>(16);
		for (DynamicObject dynamicObject : personProrationItemList) {
			StringBuilder rowsIdSb = new StringBuilder();
			String personId = dynamicObject.getString("calpersonid");
			Long salaryItemId = dynamicObject.getLong("salaryitem.id");
			// Records whose item id is not in itemIdSet are skipped before any date formatting.
			if (!itemIdSet.contains(salaryItemId)) {
				continue;
			}

			String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
			String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
			// The key joins person id, item id, start date and end date with '#', with both dates
			// in yyyy-MM-dd form.
			rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate).append('#')
					.append(endDate);
			validIdStrSet.add(rowsIdSb.toString());
		}
		return new ArrayList<>(validIdStrSet);
	}


	/**
	 * 获取允许结果覆盖的薪资项目的分摊记录
	 * @param calRuleVid        计算规则版本id
	 * @param calPersonsIdList  符合条件的人员id列表
	 * @param selectAll         是否是全选
	 * @param taskId            核算任务id
	 * @return 分摊记录集合
	 */
	public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonsIdList, boolean selectAll, Long taskId) {

		// 获取规则历史版本数据
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
		// The rule version is loaded by id; a missing version, or one with no item entries, yields
		// an empty list.
		DynamicObject calRulev = helper.queryOne(calRuleVid);
		if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
			return new ArrayList<>(0);
		}

		// 获取规则中允许结果覆盖的薪资项目
		List<Long> itemIdList = new ArrayList<>(10);
		DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
		// Only entries with allowresultcover "1" and a non-empty salary item id are kept.
		for (DynamicObject item : calRuleItemEntry) {
			if (SWCStringUtils.equals("1", item.getString("allowresultcover")) && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
				itemIdList.add(item.getLong("salaryitem.id"));
			}
		}

		helper = new SWCDataServiceHelper("hsas_slprorationrecord");
		String fields = "calpersonid,salaryitem.id,salaryitem.calblock,salaryitem.name,startdate,enddate";
		// With selectAll, the persons are those of the task visible under a fixed permission item,
		// queried first and returned empty if none; otherwise calPersonsIdList is used directly
		// with no permission check here.
		QFilter filter;

		// 分摊记录的人员范围：全选时取核算任务中有数据权限的人员，否则取选中的人员
		if (selectAll) {
			SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");

			List<QFilter> filterList = new ArrayList<>(10);
			List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
					"/UHMBBGZQ65X",
					"hsas_calperson",
					"47150e89000000ac");
			if (authorizedDataRuleQFilter != null) {
				filterList.addAll(authorizedDataRuleQFilter);
			} else{
				filterList.add(new QFilter("1", "!=", 1));
			}

			filter = new QFilter("caltask", "=", taskId);
			filterList.add(filter);
			logger.info("personDataAuthFilter:{}", filterList.toString());

			DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
			if (SWCListUtils.isEmpty(personObjs)) {
				return new ArrayList<>(0);
			}

			List<Long> tempPersonIdList = personObjs.stream().map(single -> (single.getLong("id"))).collect(Collectors.toList());
			filter = new QFilter("calpersonid", "in", tempPersonIdList);
		} else {
			filter = new QFilter("calpersonid", "in", calPersonsIdList);
		}

		// If no rule item allows cover, no item condition is added, so records for every salary
		// item of those persons are returned.
		if (! SWCListUtils.isEmpty(itemIdList)) {
			filter.and(new QFilter("salaryitem.id", "in", itemIdList));
		}

		DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		return objects.stream().collect(Collectors.toList());
	}

	/**
	 * 根据排序配置，对人员数据进行排序
	 * @param personSortColumnMap  薪资核算字段及排序组装数据
	 * @param personDataInfo       人员ID-薪资项目数据
	 * @return 排序后人员ID-薪资项目数据
	 */
	public static Map<String, Map<String, String>> sortSumPersonData(Map<String, String> personSortColumnMap,
			Map<String, Map<String, String>> personDataInfo) {
		// A LinkedHashMap keeps the order in which the query returns persons, which is the sorted
		// order.
		Map<String, Map<String, String>> dataMap = new LinkedHashMap<>(16);
		List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
		// personDataInfo keys must be numeric strings, since each is parsed to a Long for the id
		// filter.
		List<Long> personIdList = personDataInfo.keySet().stream().map(id -> Long.parseLong(id)).collect(
				Collectors.toList());

		// 拼接查询字段及排序语句
		StringBuilder fieldSb = new StringBuilder();
		fieldSb.append("id");

		StringBuilder orderBySb = new StringBuilder();
		// Each sort value splits on '|' into column and direction; "asc" sorts ascending and any
		// other direction descending. For example "filenumber|asc" and "empnumber|desc" give
		// fields "id,filenumber,empnumber" and order "filenumber asc,empnumber desc". A value
		// without '|' throws on split[1].
		for (String sortKey : sortKeyList) {
			String[] split = sortKey.split("\\|");
			String column = split[0];
			String sort = split[1];
			fieldSb.append(',').append(column);
			if (SWCStringUtils.equals("asc", sort)) {
				orderBySb.append(column).append(" asc,");
			} else {
				orderBySb.append(column).append(" desc,");
			}
		}

		// The trailing comma is dropped; with no sort columns the order string stays empty and the
		// query applies no order.
		String orderByStr = "";
		if (orderBySb.length() > 0) {
			orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", personIdList);
		DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[] {filter},
				orderByStr);

		if (SWCListUtils.isEmpty(personObjs)) {
			return dataMap;
		}

		// Persons absent from the query result do not appear in the returned map, and the values
		// put are the caller's own maps, not copies.
		for (DynamicObject personObj : personObjs) {
			String idStr = personObj.getString("id");
			dataMap.put(idStr, personDataInfo.get(idStr));
		}
		return dataMap;
	}

}

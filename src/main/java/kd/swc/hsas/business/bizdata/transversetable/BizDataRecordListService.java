/*
 * Fills a collection of business data records with values held in non-recurring business data
 * rows. Records are read in id batches, and each batch is queried by its ids and effective dates.
 * The returned rows are then matched back to their record through the bizdatarecord field. For
 * each matched row whose business item is in the requested set, the value is written into the
 * record under the item number in lowercase. The value is converted according to the item's data
 * type, looked up in the supplied map: text, number, date, or an amount formatted to the
 * currency's precision.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataRecordListService {

	public final Log log = LogFactory.getLog(BizDataRecordListService.class);

	/**
	 * 每批次处理记录数
	 */
	private final int bitchSize = 10000;
	/**
	 * Number of distinct record ids per query. Because ids sit in a set, a repeated id does not
	 * count, so one batch can span more than 500 input rows.
	 */
	private final int bizDataQuerySize = 500;

	public void getBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, Map<Long, String> dataTypeMap, Set<String> bizItemIdSet) {
		log.info("start getBizDataRecordDatas recordData count is:{}",bizDataRecordDatas.size());
		BizDataRecordListHelper helper = new BizDataRecordListHelper();
		//每次批量读取常规数据，每批500条
		Set<Long> bizDataRecordIdSet = new HashSet<>(bizDataRecordDatas.size());
		// Effective dates of the records in the current batch, cleared together with the ids after
		// each flush.
		Set<Date> bizDataRecordBsedSet = new HashSet<>(16);

		long startTime = System.currentTimeMillis();

		for (DynamicObject bizDataRecordObj : bizDataRecordDatas) {
			// Empty records are skipped, but the batch-size check below still runs on every pass.
			if (!SWCObjectUtils.isEmpty(bizDataRecordObj)) {
				bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));
				bizDataRecordBsedSet.add(bizDataRecordObj.getDate("bsed"));
			}
			// A batch is flushed only when the set reaches exactly the batch size, so the last
			// partial batch is left for after the loop.
			if (bizDataRecordIdSet.size() == bizDataQuerySize) {
				doGetBizDataRecordDatas(bizDataRecordDatas, helper, bizDataRecordIdSet, bizDataRecordBsedSet, dataTypeMap, bizItemIdSet);
				bizDataRecordIdSet.clear();
				bizDataRecordBsedSet.clear();
			}
		}

		log.info("start getBizDataRecordDatas recordData usetime:{}",System.currentTimeMillis()-startTime);
		startTime = System.currentTimeMillis();

		// Handles the leftover ids, fewer than a full batch. An empty input skips this query
		// entirely.
		if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
			doGetBizDataRecordDatas(bizDataRecordDatas, helper, bizDataRecordIdSet, bizDataRecordBsedSet, dataTypeMap, bizItemIdSet);
		}

		log.info("last batch getBizDataRecordDatas recordData usetime:{}",System.currentTimeMillis()-startTime);
	}

	private void doGetBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, BizDataRecordListHelper helper,
			Set<Long> bizDataRecordIdSet, Set<Date> bizDataRecordBsedSet, Map<Long, String> dataTypeMap, Set<String> bizItemIdSet) {
		DynamicObject[] nonRecurBizDatas =
				helper.batchQueryNonBizDataRecordDatasNew(bizDataRecordIdSet, bizDataRecordBsedSet);
		// 建立业务数据和非循环业务数据的关系
		buildBizDataRecordDatas(bizDataRecordDatas, nonRecurBizDatas, dataTypeMap, bizItemIdSet);
	}

	/**
	 * 建立业务数据和非循环业务数据的关系
	 */
	private void buildBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas,
			DynamicObject[] nonBizDataRecordDataList, Map<Long, String> dataTypeMap, Set<String> bizItemIdSet) {

		if (nonBizDataRecordDataList == null || nonBizDataRecordDataList.length == 0) {
			return;
		}

		// 业务数据
		Map<Long, DynamicObject> bizDataRecordMap = new HashMap<>(bizDataRecordDatas.size());

		// The id map is rebuilt from the whole collection on every batch. If two records share an
		// id, the later one wins and only it receives values.
		for (DynamicObject bizDataRecordObj : bizDataRecordDatas) {

			Long bizDataRecordId = bizDataRecordObj.getLong("id");

			bizDataRecordMap.put(bizDataRecordId, bizDataRecordObj);
		}

		// 非循环业务数据
		for (DynamicObject nonRecurBizDataObj : nonBizDataRecordDataList) {

			Long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord");

			DynamicObject bizDataRecordObj = bizDataRecordMap.get(bizDataRecordId);

			// Rows pointing to a record not in the collection are ignored.
			if (bizDataRecordObj != null) {

				buildBizDataRecordDatas(nonRecurBizDataObj, bizDataRecordObj, dataTypeMap, bizItemIdSet);
			}
		}
	}

	/**
	 * 根据非循环业务数据的业务项目字段类型，将非循环业务数据的数据值放到循环业务数据的对应字段值
	 */
	private void buildBizDataRecordDatas(DynamicObject nonRecurBizDataObj,
			DynamicObject bizDataRecordObj, Map<Long, String> dataTypeMap, Set<String> bizItemIdSet) {

		// 非循环业务数据-业务项目
		DynamicObject bizItemObj = nonRecurBizDataObj.getDynamicObject("bizitem");
		String bizItemIdStr = bizItemObj.getString("id");
		// The item filter compares the id as a String, so the caller's set must hold ids in string
		// form.
		if (!bizItemIdSet.contains(bizItemIdStr)) {
			return;
		}
		// 非循环业务数据-业务项目-编码
		String bizItemNumber = bizItemObj.getString("number");
		// 需要转换成小写
		String columnKey = bizItemNumber.toLowerCase();
		// 非循环业务数据-业务项目-数据值
		String bizItemVal = nonRecurBizDataObj.getString("datavalue");

		// 非循环业务数据-业务项目-数据类型
		DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
		// The type is looked up by the data type's id. An unmapped or empty type leaves the column
		// untouched.
		String dataType = dataTypeMap.get(dataTypeObj.getLong("id"));
		if (SWCStringUtils.isEmpty(dataType)) {
			return;
		}

		// 文本
		if (SWCShowType.TEXT.getCode().equals(dataType)) {
			// Text values are stored exactly as read.
			bizDataRecordObj.set(columnKey, bizItemVal);
		}
		// 数字
		else if (SWCShowType.NUM.getCode().equals(dataType)){
			// A value that is not a valid number throws NumberFormatException, which ends the
			// whole fill pass.
			bizDataRecordObj.set(columnKey, new BigDecimal(bizItemVal));
		}
		// 日期
		else if (SWCShowType.DATE.getCode().equals(dataType)) {
			try {
				// If the date cannot be parsed, the message is logged and the column keeps its
				// previous value.
				bizDataRecordObj.set(columnKey, SWCDateTimeUtils.parseDate(bizItemVal, "yyy-MM-dd"));
			} catch (ParseException e) {
				log.error(e.getMessage());
			}
		}
		// 金额
		else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
			// 非循环业务数据-币别
			DynamicObject currencyObj = nonRecurBizDataObj.getDynamicObject("currency");
			// An amount without a currency is skipped, because its precision cannot be known.
			if(SWCObjectUtils.isEmpty(currencyObj)) {
				return;
			}
			// 获得该币别的精度
			int amtprecision = currencyObj.getInt("amtprecision");
			// The amount is stored as a formatted String, not as a number.
			bizDataRecordObj.set(columnKey, getAmountValueByAmtprecision(amtprecision, bizItemVal));
		}
	}

	/**
	 * 获得格式化后精度的值
	 */
	private String getAmountValueByAmtprecision(int amtprecision, String dataValue) {
		// 精度0~10位
		String amtStr = getAmtprecision(amtprecision);
		// For example, precision 2 formats "3.14159" as "3.14" and "7" as "7.00".
		DecimalFormat format = new DecimalFormat(amtStr);
		return format.format(new BigDecimal(dataValue));
	}

	private String getAmtprecision(int amtprecision) {

		// Any precision outside 0 to 10, such as -1 or 12, falls back to four decimal places.
		switch (amtprecision) {

		case 0:
			return "0";
		case 1:
			return "0.0";
		case 2:
			return "0.00";
		case 3:
			return "0.000";
		case 4:
			return "0.0000";
		case 5:
			return "0.00000";
		case 6:
			return "0.000000";
		case 7:
			return "0.0000000";
		case 8:
			return "0.00000000";
		case 9:
			return "0.000000000";
		case 10:
			return "0.0000000000";
		default:
			return "0.0000";
		}
	}
}

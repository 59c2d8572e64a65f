/*
 * Writes payroll-result data into a streaming Excel workbook as a block of task summary rows, then
 * a header row, then one data row per result record. Callers pass one shared column-width map
 * through writeAbstractRows, write2ExportHead and write2ExportContent, in that order, and each
 * step only widens entries. Content writing unboxes the width of every header column, so the
 * header must be written into the same map first. The header and content steps both build the
 * column list with HeadMapToListMap, which keeps column indexes aligned between them. Content
 * cells get their type, style and display text from template item info looked up by normalized
 * key, styles are cached per data type, scale and sign, and in import mode the action-type column
 * gets drop-down validations.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * Description:薪资核算结果导入辅助类
 */
public class SalaryDetailResultExportHelper {

	/**
	 * Map key under which template item info holds its data type string; read by
	 * createContentColumn, getDefaultCellStyle and getCellStyleKey.
	 */
	private static final Object DATATYPE = "dataType";

	/**
	 *  写入摘要行信息
	 * @param sheet 每一页sheet
	 * @param taskInfo 核算任务信息
	 * @param columnWidthMap 存储每列列宽
	 * @param row 第几行，从0开始
	 * @return 结束后的行号
	 */
	public int writeAbstractRows(SXSSFSheet sheet, DynamicObject taskInfo, Map<Integer, Integer> columnWidthMap,
			int row) {
		// 第1行 核算任务
		SXSSFRow headRow = sheet.createRow(row);
		SXSSFCell cell = headRow.createCell(0);
		String cellValue = ResManager.loadKDString("核算任务", "SalaryDetailResultExportHelper_12",
				"swc-hsas-business", new Object[] {});
		cell.setCellValue(cellValue);
		// The first summary row sets the widths of columns 0 and 1 unconditionally, and every
		// later row compares against these entries, so this row must stay first or the later get
		// calls unbox null.
		columnWidthMap.put(0, getColumnWidth(cellValue));
		cell = headRow.createCell(1);
		cellValue = taskInfo.getString("name");
		cell.setCellValue(cellValue);
		columnWidthMap.put(1, getColumnWidth(cellValue));
		// 第2行 薪资核算组
		++row;
		headRow = sheet.createRow(row);
		cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("薪资核算组", "SalaryDetailResultExportHelper_13", "swc-hsas-business",
				new Object[] {});
		cell.setCellValue(cellValue);
		// Later labels only widen column 0, so the column ends up as wide as the longest label.
		if (getColumnWidth(cellValue) > columnWidthMap.get(0)) {
			columnWidthMap.put(0, getColumnWidth(cellValue));
		}
		cell = headRow.createCell(1);
		cellValue = taskInfo.getString("payrollgroupv.name");
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(1)) {
			columnWidthMap.put(1, getColumnWidth(cellValue));
		}
		// 第3行 薪资起止日期
		++row;
		headRow = sheet.createRow(row);
		cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("薪资起止日期", "SalaryDetailResultExportHelper_14", "swc-hsas-business",
				new Object[] {});
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(0)) {
			columnWidthMap.put(0, getColumnWidth(cellValue));
		}
		cell = headRow.createCell(1);
		Date startDate = taskInfo.getDate("STARTDATE");
		Date endDate = taskInfo.getDate("ENDDATE");
		String startDateStr = SWCInteDateTimeUtil.formatDate("hsas_calpayrolltask", "STARTDATE", startDate);
		String endDateStr = SWCInteDateTimeUtil.formatDate("hsas_calpayrolltask", "ENDDATE", endDate);
		// Start and end dates are each formatted through the task entity's field settings and
		// joined with " - " into one cell.
		cellValue = startDateStr + " - " + endDateStr;
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(1)) {
			columnWidthMap.put(1, getColumnWidth(cellValue));
		}
		// 第4行 薪资所属年月
		++row;
		headRow = sheet.createRow(row);
		cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("薪资所属年月", "SalaryDetailResultExportHelper_15", "swc-hsas-business",
				new Object[] {});
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(0)) {
			columnWidthMap.put(0, getColumnWidth(cellValue));
		}
		cell = headRow.createCell(1);
		Date payRollDate = taskInfo.getDate("payrolldate");
		// The payroll period is shown as year and month only, with the day dropped.
		cellValue = SWCDateTimeUtils.format(payRollDate, "yyyy-MM");
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(1)) {
			columnWidthMap.put(1, getColumnWidth(cellValue));
		}
		// 第5行 核算币种
		++row;
		headRow = sheet.createRow(row);
		cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("核算币种", "SalaryDetailResultExportHelper_20", "swc-hsas-business",
				new Object[] {});
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(0)) {
			columnWidthMap.put(0, getColumnWidth(cellValue));
		}
		cell = headRow.createCell(1);
		String currencyName = taskInfo.getString("payrollgroupv.currency.name");
		String currencyNumber = taskInfo.getString("payrollgroupv.currency.number");
		// The currency cell combines the name and the number, with full-width parentheses around
		// the number.
		cellValue = currencyName + "（" + currencyNumber + "）";
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(1)) {
			columnWidthMap.put(1, getColumnWidth(cellValue));
		}
		// 第6行 汇率日期
		++row;
		headRow = sheet.createRow(row);
		cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("汇率日期", "SalaryDetailResultExportHelper_17", "swc-hsas-business",
				new Object[] {});
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(0)) {
			columnWidthMap.put(0, getColumnWidth(cellValue));
		}
		cell = headRow.createCell(1);
		Date exrateDate = taskInfo.getDate("exratedate");
		cellValue = SWCInteDateTimeUtil.formatDate("hsas_calpayrolltask", "exratedate", exrateDate);
		cell.setCellValue(cellValue);
		if (getColumnWidth(cellValue) > columnWidthMap.get(1)) {
			columnWidthMap.put(1, getColumnWidth(cellValue));
		}
		// Returns the index just past the last summary row. Starting at row 0, rows 0 to 5 are
		// written and 6 is returned.
		++row;
		return row;
	}

	/**
	 * 获取列宽
	 *
	 * @param value 单元格内容
	 * @return int
	 **/
	public static int getColumnWidth(String value) {
		int width = 0;
		int flag = 1;
		try {
			// Width is driven by UTF-8 byte length, so a CJK character counts three and an ASCII
			// character counts one. The value must not be null.
			width = value.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this fallback of 30 bytes only
			// satisfies the checked exception.
			width = 30;
		}
		// Longer text gets a smaller factor per byte, so width grows in steps. For example, the
		// four-character label 核算任务 is 12 bytes with factor 75, giving 900, while a 40-byte value
		// gives 40 × 55 = 2200.
		if (width >= 0 && width < 20) {
			flag = 75;
		} else if (width >= 20 && width < 30) {
			flag = 65;
		} else if (width >= 30 && width < 40) {
			flag = 60;
		} else if (width >= 40 && width < 55) {
			flag = 55;
		} else {
			flag = 50;
		}
		return width * flag;
	}

	/**
	 * 创建表头
	 *
	 * @param sheet SXSSFSheet
	 * @return 结束后的行号
	 **/
	public int write2ExportHead(SXSSFSheet sheet, Map<String, String> headData,
			Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, int currRowIndex) {
		// Builds the ordered column list exactly as write2ExportContent does, so header index i
		// and content index i refer to the same key.
		List<Map<String, String>> headList = HeadMapToListMap(headData, gridItemInfo);
		// Writes a single header row at currRowIndex and returns currRowIndex + 1.
		return createHeadColumn(sheet.getWorkbook(), sheet, headList, columnWidthMap, currRowIndex);
	}

	/**
	 * 创建表头列
	 *
	 * @param sheet
	 * @param headList
	 * @return 结束后的行号
	 **/
	private int createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, String>> headList,
			Map<Integer, Integer> columnWidthMap, int currRowIndex) {

		SXSSFRow headRow = sheet.createRow(currRowIndex);
		SXSSFCell cell;
		int headSize = headList.size();
		// Only the column keyed salaryfileNum gets the separate font below.
		Set<String> mustColumn = Sets.newHashSet("salaryfileNum");
		for (int i = 0; i < headSize; i++) {
			// A null entry leaves a gap: no cell and no width entry are made for that index.
			if (null == headList.get(i)) {
				continue;
			}
			cell = headRow.createCell(i);
			String headString = headList.get(i).get("value");
			String headKey = headList.get(i).get("key");
			cell.setCellValue(headString);
			// 处理列宽问题
			if (columnWidthMap.get(i) == null) {
				columnWidthMap.put(i, getColumnWidth(headString));
			} else if (getColumnWidth(headString) > columnWidthMap.get(i)) {
				columnWidthMap.put(i, getColumnWidth(headString));
			}
			// A new style is created for every cell, so setting a font for the mandatory column
			// doesn't change the style of the other header cells.
			CellStyle headColumnStyle = getHeadColumnStyle(wb);
			if (mustColumn.contains(headKey)) {
				// 必填列字体变色显示
				Font font = wb.createFont();
				font.setColor((short)10);
				headColumnStyle.setFont(font);
			}

			cell.setCellStyle(headColumnStyle);
		}
		currRowIndex++;
		return currRowIndex;

	}

	/**
	 * Header look: thin borders, a solid 25% grey fill, and text centred horizontally and
	 * vertically.
	 */
	private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
		CellStyle headColumnStyle = wb.createCellStyle();
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		headColumnStyle.setBorderTop(BorderStyle.THIN);
		headColumnStyle.setBorderLeft(BorderStyle.THIN);
		headColumnStyle.setBorderRight(BorderStyle.THIN);

		headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headColumnStyle.setHidden(true);
		return headColumnStyle;
	}

	/**
	 * 获取表头信息，并结合模版信息，最终转换成列表
	 *
	 * @param headData 表头信息
	 * @param gridItemInfo 模版信息
	 * @return 表头列表，map中包含key和value，value是名称，key是唯一标识
	 **/
	public List<Map<String, String>> HeadMapToListMap(Map<String, String> headData,
			Map<String, Map<String, Object>> gridItemInfo) {
		List<Map<String, String>> list = new LinkedList<>();
		List<Map<String, Object>> tplList = new ArrayList<>(10);
		// Template items are copied out and sorted by ascending seq, so the trailing item columns
		// follow template order. Each item map must hold an int seq or the cast fails.
		if (gridItemInfo != null && gridItemInfo.size() > 0) {
			for (Map<String, Object> tplMap : gridItemInfo.values()) {
				tplList.add(tplMap);
			}
			Collections.sort(tplList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					int seq1 = (int)o1.get("seq");
					int seq2 = (int)o2.get("seq");
					return seq1 - seq2;
				}
			});
		}
		// Fixed columns come first, in headData's own iteration order.
		for (Map.Entry<String, String> entry : headData.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// With a template present, header keys that are also template keys are dropped here
			// because isFixField returns false for them. They come back once as template columns
			// below, so no column appears twice. With no template, every header entry is kept.
			if (gridItemInfo != null && gridItemInfo.size() > 0 && !isFixField(key, gridItemInfo)) {
				continue;
			}
			Map<String, String> temp = new HashMap<>(16);
			temp.put("key", key);
			temp.put("value", value);
			list.add(temp);
		}
		for (Map<String, Object> tplMap : tplList) {
			String number = (String)tplMap.get("uniquecode");
			String name = (String)tplMap.get("name");
			Map<String, String> temp = new HashMap<>(16);
			// The column key is the uniquecode with underscores removed and lower-cased, so
			// SA_Item_01 becomes saitem01. Content rows and getItemInfo use this same form.
			String fieldKey = number.replace("_", "").toLowerCase();
			temp.put("key", fieldKey);
			temp.put("value", name);
			list.add(temp);
		}
		return list;
	}

	/**
	 * Returns true only when the key is not a template key, which is what HeadMapToListMap treats
	 * as a fixed column.
	 */
	public boolean isFixField(String number, Map<String, Map<String, Object>> gridItemInfo) {
		if (gridItemInfo.containsKey(number)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Rebuilds the column list from headData and gridItemInfo, so these must be the same maps
	 * passed to write2ExportHead, or values land under the wrong headers. Data rows are written
	 * from beginIndex on, so it must lie past the header row.
	 */
	public Sheet write2ExportContent(SXSSFSheet sheet, Integer beginIndex, String pageKey, String pageName,
			List<Map<String, Object>> exportDataList, Map<String, String> headData,
			Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, boolean isImport) {
		// 组装显示到excel里面的表头
		List<Map<String, String>> headList = HeadMapToListMap(headData, gridItemInfo);
		// 写入数据内容
		createContentColumn(sheet.getWorkbook(), sheet, beginIndex, exportDataList, headList, gridItemInfo,
				columnWidthMap, isImport);
		// Returns the same sheet it was given.
		return sheet;
	}

	private static void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, Integer beginIndex,
			List<Map<String, Object>> exportDataList, List<Map<String, String>> headList,
			Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, boolean isImport) {

		SXSSFRow contentRow;
		SXSSFCell columnCell;
		// An empty list writes nothing and adds no validation.
		if (exportDataList.isEmpty()) {
			return;
		}
		// 获取核算人员实体元数据，处理枚举字段需要
		MainEntityType calpersonMainEntityType = EntityMetadataCache.getDataEntityType("hsas_calperson");
		// Styles are cached by the key from getCellStyleKey, so cells sharing data type, scale and
		// sign reuse one workbook style instead of creating one per cell.
		Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
		boolean isAllowEdit = false;
		// 允许修改列表，添加表格有效性
		CellRangeAddressList allowModifyCellList = new CellRangeAddressList();
		// 不允许修改列表，添加表格有效性
		CellRangeAddressList forbidModifyCellList = new CellRangeAddressList();
		String cover = ResManager.loadKDString("覆盖", "SalaryDetailResultExportHelper_1", "swc-hsas-business",
				new Object[] {});
		// Record i goes to sheet row beginIndex + i. With beginIndex 8 and three records, rows 8,
		// 9 and 10 are filled.
		for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
			contentRow = sheet.createRow(rowIndex);
			Map<String, Object> exportDataMap = null;
			exportDataMap = exportDataList.get(rowIndex - beginIndex);
			// A record without a usable isallowedit entry counts as not editable.
			isAllowEdit = MapUtils.getBooleanValue(exportDataMap, "isallowedit");
			for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
				columnCell = contentRow.createCell(columnIndex);
				String key = headList.get(columnIndex).get("key");
				if (null == key) {
					continue;
				}
				Object value = exportDataMap.get(key);
				// In import mode the action-type cell ignores the record's own value. Editable
				// records get the localized cover text and other records get "--". Each cell's
				// address is collected for the matching drop-down added after all rows are
				// written.
				if (isImport && SWCStringUtils.equals("actiontype", key)) {
					CellRangeAddress region = new CellRangeAddress(rowIndex, rowIndex, columnIndex, columnIndex);
					if (isAllowEdit) {
						// 默认值为覆盖
						value = cover;
						allowModifyCellList.addCellRangeAddress(region);
					} else {
						// 默认值为--
						value = "--";
						forbidModifyCellList.addCellRangeAddress(region);
					}
				}
				// Null or empty values leave the cell blank and unstyled, and never widen the
				// column.
				if (null == value || SWCStringUtils.isEmpty(value.toString())) {
					continue;
				}
				// Columns without template info get null here and fall through to type detection
				// by the value's class.
				Map<String, Object> itemInfo = getItemInfo(gridItemInfo, key);
				// 取到值内容后去设置一些格式等操作,按照模版的个性化设置，设置写入数据的类型属性
				String sign = (String)exportDataMap.get(key + "_sign");

				// The optional per-cell sign, read from key + "_sign", is part of both the style
				// cache key and the amount number format.
				String cellStyleKey = getCellStyleKey(itemInfo, sign);
				CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
				if (defaultStyle == null) {
					defaultStyle = getDefaultCellStyle(itemInfo, sign, wb);
					cellStyleMap.put(cellStyleKey, defaultStyle);
				}

				// Without template info, values of any class not listed below keep an empty data
				// type. parseCellValue then writes them via String.valueOf, and getCellType treats
				// them as strings.
				String dataType = "";
				Integer scale = 0;
				boolean isNeedConvert = false;// 判断数字或金额类型是否需要转为文本格式时使用
				// 没有薪资项信息时，按值的类型确定数据类型
				if (null == itemInfo) {
					if (value instanceof String) {
						dataType = "text";
					} else if (value instanceof Date) {
						dataType = "date";
					} else if (value instanceof BigDecimal) {
						dataType = "num";
					} else if (value instanceof Boolean) {
						// Booleans become localized yes/no text and are written as text.
						boolean boolVal = (boolean)value;
						if (boolVal) {
							value = ResManager.loadKDString("是", "SalaryDetailResultExportHelper_4",
									"swc-hsas-business", new Object[] {});
						} else {
							value = ResManager.loadKDString("否", "SalaryDetailResultExportHelper_5",
									"swc-hsas-business", new Object[] {});
						}
						dataType = "text";
					}
				} else {
					dataType = (String)(itemInfo.get(DATATYPE));
					scale = (Integer)itemInfo.get("scale");
				}
				// A scale above 12 switches num and amount cells to text so the full plain decimal
				// is kept. A missing scale leaves isNeedConvert false.
				if (scale != null && scale > 12) {
					isNeedConvert = true;
				}
				// 如果是核算人员的枚举字段，需要转换成名称
				ComboProp comboProp = getComboPropPropertyByNumber(calpersonMainEntityType, key);
				if (comboProp != null) {
					String strVal = String.valueOf(value);
					value = comboProp.getItemByName(strVal);
				}
				// Fixed code-to-text mappings for specific keys follow. Codes not listed keep
				// their raw value.
				if ("salaryfilev.paystatus".equals(key)) {
					String strVal = String.valueOf(value);
					if (SWCStringUtils.equals(strVal, "0")) {
						value = ResManager.loadKDString("停止算薪", "SalaryDetailResultExportHelper_6",
								"swc-hsas-business", new Object[] {});
					} else if (SWCStringUtils.equals(strVal, "1")) {
						value = ResManager.loadKDString("正常算薪", "SalaryDetailResultExportHelper_7",
								"swc-hsas-business", new Object[] {});
					}
				}
				if ("empposorgrelhrv.isprimary".equals(key)) {
					String strVal = String.valueOf(value);
					if (SWCStringUtils.equals(strVal, "1")) {
						value = ResManager.loadKDString("是", "SalaryDetailResultExportHelper_4", "swc-hsas-business",
								new Object[] {});
					} else if (SWCStringUtils.equals(strVal, "0")) {
						value = ResManager.loadKDString("否", "SalaryDetailResultExportHelper_5", "swc-hsas-business",
								new Object[] {});
					}
				}
				if ("trialperiodv.probationunit".equals(key)) {
					String strVal = String.valueOf(value);
					if (SWCStringUtils.equals(strVal, "4")) {
						// Code 4 becomes the char '-', which is later written through toString or
						// String.valueOf as a one-character string.
						value = '-';
					} else if (SWCStringUtils.equals(strVal, "1")) {
						value = ResManager.loadKDString("个月", "SalaryDetailResultExportHelper_9", "swc-hsas-business",
								new Object[] {});
					} else if (SWCStringUtils.equals(strVal, "2")) {
						value = ResManager.loadKDString("周", "SalaryDetailResultExportHelper_10", "swc-hsas-business",
								new Object[] {});
					} else if (SWCStringUtils.equals(strVal, "3")) {
						value = ResManager.loadKDString("天", "SalaryDetailResultExportHelper_11", "swc-hsas-business",
								new Object[] {});
					}
				}
				if (SWCStringUtils.equals("bizdatagenstatus", key)) {
					String strVal = String.valueOf(value);
					if (SWCStringUtils.equals(strVal, "1")) {
						value = ResManager.loadKDString("未生成", "SalaryDetailResultExportHelper_18",
								"swc-hsas-business", new Object[] {});
					} else if (SWCStringUtils.equals(strVal, "2")) {
						value = ResManager.loadKDString("已生成", "SalaryDetailResultExportHelper_19",
								"swc-hsas-business", new Object[] {});
					}
				}
				// The remaining status keys are mapped by modifyNoTplData, which returns the value
				// unchanged for any other key.
				value = modifyNoTplData(key, value);
				parseCellValue(columnCell, value, dataType, isNeedConvert, sign);

				// 处理列宽问题
				if (value != null && getColumnWidth(String.valueOf(value)) > columnWidthMap.get(columnIndex)) {
					columnWidthMap.put(columnIndex, getColumnWidth(String.valueOf(value)));
				}
				// The cell type is set after the value so it matches what parseCellValue wrote.
				// For example, num with scale 14 becomes STRING.
				columnCell.setCellType(getCellType(dataType, isNeedConvert));
				columnCell.setCellStyle(defaultStyle);

			}
		}
		// 添加excel输入有效性
		if (isImport) {
			// At most two validations are added. Editable action cells get a list of cover and
			// accumulate, with a prompt to clear the cell before entering an accumulate value.
			// Locked cells get a list holding only "--".
			List<Map<String, Object>> validationList = new ArrayList<>(10);
			if (allowModifyCellList.getCellRangeAddresses().length > 0) {
				Map<String, Object> validationMap = new HashMap<>(16);
				String[] option = {cover, ResManager.loadKDString("累加", "SalaryDetailResultExportHelper_2",
						"swc-hsas-business", new Object[] {})};
				validationMap.put("option", option);
				validationMap.put("celllist", allowModifyCellList);
				validationMap.put("tips", ResManager.loadKDString("操作类型为累加时，请先清空单元格数据，再填写累加值。",
						"SalaryDetailResultExportHelper_3", "swc-hsas-business", new Object[] {}));
				validationList.add(validationMap);
			}
			if (forbidModifyCellList.getCellRangeAddresses().length > 0) {
				Map<String, Object> validationMap = new HashMap<>(16);
				String[] option = {"--"};
				validationMap.put("option", option);
				validationMap.put("celllist", forbidModifyCellList);
				validationList.add(validationMap);
			}
			addValidation(sheet, validationList);
		}

	}

	private static ComboProp getComboPropPropertyByNumber(DynamicObjectType entity, String number) {
		// Walks the key one dotted segment at a time. A basedata or multi-basedata property moves
		// the lookup into its referenced type, and the first combo property found is returned. Any
		// other segment leaves the current type unchanged, and a path with no combo gives null.
		String[] splitNumbers = number.split("\\.");
		for (String splitNumber : splitNumbers) {
			DynamicProperty property = entity.getProperty(splitNumber);
			if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
				entity = (MainEntityType)((IBasedataField)property).getComplexType();
			} else if (property instanceof ComboProp) {
				return (ComboProp)property;
			}
		}
		return null;
	}

	/**
	 * 修改无模板数据的内容
	 * @param key
	 * @param value
	 * @return
	 */
	private static Object modifyNoTplData(String key, Object value) {
		// The string form is computed once for all branches. Each branch matches one exact key and
		// returns at once, and a code not listed keeps the original value.
		String strVal = String.valueOf(value);
		if (SWCStringUtils.equals("addfiletype", key)) {
			if (SWCStringUtils.equals(strVal, "0")) {
				value = ResManager.loadKDString("规则添加", "SalaryDetailResultExportHelper_21", "swc-hsas-business",
						new Object[] {});
			} else if (SWCStringUtils.equals(strVal, "1")) {
				value = ResManager.loadKDString("例外添加", "SalaryDetailResultExportHelper_22", "swc-hsas-business",
						new Object[] {});
			} else if (SWCStringUtils.equals(strVal, "2")) {
				value = ResManager.loadKDString("历史数据导入", "SalaryDetailResultExportHelper_23", "swc-hsas-business",
						new Object[] {});
			}
			return value;
		} else if (SWCStringUtils.equals("onholdstatus", key)) {
			if (SWCStringUtils.equals(strVal, "1")) {
				value = ResManager.loadKDString("解", "SalaryDetailResultExportHelper_24", "swc-hsas-business",
						new Object[] {});
			} else if (SWCStringUtils.equals(strVal, "2")) {
				value = ResManager.loadKDString("停", "SalaryDetailResultExportHelper_25", "swc-hsas-business",
						new Object[] {});
			} else if (SWCStringUtils.equals(strVal, "4")) {
				value = ResManager.loadKDString("止", "SalaryDetailResultExportHelper_26", "swc-hsas-business",
						new Object[] {});
			} else if (SWCStringUtils.equals(strVal, "5")) {
				value = ResManager.loadKDString("弃", "SalaryDetailResultExportHelper_27", "swc-hsas-business",
						new Object[] {});
			}
			return value;
		} else if (SWCStringUtils.equals("calstatus", key)) {
			// Enum-backed statuses use getDesc and keep the raw value when it gives an empty
			// description.
			String calStatusStr = CalStateEnum.getDesc(strVal);
			if (SWCStringUtils.isNotEmpty(calStatusStr)) {
				value = calStatusStr;
			}
			return value;
		} else if (SWCStringUtils.equals("taxstatus", key)) {
			String taxStatusStr = TaxStateEnum.getDesc(strVal);
			if (SWCStringUtils.isNotEmpty(taxStatusStr)) {
				value = taxStatusStr;
			}
			return value;
		} else if (SWCStringUtils.equals("paystatus", key)) {
			String payStatusStr = PayStateEnum.getDesc(strVal);
			if (SWCStringUtils.isNotEmpty(payStatusStr)) {
				value = payStatusStr;
			}
			return value;
		} else if (SWCStringUtils.equals("allotstatus", key)) {
			if (SWCStringUtils.equals(strVal, "A")) {
				value = ResManager.loadKDString("未生成", "SalaryDetailResultExportHelper_28", "swc-hsas-business",
						new Object[] {});
			} else if (SWCStringUtils.equals(strVal, "B")) {
				value = ResManager.loadKDString("已生成", "SalaryDetailResultExportHelper_29", "swc-hsas-business",
						new Object[] {});
			}
			return value;
		} else if (SWCStringUtils.equals("salarystatus", key)) {
			String releaseStatusStr = ReleaseStateEnum.getDesc(strVal);
			if (SWCStringUtils.isNotEmpty(releaseStatusStr)) {
				value = releaseStatusStr;
			}
			return value;
		}
		return value;
	}

	/**
	 * 根据key获取对应薪资项的薪资项信息
	 *
	 * @param gridItemInfo
	 * @param key
	 * @return Map<String,Object>
	 **/
	public static Map<String, Object> getItemInfo(Map<String, Map<String, Object>> gridItemInfo, String key) {
		// A null or empty template gives null, which callers treat as having no item info.
		if (gridItemInfo == null || gridItemInfo.size() == 0) {
			return null;
		}
		for (Map.Entry<String, Map<String, Object>> entry : gridItemInfo.entrySet()) {
			String itemKey = entry.getKey();
			// Template keys are normalized like column keys in HeadMapToListMap, with underscores
			// dropped and lower-casing, before comparing. The first match in the map's iteration
			// order wins, found by a linear scan on every non-empty cell.
			if (SWCStringUtils.equals(key, itemKey.replace("_", "").toLowerCase())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 表格有效性，给单元格添加条件
	 *  
	 * @param sheet 表
	 * @param validationList 条件列表
	 * @return void
	 **/
	private static void addValidation(SXSSFSheet sheet, List<Map<String, Object>> validationList) {
		for (Map<String, Object> validationMap : validationList) {
			String[] option = (String[])validationMap.get("option");
			CellRangeAddressList cellList = (CellRangeAddressList)validationMap.get("celllist");
			String tips = (String)validationMap.get("tips");
			// 创建有效性检查对象
			DataValidationConstraint constraint =
					sheet.getDataValidationHelper().createExplicitListConstraint(option);
			DataValidation validation = sheet.getDataValidationHelper().createValidation(constraint, cellList);
			if (SWCStringUtils.isNotEmpty(tips)) {
				// 操作，提示
				validation.createPromptBox("", tips);
				validation.setShowPromptBox(true);
			}
			// This branch follows the concrete validation class returned by the sheet's helper.
			if (validation instanceof XSSFDataValidation) {
				validation.setSuppressDropDownArrow(true);
				validation.setShowErrorBox(true);
			} else {
				validation.setSuppressDropDownArrow(false);
			}
			sheet.addValidationData(validation);
		}
	}

	public static void parseCellValue(SXSSFCell cell, Object value, String dataType, boolean isNeedConvert,
			String sign) {

		// The text branch calls toString, so the value must be non-null. createContentColumn never
		// calls this with null or empty values.
		if (SWCStringUtils.equals(dataType, "text")) {
			cell.setCellValue(value.toString());
		} else if (SWCStringUtils.equals(dataType, "date")) {
			if (value instanceof Date) {
				String dateStr = SWCInteDateTimeUtil.formateDate((Date)value);
				cell.setCellValue(dateStr);
			} else if (value instanceof Number) {
				// A Number is read as epoch milliseconds via Long.parseLong on its string form, so
				// it must be integral: 1.5 would throw NumberFormatException.
				long dataLong = Long.parseLong(value.toString());
				Date dateValue = new Date(dataLong);
				String dateStr = SWCInteDateTimeUtil.formateDate(dateValue);
				cell.setCellValue(dateStr);
			} else if (value instanceof String) {
				String valueStr = (String)value;
				cell.setCellValue(valueStr);
			} else {
				cell.setCellValue(value.toString());
			}
		} else if (SWCStringUtils.equals(dataType, "num") || SWCStringUtils.equals(dataType, "amount")) {
			// Converted numbers are written as plain decimal text, so 1.5E+3 becomes 1500, and
			// amounts get the sign prefixed. Otherwise the value is parsed to double, which holds
			// about 15 to 17 significant digits.
			if (isNeedConvert) {
				String result = new BigDecimal(value.toString()).toPlainString();
				if (SWCStringUtils.equals(dataType, "amount") && SWCStringUtils.isNotEmpty(sign)) {
					result = sign + result;
				}
				cell.setCellValue(result);
			} else {
				cell.setCellValue(Double.parseDouble(value.toString()));
			}
		} else {
			cell.setCellValue(String.valueOf(value));
		}
	}

	public static CellType getCellType(String dataType, boolean isNeedConvert) {
		// Mirrors parseCellValue: only unconverted num and amount are NUMERIC. Dates are STRING
		// because they are written as formatted text, and empty or unknown types are STRING too.
		if (SWCStringUtils.isEmpty(dataType)) {
			return CellType.STRING;
		}
		if (SWCStringUtils.equals(dataType, "num")) {
			if (isNeedConvert) {
				return CellType.STRING;
			} else {
				return CellType.NUMERIC;
			}
		} else if (SWCStringUtils.equals(dataType, "date")) {
			return CellType.STRING;
		} else if (SWCStringUtils.equals(dataType, "amount")) {
			if (isNeedConvert) {
				return CellType.STRING;
			} else {
				return CellType.NUMERIC;
			}
		}
		return CellType.STRING;
	}

	/**
	 * 获取单元格默认样式
	 *
	 * @param itemInfoMap 薪资项信息
	 * @param sign
	 * @param wb
	 * @return CellStyle
	 **/
	public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfoMap, String sign, SXSSFWorkbook wb) {

		String dataType = "";
		Integer scale = 0;
		CellStyle cellStyle = wb.createCellStyle();
		// 如果是适用全部模板且不在模板中的字段，默认为文本类型字段
		if (null == itemInfoMap) {
			dataType = "text";
		} else {
			dataType = (String)(itemInfoMap.get(DATATYPE));
			scale = (Integer)itemInfoMap.get("scale");
		}
		if (SWCStringUtils.isEmpty(dataType)) {
			dataType = "text";
		}
		if (SWCStringUtils.equals(dataType, "num")) {
			// For num and amount the scale is unboxed here, so these items must carry one. A scale
			// above 12 gets the text style to match the string written by parseCellValue.
			if (scale > 12) {
				// 小数位数大于12位的数字转换为字符类型
				getStringCellStyle(wb, cellStyle);
			} else {
				getNumberCellStyle(wb, cellStyle, scale);
			}
		} else if (SWCStringUtils.equals(dataType, "date")) {
			getDateCellStyle(wb, cellStyle);
		} else if (SWCStringUtils.equals(dataType, "amount")) {
			if (scale > 12) {
				// 小数位数大于12位的数字转换为字符类型
				getStringCellStyle(wb, cellStyle);
			} else {
				getAmountCellStyle(wb, cellStyle, sign, scale);
			}
		} else {
			getStringCellStyle(wb, cellStyle);
		}
		return cellStyle;
	}

	/**
	 * 文本类型列布局
	 *
	 * @param wb
	 * @param cellStyle
	 * @return void
	 **/
	private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		// 非date类型字段
		DataFormat format = wb.createDataFormat();
		// "@" is the Excel text format, so cell content is kept as entered text.
		String styleStr = "@";
		cellStyle.setDataFormat(format.getFormat(styleStr));
	}

	/**
	 * 金额格式
	 *
	 * @param wb
	 * @param cellStyle
	 * @param sign
	 * @param scale
	 * @return void
	 **/
	private static void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String sign, int scale) {
		if (SWCStringUtils.isEmpty(sign)) {
			sign = "";
		}
		DataFormat format = wb.createDataFormat();
		// The format is sign + #,##0 plus a dot and one zero per decimal place. Sign ¥ with scale
		// 2 gives ¥#,##0.00, and no sign with scale 0 gives #,##0.
		String styleStr = sign + "#,##0";
		StringBuilder sb = new StringBuilder(styleStr);
		if (scale > 0) {
			sb.append('.');
			for (int i = 0; i < scale; i++) {
				sb.append('0');
			}
		}
		cellStyle.setDataFormat(format.getFormat(sb.toString()));
	}

	/**
	 * 日期类型列布局
	 *
	 * @param wb
	 * @param cellStyle
	 * @return void
	 **/
	private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		// date类型字段
		DataFormat format = wb.createDataFormat();
		// A fixed day-level date pattern, centred like text cells.
		String styleStr = "yyyy-MM-dd";
		cellStyle.setDataFormat(format.getFormat(styleStr));
	}

	/**
	 * 数值类型
	 *
	 * @param wb
	 * @param cellStyle
	 * @param scale
	 * @return void
	 **/
	private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
		DataFormat format = wb.createDataFormat();
		// Same pattern as amounts without a sign: scale 3 gives #,##0.000, and scale 0 gives
		// #,##0.
		String styleStr = "#,##0";
		StringBuilder sb = new StringBuilder(styleStr);
		if (scale > 0) {
			sb.append('.');
			for (int i = 0; i < scale; i++) {
				sb.append('0');
			}
		}
		cellStyle.setDataFormat(format.getFormat(sb.toString()));
	}

	/**
	 * 获取单元格样式key
	 */
	public static String getCellStyleKey(Map<String, Object> itemInfoMap, String sign) {
		// The key is dataType#scale#sign and must include every input getDefaultCellStyle uses, or
		// different cells would share a wrong style. Null item info with no sign gives
		// text#0#null, and an amount with scale 2 and sign ¥ gives amount#2#¥.
		StringBuilder keyBuilder = new StringBuilder();
		String dataType = "";
		Integer scale = 0;
		if (null == itemInfoMap) {
			dataType = "text";
		} else {
			dataType = (String)itemInfoMap.get(DATATYPE);
			scale = (Integer)itemInfoMap.get("scale");
		}
		if (SWCStringUtils.isEmpty(dataType)) {
			dataType = "text";
		}
		keyBuilder.append(dataType);
		keyBuilder.append('#');
		keyBuilder.append(scale);
		keyBuilder.append('#');
		keyBuilder.append(sign);
		return keyBuilder.toString();
	}
}

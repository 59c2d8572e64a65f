/*
 * Shared base for calculation-result cover services. Subclasses implement the mode-specific save,
 * cache, template and import steps, and this class supplies the common parts. It builds the Excel
 * cover templates on streaming POI sheets: writeTaskInfoRow fills rows 0 and 1, writeExportHeadRow
 * writes the header on row 2, and getColumnStyle, getComment and the width helpers style them.
 * Imported rows are validated by checkPerson, checkAmount and checkNum, which append errors to
 * lists or builders the caller owns, and valid data is saved asynchronously on single-thread pools
 * shared by every instance. The API path runs normalCheckForApi first, dropping persons outside
 * the user's data permission, and doReCal recalculates persons whose status is partially or fully
 * calculated.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverDataSaveTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * description: 核算计算结果覆盖抽象类
 *
 */
public abstract class ResultCoverService {
    private static final Log LOGGER = LogFactory.getLog(ResultCoverService.class);

    /**
     * Static single-thread pool named resultCoverLogSave, shared by every instance and subclass,
     * so work submitted to it runs one task at a time in submission order.
     */
    public static final ExecutorService saveLogExecutorService = ThreadPools
            .newExecutorService("resultCoverLogSave", 1);

    /**
     * Single-thread pool used by saveImportData; with one worker, import save tasks queue up and
     * run one after another, even when several imports are submitted at once.
     */
    public static final ExecutorService saveImportDataExecutorService = ThreadPools
            .newExecutorService("resultCoverImportDataSave", 1);


    /**
     * 导入计算结果覆盖每页导入数据量
     */
    public static final int PAGE_SIZE = 1000;

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so each
     * localized message is looked up under this project together with its resource id.
     */
    public static final String systemType = "swc-hsas-business";

    /**
     * Calculation states in which a row may be covered when tax calculation is enabled;
     * checkPerson and checkPersonStatusForApi reject any other state. Compared with
     * taxOffCalStatusList it adds the push-tax, pull-tax and tax-calculation error states.
     */
    public static final List<String> taxOnCalStatusList = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());

    /**
     * States allowed for covering when tax calculation is disabled, the tax-off subset of
     * taxOnCalStatusList.
     */
    public static final List<String> taxOffCalStatusList = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());

    /**
     * The two calculated states, the same two that assemblePersonSplitCalMap separates for
     * recalculation.
     */
    public static final List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());

    /**
     * 保存覆盖数据，并触发重算
     *
     * @param cacheId   缓存数据ID
     * @param taxEnable 是否启用了个税计算
     * @param taskId    当前任务ID
     * @param coverType 覆盖类型:1-分摊 2-汇总
     * @param logId     操作日志id
     */
    public abstract void doSaveAndReCal(String cacheId, boolean taxEnable, Long taskId, String coverType, String logId);

    /**
     * 保存覆盖数据
     *
     * @param taxEnable 是否启用了个税计算
     * @param taskId    当前任务ID
     * @param coverType 覆盖类型:1-分摊 2-汇总
     * @param logId     操作日志id
     */
    public abstract void doOnlySave(boolean taxEnable, String coverType, Long taskId, String logId);

    /**
     * 根据待确认列表缓存数据id列表，移除缓存
     *
     * @param cacheId   缓存数据ID
     * @param coverType 覆盖类型:1-分摊 2-汇总
     * @param taskId    核算任务id
     * @param idList    移除的缓存数据id列表
     */
    public abstract void removeCacheDataByIdList(String cacheId, Long taskId, String coverType, List<String> idList);

    /**
     * 根据待确认列表缓存数据id列表，添加新的缓存人员数据
     *
     * @param cacheId      缓存数据ID
     * @param taskId       核算任务id
     * @param newPersonIdList 新增人员id列表
     */
    public abstract void addNewPersonData(List<Long> newPersonIdList, Long taskId, String cacheId);

    /**
     * 保存计算切换日志记录
     *
     * @param cacheId   缓存数据ID
     * @param taskId    核算任务id
     * @param coverType 切换类型
     */
    public abstract void saveOpLogData(List<String> cacheId, Long taskId, String coverType);

    /**
     * 生成汇总模式数据覆盖模板
     *
     * @param view       视图
     * @param isTemplate 是否模板
     */
    @Deprecated
    public abstract void exportExcelTemplate(IFormView view, Boolean isTemplate);

    /**
     * 生成汇总模式数据覆盖模板
     *
     * @param coverType  覆盖类型
     * @param view       视图
     * @param isTemplate 是否模板
     */
    public abstract void exportExcelTemplate(String coverType, IFormView view, Boolean isTemplate);

    /**
     * 汇总模式数据覆盖检查模板
     *
     * @param idAndDataList 编码对应模板数据
     * @param taskId        核算任务ID
     */
    public abstract boolean checkExcelTemplate(List<Map<Integer, String>> idAndDataList, Long taskId);

    /**
     * 批量保存导入的汇总数据
     *
     * @param coverType            覆盖类型
     * @param personSize           数量
     * @param personIdList         人员ID列表
     * @param fileNumberMap        档案编号map
     * @param headMap              表头列
     * @param recordMapList        单条记录
     * @param currCalTaskId        核算任务ID
     * @param validPersonDataList  通用缓存
     * @param errDataList          错误缓存
     * @param coverLogDataList     日志缓存
     * @param personIdListCalBlock 核算区间列表
     * @param taxEnable            是否开启个税
     */
    public abstract void doSaveImportResultCoverData(String coverType, int personSize, List<Long> personIdList,
                                                     int dataRow, Map<String, Map<String, String>> fileNumberMap, Map<Integer, String> headMap,
                                                     List<Map<Integer, String>> recordMapList, Long currCalTaskId, List<DynamicObject> validPersonDataList,
                                                     List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> personIdListCalBlock, Boolean taxEnable);

    /**
     * 获取需要重算的人员id列表
     *
     * @param taskId        核算任务ID
     * @param payrollGroupId    发薪组织
     * @return 人员id列表
     */
    public abstract List<Long> getNeedRecalPersonIdList(Long taskId, String payrollGroupId);

    /**
     * 获取核算任务币种精度
     *
     * @param calTaskId 核算任务ID
     * @return 精度
     */
    public int getTaskCurrencyPrecision(Long calTaskId) {
        // Reads the amount precision of the currency on the task's payroll group version through a
        // dotted field path, so one query returns just that value; for a currency with two
        // decimals the result is 2, which getAmountFormat turns into the pattern 0.00.
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "payrollgroupv.currency.amtprecision";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        return taskInfo.getInt("payrollgroupv.currency.amtprecision");
    }

    /**
     * 保存导入数据
     *
     * @param validPersonDataList 需要保存的人员数据
     * @param coverType           覆盖类型
     */
    public void saveImportData(List<DynamicObject> validPersonDataList, String coverType) {
        LOGGER.info("saveImportData_begin");
        CalResultCoverDataSaveTask task = new CalResultCoverDataSaveTask(validPersonDataList, coverType);
        try {
            // Submission is asynchronous: the method returns before saving finishes, and only
            // errors raised while submitting, such as a rejected task, reach the catch below;
            // exceptions thrown inside the task stay in the Future, which is not kept.
            saveImportDataExecutorService.submit(task);
        } catch (Exception exception) {
            LOGGER.error("保存导入计算结果覆盖数据异常", exception);
        }

    }

    /**
     * Writes row 0 with the task name label and value and, for templates, row 1 with the input
     * instructions. When isErr is true every cell moves one column right (label in column 1, value
     * in column 2, instructions in column 1), which leaves column 0 free.
     */
    public void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo, boolean isTemplate, String coverType) {
        CellStyle taskDescColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                sheet.getWorkbook(), (short) 9, true);
        // Label and value share one style built with fill colour index 9 and thin borders.
        addRowInfo(isErr,0, sheet, exportDescInfo.get("taskName"), ResManager.loadKDString("核算任务名称","ResultCoverService_24", systemType, new Object[0]), taskDescColumnStyle);

        if(isTemplate){
            SXSSFRow headRow = sheet.createRow(1);
            SXSSFCell descCell = headRow.createCell(isErr ? 1 : 0);
            String descMsg;
            // Cover type 2 gets the instructions that mention salary item columns after the memo
            // column; every other cover type gets the shorter text asking users to delete rows
            // they do not want to cover.
            if (SWCStringUtils.equals("2",coverType)){
                descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求。“备注”列后为薪酬项目列（填写薪酬项目名称），可直接在Excel中增加和删除。覆盖后处理详见“可覆盖薪酬项目列表及覆盖后处理策略”页签。", "ResultCoverService_23", systemType, new Object[0]);
            }else {
                descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求，对于无需覆盖的数据行请务必删除。覆盖后处理详见“覆盖后处理策略”页签。", "ResultCoverService_28", systemType, new Object[0]);
            }
            descCell.setCellValue(descMsg);
            // A fresh style and font are created instead of changing taskDescColumnStyle, because
            // that style object is already applied to row 0 and changing it would recolour those
            // cells too.
            Font font = sheet.getWorkbook().createFont();
            CellStyle descColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
            // Font colour index 10 sets the instruction cell apart from the task row.
            font.setColor((short) 10);
            descColumnStyle.setFont(font);
            descCell.setCellStyle(descColumnStyle);
        }
    }

    /**
     * Kept for older callers; it passes tplType 2, so the sum template gets only the fixed columns
     * and the memo column and never the salary item columns, which are written only for tplType 1.
     */
    @Deprecated
    public void writeExportHeadRow(SXSSFSheet sheet, String coverType, Long taskId){
        writeExportHeadRow(sheet, coverType, taskId, "2");
    }

    /**
     * 写导入模板的标题
     *
     * @param sheet     sheet
     * @param coverType 覆盖类型
     * @param taskId    核算任务id
     */
    public void writeExportHeadRow(SXSSFSheet sheet, String coverType, Long taskId, String tplType) {
        // One drawing patriarch per sheet holds all header comments; getComment anchors each
        // comment to its cell through it.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // The header always sits on row 2, below task row 0 and instruction row 1 written by
        // writeTaskInfoRow.
        SXSSFRow headRow = sheet.createRow(2);
        CellStyle headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // Both styles start out identical but are separate objects, so the font set on
        // redColumnStyle below leaves the plain header cells unchanged.
        CellStyle redColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        SXSSFCell salaryFileNumberCell = headRow.createCell(0);
        SXSSFCell nameCell = headRow.createCell(1);
        SXSSFCell empNumberCell = headRow.createCell(2);
        // A leading asterisk marks the file number as required; the required proration columns
        // follow the same convention.
        String fileNumer = "*".concat(ResManager.loadKDString("档案编号","ResultCoverService_25", systemType, new Object[0]));
        salaryFileNumberCell.setCellValue(fileNumer);
        salaryFileNumberCell.setCellComment(getComment(drawingPatriarch, salaryFileNumberCell, "text"));
        nameCell.setCellValue(ResManager.loadKDString("姓名","ResultCoverService_26", systemType, new Object[0]));
        nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));
        empNumberCell.setCellValue(ResManager.loadKDString("工号","ResultCoverService_27", systemType, new Object[0]));
        empNumberCell.setCellComment(getComment(drawingPatriarch, empNumberCell, "text"));
        nameCell.setCellStyle(headColumnStyle);
        empNumberCell.setCellStyle(headColumnStyle);
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        redColumnStyle.setFont(font);
        // itemIndex is the first free column after the fixed ones and ends up as the number of
        // columns to widen.
        int itemIndex = 4;
        // Sum mode (cover type 2): memo in column 3, then one column per coverable salary item
        // from column 4. Any other cover type gets the proration columns 3 to 7.
        if (SWCStringUtils.equals("2", coverType)) {
            SXSSFCell memoCell = headRow.createCell(3);
            memoCell.setCellValue(ResManager.loadKDString("备注", "ResultCoverService_34", systemType, new Object[0]));
            memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
            memoCell.setCellStyle(headColumnStyle);
            CalResultCoverService service = new CalResultCoverService();
            // The map key is written as the column title; each value carries at least
            // allowresultcover, itemid and datatype.
            Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(taskId);
            if (MapUtils.isNotEmpty(salaryItemMapTemp) && SWCStringUtils.equals("1", tplType)) {
                for (Map.Entry<String, Map<String, String>> entry : salaryItemMapTemp.entrySet()) {
                    Map<String, String> itemDataMap = entry.getValue();
                    String allowResultCover = itemDataMap.get("allowresultcover");
                    String itemId = itemDataMap.get("itemid");
                    String dataType = itemDataMap.get("datatype");
                    // An item becomes a column only if allowresultcover is 1 and it has an item
                    // id, and columns follow the map's iteration order. Example: three items, one
                    // with allowresultcover 0, create columns 4 and 5, and itemIndex ends at 6.
                    if (SWCStringUtils.equals("1", allowResultCover) && SWCStringUtils.isNotEmpty(itemId)) {
                        SXSSFCell itemCell = headRow.createCell(itemIndex++);
                        itemCell.setCellValue(entry.getKey());
                        // The item's datatype picks the comment text, so amount and number items
                        // ask for a number and date items for a date.
                        itemCell.setCellComment(getComment(drawingPatriarch, itemCell, dataType));
                        itemCell.setCellStyle(headColumnStyle);
                    }
                }
            }
        } else {
            // With proration columns at 3 to 7, a value of 7 widens columns 0 to 6.
            itemIndex = 7;
            addProrationHeadCell(headRow, headColumnStyle, drawingPatriarch, redColumnStyle);
        }
        // Each call doubles the current widths, so calling it again on the same sheet would double
        // them again.
        setSheetColumnWidth(sheet, itemIndex);
        // Among the fixed columns only the file-number cell uses the coloured-font style; name and
        // employee number keep the plain header style.
        salaryFileNumberCell.setCellStyle(redColumnStyle);
    }

    /**
     * 流化临时文件，并返回下载链接
     *
     * @param wb       流
     * @param fileName 文件名
     * @param view     视图
     */
    public void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        // storeFile writes the workbook and returns a download address; when that address is empty
        // nothing is sent to the view, and this method gives the user no download and no message.
        String url = SWCExportDataHelper.storeFile(wb, fileName);
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * 生成说明页签sheet
     *
     * @param wb          流
     * @param taxEnable   是否启用个税
     * @param taskId      任务Id
     * @return SXSSFSheet
     */
    public abstract SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxEnable, Long taskId);

    /**
     * 合并单元格
     *
     * @param sheet    页签
     * @param firstRow 开始行
     * @param lastRow  结束行
     * @param firstCol 开始列
     * @param lastCol  结束列
     */
    public void mergeCell(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        // All four bounds are zero-based and inclusive, so mergeCell(sheet, 0, 0, 0, 2) joins the
        // first three cells of row 0.
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }

    /**
     * 设置说明页签宽度
     *
     * @param sheet sheet
     */
    public void setDescSheetColumnWidth(SXSSFSheet sheet) {
        // Columns 0 to 4 are set to four times their current width; the factor applies to whatever
        // width is already there, so repeated calls compound.
        for (int i = 0; i < 5; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
    }

    /**
     * Writes the status table of the description sheet on rows 0 to 7 in columns index, index+1
     * and index+2, so the caller decides where the table starts. Rows 4 and 5 change wording with
     * taxEnable and list the tax-related error states only when tax calculation is on.
     */
    public void writeDescSheet(SXSSFSheet sheet, Boolean taxEnable, int index) {
        CellStyle commonColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                sheet.getWorkbook(), (short) 9, true);
        CellStyle boldColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                sheet.getWorkbook(), (short) 9, true);
        CellStyle yellowColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.CENTER,
                sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(), true);
        // Only the common style wraps text, which lets the multi-line status list in row 5 break
        // at its line separators.
        commonColumnStyle.setWrapText(true);
        // One bold font is shared by the bold style and the orange header style; the common style
        // keeps the default font.
        Font font = sheet.getWorkbook().createFont();
        // 设置字体加粗
        font.setBold(true);
        boldColumnStyle.setFont(font);
        yellowColumnStyle.setFont(font);
        SXSSFRow row0 = sheet.createRow(0);
        // Row heights are in twentieths of a point, so 400 gives a 20-point row.
        row0.setHeight((short) 400);
        addRowCellInfo(row0, index, commonColumnStyle, ResManager.loadKDString(
                "允许进行结果覆盖的核算状态，以及导入后系统的自动处理如下：", "ResultCoverService_9", systemType, new Object[0]));
        // Empty cells with the same style are written so the border and fill cover the full
        // three-column width of the row.
        addRowCellInfo(row0, index + 1, commonColumnStyle, "");
        addRowCellInfo(row0, index + 2, commonColumnStyle, "");
        SXSSFRow row1 = sheet.createRow(1);
        row1.setHeight((short) 400);
        addRowCellInfo(row1, index, yellowColumnStyle, ResManager.loadKDString("覆盖时数据的核算状态", "ResultCoverService_10", systemType, new Object[0]));
        addRowCellInfo(row1, index + 1, yellowColumnStyle, ResManager.loadKDString("是否允许覆盖", "ResultCoverService_11", systemType, new Object[0]));
        addRowCellInfo(row1, index + 2, yellowColumnStyle, ResManager.loadKDString("导入后系统自动处理", "ResultCoverService_12", systemType, new Object[0]));
        SXSSFRow row3 = sheet.createRow(2);
        row3.setHeight((short) 400);
        addRowCellInfo(row3, index, commonColumnStyle, ResManager.loadKDString("未计算", "ResultCoverService_13", systemType, new Object[0]));
        addRowCellInfo(row3, index + 1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row3, index + 2, commonColumnStyle, ResManager.loadKDString("无", "ResultCoverService_15", systemType, new Object[0]));
        SXSSFRow row4 = sheet.createRow(3);
        row4.setHeight((short) 400);
        addRowCellInfo(row4, index, commonColumnStyle, ResManager.loadKDString("税前计算完成", "ResultCoverService_16", systemType, new Object[0]));
        addRowCellInfo(row4, index + 1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row4, index + 2, commonColumnStyle, ResManager.loadKDString("导入后系统自动进行计算回滚", "ResultCoverService_17", systemType, new Object[0]));
        SXSSFRow row5 = sheet.createRow(4);
        row5.setHeight((short) 400);
        // The label names the unlocked case only when tax is enabled, since checkPerson blocks
        // covering when the tax declaration is locked.
        if (taxEnable){
            addRowCellInfo(row5, index, commonColumnStyle, ResManager.loadKDString("计算完成（未锁定）", "ResultCoverService_18", systemType, new Object[0]));
        } else {
            addRowCellInfo(row5, index, commonColumnStyle, ResManager.loadKDString("计算完成", "ResultCoverService_21", systemType, new Object[0]));
        }
        addRowCellInfo(row5, index + 1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row5, index + 2, commonColumnStyle, ResManager.loadKDString("导入后系统自动进行计算回滚", "ResultCoverService_17", systemType, new Object[0]));
        SXSSFRow row6 = sheet.createRow(5);
        // This row is much taller than the others to fit the wrapped multi-line list of error
        // states.
        row6.setHeight((short) 2200);
        if (taxEnable){
            addRowCellInfo(row6, index, commonColumnStyle, ResManager.loadKDString("税前计算失败\r\n推送个税失败\r\n个税计算失败\r\n获取个税失败\r\n税后计算失败（未锁定）\r\n计算回滚失败（未锁定）", "ResultCoverService_19", systemType, new Object[0]));
        } else {
            addRowCellInfo(row6, index, commonColumnStyle, ResManager.loadKDString("税前计算失败\r\n税后计算失败\r\n计算回滚失败", "ResultCoverService_22", systemType, new Object[0]));
        }
        addRowCellInfo(row6, index + 1, commonColumnStyle, ResManager.loadKDString("√", "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row6, index + 2, commonColumnStyle, ResManager.loadKDString("无", "ResultCoverService_15", systemType, new Object[0]));
        SXSSFRow row7 = sheet.createRow(6);
        row7.setHeight((short) 400);
        addRowCellInfo(row7, index, boldColumnStyle, ResManager.loadKDString("其余核算状态均不允许进行结果覆盖", "ResultCoverService_20", systemType, new Object[0]));
        addRowCellInfo(row7, index + 1, boldColumnStyle, "");
        addRowCellInfo(row7, index + 2, boldColumnStyle, "");
        SXSSFRow row8 = sheet.createRow(7);
        row8.setHeight((short) 400);
        addRowCellInfo(row8, index, boldColumnStyle, ResManager.loadKDString("如果薪酬项目定义了输出结果币种，导入时按照薪酬项目输出币种的值导入", "ResultCoverService_36", systemType, new Object[0]));
        addRowCellInfo(row8, index + 1, boldColumnStyle, "");
        addRowCellInfo(row8, index + 2, boldColumnStyle, "");
    }

    /**
     * 添加单元格值.
     *
     * @param taskNameRow      行
     * @param cellIndex        列下标
     * @param taskDescColumnStyle 样式
     * @param value            单元格值
     */
    public void addRowCellInfo(SXSSFRow taskNameRow, int cellIndex, CellStyle taskDescColumnStyle, String value) {
        SXSSFCell cell = taskNameRow.createCell(cellIndex);
        cell.setCellValue(value);
        cell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * Writes the proration header in columns 3 to 7. Salary item, segment start date, segment end
     * date and cover value are required (asterisk and coloured-font style), and memo is optional
     * with the plain header style. The comment types are text, date, date, amount and text.
     */
    private void addProrationHeadCell(SXSSFRow headRow, CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch, CellStyle redColumnStyle) {
        int index = 3;
        SXSSFCell salaryItemCell = headRow.createCell(index++);
        salaryItemCell.setCellValue("*".concat(ResManager.loadKDString("薪酬项目", "ResultCoverService_4", systemType, new Object[0])));
        salaryItemCell.setCellStyle(redColumnStyle);
        salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));
        SXSSFCell startDateCell = headRow.createCell(index++);
        startDateCell.setCellValue("*".concat(ResManager.loadKDString("分段开始日期", "ResultCoverService_5", systemType, new Object[0])));
        startDateCell.setCellStyle(redColumnStyle);
        startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));
        SXSSFCell endDateCell = headRow.createCell(index++);
        endDateCell.setCellValue("*".concat(ResManager.loadKDString("分段结束日期", "ResultCoverService_6", systemType, new Object[0])));
        endDateCell.setCellStyle(redColumnStyle);
        endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));
        SXSSFCell coverValueCell = headRow.createCell(index++);
        coverValueCell.setCellValue("*".concat(ResManager.loadKDString("覆盖值", "ResultCoverService_7", systemType, new Object[0])));
        coverValueCell.setCellStyle(redColumnStyle);
        coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));
        SXSSFCell memoCell = headRow.createCell(index++);
        memoCell.setCellValue(ResManager.loadKDString("备注", "ResultCoverService_34", systemType, new Object[0]));
        memoCell.setCellStyle(headColumnStyle);
        memoCell.setCellComment(getComment(drawingPatriarch, memoCell, SWCShowType.TEXT.getCode()));
    }

    /**
     * 导出模板标题的批注
     * @param drawingPatriarch 画布
     * @param cell 标题列
     * @param datatype 批注类型
     */
    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // The anchor spans from the cell's column to the next column and from its row down two
        // rows, so the comment box belongs to the header cell and is one column wide and two rows
        // high.
        Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * 组装批注文本
     * @param dataType 文本类型
     */
    private String assembleCommentText(String dataType) {
        String text;
        // Amount and number share one hint; any other value, including an unknown or missing type
        // such as a salary item without datatype, falls back to the text hint.
        if (SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "ResultCoverService_1", systemType, new Object[0]);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "ResultCoverService_2", systemType, new Object[0]);
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "ResultCoverService_3", systemType, new Object[0]);
        }
        return text;
    }

    /**
     * 设置列宽，前columnSize列宽度加倍
     *
     * @param sheet      sheet
     * @param columnSize 列数
     */
    public void setSheetColumnWidth(SXSSFSheet sheet, int columnSize) {
        for (int i = 0; i < columnSize; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * 新增列的样式,.
     *
     * @param isErr               是否导入错误提示excel
     * @param index               下标
     * @param sheet               页签
     * @param value               列值
     * @param name                列名称
     * @param taskDescColumnStyle 列的样式
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name, CellStyle taskDescColumnStyle) {
        SXSSFRow taskNameRow = sheet.createRow(index);
        // isErr moves the label and value one column right, matching the cell layout in
        // writeTaskInfoRow.
        SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);
        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * 设置导出列的格式
     *
     * @param isTmpl        是否覆盖模板
     * @param precision     精度
     * @param scale         计算精度
     * @param columnType    数据类型
     * @param alignment     对齐方式
     * @param wb            SXSSFWorkbook
     * @param indexedColors 颜色
     * @param needBoard     是否需要边框
     * @return CellStyle
     */
    public CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType, HorizontalAlignment alignment,
                                    SXSSFWorkbook wb, short indexedColors, boolean needBoard) {
        // Each call adds a new style to the workbook, so callers build styles once and reuse them
        // across many cells.
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        short format;
        // Templates tell only dates apart from text: every non-date column, amounts included, gets
        // the text format, so typed values stay as text.
        if (isTmpl) {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                format = dataFormat.getFormat("text");
            }
        } else {    //数据
            // Data exports choose the format by type: amount uses precision, number uses scale,
            // date a fixed pattern, anything else text. Example: an amount column with precision 2
            // gets 0.00, and a number column with scale 0 gets 0.
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
                String amountFormat = getAmountFormat(precision);
                format = dataFormat.getFormat(amountFormat);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
                String amountFormat = getAmountFormat(scale);
                format = dataFormat.getFormat(amountFormat);
            } else {
                format = dataFormat.getFormat("text");
            }
        }
        headColumnStyle.setDataFormat(format);
        // needBoard chooses thin borders; otherwise hair borders, the lightest line style, are
        // used.
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.THIN);
            headColumnStyle.setBorderTop(BorderStyle.THIN);
            headColumnStyle.setBorderLeft(BorderStyle.THIN);
            headColumnStyle.setBorderRight(BorderStyle.THIN);
        } else {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }
        // The fill colour is applied as a solid foreground pattern; without the pattern the colour
        // index would not show.
        headColumnStyle.setFillForegroundColor(indexedColors);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // The hidden flag takes effect only if the sheet is later protected.
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 获取金额的format
     *
     * @param precision 精度
     * @return 金额的format
     */
    private String getAmountFormat(int precision) {
        // Builds a zero-padded pattern: precision 3 gives 0.000, while zero or a negative value
        // gives 0 with no decimal point.
        StringBuilder format = new StringBuilder("0");
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    /**
     * Recalculates the persons in calblockMap, grouped by calculation block. It flattens the
     * groups, builds the pre-tax calculation parameters, keeps only persons that are now partially
     * or fully calculated, and calls the table calculation service for them. Errors after
     * parameter assembly are logged and not rethrown.
     */
    public void doReCal(String versionNo, Map<String, List<Long>> calblockMap, Long calTaskId) {
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        List<Long> personIdList = new ArrayList<>(10);
        // Flattening drops the grouping; a person listed in two blocks appears twice in the list.
        calblockMap.values().stream().forEach(personIdList::addAll);
        // With nothing to recalculate it returns before any parameter or status query.
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }
        // assembleCalParamMap runs outside the try, so an exception from it reaches the caller.
        Map<String, Object> calParamMap = coverService.assembleCalParamMap("preTaxCal", personIdList, calTaskId);
        try {
            String taxItemSchemeVid = (String) calParamMap.get("taxitemschemev");
            // The tax item scheme version arrives as a string; when it is absent, null is passed
            // on to cal.
            Long taxItemSchId = (taxItemSchemeVid == null) ? null : Long.valueOf(taxItemSchemeVid);
            Map<String, String> calModeMap = new HashMap<>(4);
            // All four state categories get the same mode value, so one calculation mode applies
            // whether a person is uncalculated, partly calculated, in error or calculated.
            calModeMap.put("uncalstate", "3");
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            Integer salaryItemCount = Integer.valueOf(calParamMap.get("salaryItemCount").toString());
            String calType = calParamMap.get("calType").toString();
            // The split re-reads each person's current status. Example: blocks {A:[1,2], B:[3]},
            // with person 1 fully calculated, 2 partially calculated and 3 uncalculated, give
            // calOrReCalIdList [1] and onlyPreCalIdList [2], so cal runs for [1, 2] and person 3
            // is left out.
            Map<String, List<Long>> personSplitCalMap = assemblePersonSplitCalMap(calblockMap);
            List<Long> reCalPersonIdList = new ArrayList<>(10);
            List<Long> calOrReCalIdList = personSplitCalMap.get("calOrReCalIdList");
            List<Long> onlyPreCalIdList = personSplitCalMap.get("onlyPreCalIdList");
            if(!SWCListUtils.isEmpty(calOrReCalIdList)){
                reCalPersonIdList.addAll(calOrReCalIdList);
            }
            if (!SWCListUtils.isEmpty(onlyPreCalIdList)) {
                reCalPersonIdList.addAll(onlyPreCalIdList);
            }
            // If no person is in either calculated state, cal is never called.
            if(!SWCListUtils.isEmpty(reCalPersonIdList)){
                calService.cal(reCalPersonIdList, calTaskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId, true,
                        (calPersonArray, calModeMap1, calDetailList, openTaxCal, calTaskId1, calRecordId)->{
                    for (DynamicObject person : calPersonArray) {
                        person.set("calstatus", CalStateEnum.CALING.getCode());
                    }
                    return personSplitCalMap;
                }, null,null, false);
            }

        } catch (Exception ex) {
            LOGGER.error("CalResultCoverListPlugin doReCal error", ex);
        }
    }

    /**
     * description: 将人员按核算状态拆分为部分计算完成的人员与计算完成的人员List<br/>
     * @param personIdListCalBlock 按核算区间分组的人员
     * @return java.util.Map<java.lang.String,java.util.List<java.lang.Long>>
     */
    private Map<String, List<Long>> assemblePersonSplitCalMap(Map<String,List<Long>> personIdListCalBlock) {
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(3);
        List<Long> uncalPersonList = new ArrayList<>(10);
        personIdListCalBlock.values().forEach(uncalPersonList::addAll);
        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);
        DynamicObjectCollection calPersonData = CalResultCoverHelper.getCalPersonData(uncalPersonList, "2DXPSF5JTISP");
        // Only PARTIAL_CALED and ALL_CALED rows are kept; a person in any other state, or one the
        // query does not return, ends up in neither list.
        for (DynamicObject obj : calPersonData) {
            String calStatus = obj.getString("calstatus");
            long personId = obj.getLong("id");
            if (SWCStringUtils.equals(CalStateEnum.PARTIAL_CALED.getCode(), calStatus)) {
                onlyPreCalIdList.add(personId);
            } else if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), calStatus)) {
                calOrReCalIdList.add(personId);
            }
        }
        calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
        // The full id lists are logged, so this line grows with the number of persons.
        LOGGER.info("calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());
        return calModeGroupIdListMap;
    }

    /**
     * 保存切换结果覆盖的操作日志信息
     *
     * @param coverLogDataList 日志数据
     */
    public void saveResultCoverOpLogData(List<DynamicObject> coverLogDataList) {
        long start = System.currentTimeMillis();
        SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        // All records go in one save call; the logged count is the length of the result array that
        // save returns.
        final Object[] saveResult = logServiceHelper.save(coverLogDataList.toArray(new DynamicObject[coverLogDataList.size()]));
        LOGGER.info("saveImportLogData_finish,count:{},cost:{} ms", saveResult.length, System.currentTimeMillis() - start);
    }

    /**
     * description: 检查人员（单行数据）<br/>
     *
     * @param declareStatusMap 人员个税申报状态
     * @param needReCalList 待重算列表
     * @param i            行号
     * @param fileNumber   档案编号
     * @param name         姓名
     * @param empNumber    工号
     * @return 检查是否通过
     */
    public boolean checkPerson(Map<Long, String> declareStatusMap, List<Long> needReCalList, int i, String fileNumber, String name,
                               String empNumber, Map<String, Map<String,String>> fileNumberMap, List<Map<String, String>> errDataList, Boolean taxEnable) {
        // 档案编号为必填字段，不可为空.
        if (SWCStringUtils.isEmpty(fileNumber)) {
            // Each failure adds one error map for row i with isAll 0 and returns at once, so a row
            // gets at most one error and checking stops at the first one.
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("档案编号为必填字段，请检查后重新填写。", "ResultCoverService_29", systemType, new Object[0])));
            return false;
        }
        // 该档案编号不属于该核算任务
        if (!fileNumberMap.containsKey(fileNumber)) {
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("该核算任务不存在此薪资档案或无该档案权限，请检查后重新填写。", "ResultCoverService_30", systemType, new Object[0])));
            return false;
        }
        // 比对档案编号与姓名，工号是否相同
        String personName = fileNumberMap.get(fileNumber).get("name");
        String personEmpNumber = fileNumberMap.get(fileNumber).get("empnumber");
        // Name and employee number are optional in the file: an empty value skips the comparison,
        // and a filled value must equal the archived one exactly.
        if (SWCStringUtils.isNotEmpty(name) && !SWCStringUtils.equals(personName, name)) {
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("档案编号和姓名不匹配，请检查后重新填写。", "ResultCoverService_31", systemType, new Object[0])));
            return false;
        }
        if (SWCStringUtils.isNotEmpty(empNumber) && !SWCStringUtils.equals(personEmpNumber, empNumber)) {
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("工号与档案编号不匹配，请检查后重新填写。", "ResultCoverService_32", systemType, new Object[0])));
            return false;
        }
        String calStatus = fileNumberMap.get(fileNumber).get("calstatus");
        // The id is stored as a string in the file-number map, and personId is the key used to
        // look up the declaration state.
        long personId = Long.parseLong(fileNumberMap.get(fileNumber).get("id"));

        // 导入时个税申报的状态
        String taxLockedState = declareStatusMap.get(personId);

        // 核算状态：
        // 已开启个税导入：未计算、部分计算完成、税前计算失败、计算完成、推送个税失败、获取个税失败，个税计算失败、税后计算失败、计算回滚失败
        // 未开启个税导入：未计算、部分计算完成、税前计算失败、计算完成、税后计算失败、计算回滚失败
        Set<String> tasOnCalStatusSet = new HashSet<>(taxOnCalStatusList);
        // Both sets are rebuilt from the static lists on every call, once per checked row.
        Set<String> tasOffCalStatusSet = new HashSet<>(taxOffCalStatusList);
        // Only one of the two status checks applies, chosen by taxEnable. Example: a row whose
        // status is the push-tax error passes with tax enabled but fails with tax disabled,
        // because that state is only in taxOnCalStatusList.
        if (taxEnable && !tasOnCalStatusSet.contains(calStatus)) {
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }
        if (!taxEnable && !tasOffCalStatusSet.contains(calStatus)) {
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }

        // 个税申报状态为锁定中时，则不可覆盖
        if (SWCStringUtils.equals("1", taxLockedState)) {
            // The locked case reuses the status message ResultCoverService_33.
            errDataList.add(assembleErrMap(i, false, fileNumber, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }
        // Only a row that passed every check is queued for recalculation; removeErrorPerson takes
        // such an id back out.
        needReCalList.add(personId);
        return true;
    }

    /**
     * Applies checkPerson's status and lock rules in one condition for API callers, with the error
     * stored in errMap under personId instead of a row-based list. A lock state of 1 fails
     * whatever the status is.
     */
    public boolean checkPersonStatusForApi(String taxLockedState, Long personId, Boolean taxEnable, String calStatus, Map<Long, Object> errMap) {
        Set<String> tasOnCalStatusSet = new HashSet<>(taxOnCalStatusList);
        Set<String> tasOffCalStatusSet = new HashSet<>(taxOffCalStatusList);
        if (SWCStringUtils.equals("1", taxLockedState) || (taxEnable && !tasOnCalStatusSet.contains(calStatus))
            || (!taxEnable && !tasOffCalStatusSet.contains(calStatus))) {
            errMap.put(personId, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。", "ResultCoverService_33", systemType, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * description: 组装导入excel错误信息<br/>
     *
     * @param i          行号
     * @param isAll      是否全部失败
     * @param fileNumber 档案编号
     * @param msg        错误提示
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> assembleErrMap(int i, boolean isAll, String fileNumber, String msg) {
        // Every value is a string, including the row number in dataIndex and the isAll flag as 1
        // or 0.
        Map<String, String> errMap = new HashMap<>(16);
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(i));
        return errMap;
    }

    /**
     * description: 检查失败时，将该人员从待重算列表中移除<br/>
     *
     * @param personMap     核算人员
     * @param needReCalList 待重算列表
     */
    public void removeErrorPerson(Map<String, String> personMap, List<Long> needReCalList) {
        if (personMap != null && personMap.size() > 0) {
            // Long.valueOf makes this remove(Object), which deletes the first matching id; passing
            // an int would remove by position instead. A null or empty map is ignored.
            needReCalList.remove(Long.valueOf(personMap.get("id")));
        }
    }

    public abstract boolean checkItemDuplicate(Map<Integer, String> idExcelMap);

    public abstract Map<String, Object> savePersonCoverDataForApi(SaveResultCoverRequest request);


    /**
     * Runs the API pre-checks in order: the task exists and the user can see it, the task's rules
     * have coverable salary items, then persons the user may not see are dropped. On failure
     * resultMap is filled and false is returned. Dropped persons are recorded in noAuthErrMap and
     * removed from the request's own data map, so later steps see only permitted persons.
     */
    public boolean normalCheckForApi(Map<String, Object> resultMap, SaveResultCoverRequest request, Map<Long, Object> noAuthErrMap) {
        // 校验calTaskId有效性
        Long calTaskId = request.getCalTaskId();
        String taskCheck = checkTaskValid(calTaskId);
        if (SWCStringUtils.isNotEmpty(taskCheck)) {
            resultMap.put("message", taskCheck);
            resultMap.put("success", false);
            return false;
        }

        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(calTaskId);
        if (MapUtils.isEmpty(salaryItemMapTemp)) {
            resultMap.put("message", ResManager.loadKDString("核算任务关联的计算规则版本下没有可覆盖的薪酬项目，请检查后重试。", "ResultCoverSumService_23", systemType, new Object[0]));
            resultMap.put("success", false);
            return false;
        }

        // 校验是否有权限操作人员
        List<Long> hasAuthPersonIdList = assembleHasAuthPersonIdList(calTaskId);

        String opType = request.getOpType();
        // Op type 2 works on sumData and any other value on prorationData; the chosen map must be
        // non-null.
        if (SWCStringUtils.equals("2", opType)) {
            // 移除没有权限的人员
            Map<Long, List<Map<String, String>>> sumData = request.getSumData();
            removeHasNoAuthSumPerson(hasAuthPersonIdList, sumData, noAuthErrMap);
            // 移出后如果数据为空直接返回
            if (sumData.size() == 0) {
                handleErrorResult(resultMap, true, noAuthErrMap);
                return false;
            }
        } else {
            // 移除没有权限的人员
            Map<Long, List<Map<String, String>>> prorationData = request.getProrationData();
            removeHasNoAuthProrationPerson(hasAuthPersonIdList, prorationData, noAuthErrMap);
            // 移出后如果数据为空直接返回
            if (prorationData.size() == 0) {
                handleErrorResult(resultMap, true, noAuthErrMap);
                return false;
            }
        }
        return true;
    }

    /**
     * Rekeys the item info by its numeric itemid, so each entry needs a parseable itemid; when two
     * entries share an id, the later one in iteration order is kept.
     */
    public Map<Long,Map<String,String>> convertSalaryItemMap(Map<String, Map<String, String>> salaryItemMapTemp) {
        Map<Long,Map<String,String>> salaryItemMap = new HashMap<>(16);
        for (Map.Entry<String,Map<String,String>> entry : salaryItemMapTemp.entrySet()){
            Map<String, String> itemMap = entry.getValue();
            Long itemId = Long.valueOf(itemMap.get("itemid"));
            salaryItemMap.put(itemId, itemMap);
        }
        return salaryItemMap;
    }

    /**
     * allFail true sets success to false; the message is always cleared, and the errMsg map
     * itself, not a copy, is stored as failData.
     */
    public Map<String, Object> handleErrorResult(Map<String, Object> resultMap, boolean allFail, Map<Long, Object> errMsg) {
        resultMap.put("success", !allFail);
        resultMap.put("message", "");
        resultMap.put("failData", errMsg);
        return resultMap;
    }

    private void removeHasNoAuthSumPerson(List<Long> hasAuthPersonIdList, Map<Long, List<Map<String, String>>> sumData, Map<Long, Object> errMap) {
        // Ids are collected into a set before anything is removed, because removing from sumData
        // while streaming over its keySet would break the iteration.
        Set<Long> hasNoAuthPersonIdSet = sumData.keySet().stream().filter(single -> !hasAuthPersonIdList.contains(single)).collect(Collectors.toSet());
        if (hasNoAuthPersonIdSet != null && hasNoAuthPersonIdSet.size() > 0) {
            String noAuthMsg = ResManager.loadKDString("没有该名单的数据权限，请检查后重试。", "ResultCoverSumService_24", systemType, new Object[0]);
            for (Long personId : hasNoAuthPersonIdSet) {
                errMap.put(personId, noAuthMsg);
                sumData.remove(personId);
            }
        }
    }

    private void removeHasNoAuthProrationPerson(List<Long> hasAuthPersonIdList, Map<Long, List<Map<String, String>>> prorationData, Map<Long, Object> errMap) {
        // Same collect-then-remove steps as the sum variant, applied to proration data.
        Set<Long> hasNoAuthPersonIdSet = prorationData.keySet().stream().filter(single -> !hasAuthPersonIdList.contains(single)).collect(Collectors.toSet());
        if (hasNoAuthPersonIdSet != null && hasNoAuthPersonIdSet.size() > 0) {
            String noAuthMsg = ResManager.loadKDString("没有该名单的数据权限，请检查后重试。", "ResultCoverSumService_24", systemType, new Object[0]);
            for (Long personId : hasNoAuthPersonIdSet) {
                errMap.put(personId, noAuthMsg);
                prorationData.remove(personId);
            }
        }
    }

    private List<Long> assembleHasAuthPersonIdList(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        List<QFilter> filterList = new ArrayList<>(10);
        // 根据当前人员自带权限过滤人员信息
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // Without a permission filter, the impossible condition 1 != 1 is added, so the query
        // matches no person and every requested person counts as unauthorized.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        LOGGER.info("checkTaskValid filter:{}", filterList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
        if (SWCListUtils.isEmpty(personObjs)) {
            // An empty list here makes the removal step drop every person in the request.
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Counts the task under the user's data-permission filter: zero means it does not exist or is
     * not visible and the localized message is returned, while a valid task returns an empty
     * message that callers test with isNotEmpty.
     */
    public String checkTaskValid(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        List<QFilter> filterList = new ArrayList<>(10);
        // 根据当前人员自带权限过滤核算任务id
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
        // As in assembleHasAuthPersonIdList, a null permission filter becomes a match-nothing
        // condition, so the task is reported as not found.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        LOGGER.info("checkTaskValid filter:{}", filterList);
        int count = helper.count(filterList.toArray(new QFilter[filterList.size()]));
        if (count == 0) {
            return ResManager.loadKDString("参数“核算任务id”值不存在或没有数据权限，请重新填写。", "ResultCoverService_35", systemType, new Object[0]);
        }
        return "";
    }

    /**
     * description: 初始化返回结果<br/>
     *
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> initResultMap(){
        // Starts as success with an empty message; the failure paths overwrite both keys.
        Map<String,Object> result = new HashMap<>(3);
        result.put("success", true);
        result.put("message", "");
        return result;
    }

    /**
     * Validates an amount string: it must be a real number, a fraction part may have at most
     * precision digits, and a value without a fraction part may have at most 13 characters.
     * radixIndex is the decimal point position found by the caller, and 0 or less means no
     * fraction part. Example: 123.456 with radixIndex 3 leaves 456, three digits, which fails
     * precision 2.
     */
    public boolean checkAmount(String coverType, StringBuilder errSb, int precision, String val, String name, int radixIndex) {
        boolean checkNum = SWCNumberValidateUtils.isRealNumber(val);
        if (!checkNum) {
            // This message always carries the name prefix, while the precision messages add it
            // only for cover type 2.
            errSb.append(name).append('-').append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。", "CalResultCoverImportTask_4", systemType, new Object[0]));
            return false;
        }
        if (radixIndex > 0) {
            String radixValue = val.substring(radixIndex + 1);
            if (radixValue.length() > precision) {
                if (SWCStringUtils.equals("2", coverType)) {
                    errSb.append(name).append('-');
                }
                errSb.append(ResManager.loadKDString("填写的精度长度超过核算币种精度要求{0}位，", "CalResultCoverImportTask_21", systemType, new Object[]{precision}));
                return false;
            }
        } else {
            // The limit counts the whole string, so a sign counts as one of the 13 characters.
            if (val.length() > 13) {
                if (SWCStringUtils.equals("2", coverType)) {
                    errSb.append(name).append('-');
                }
                errSb.append(ResManager.loadKDString("填写的精度长度超过核算币种精度要求{0}位，", "CalResultCoverImportTask_21", systemType, new Object[]{13}));
                return false;
            }
        }
        return true;
    }

    /**
     * Validates a number item. After the real-number check, a value with a fraction part may have
     * at most precision fraction digits (precision 0 means no limit), and a value without one may
     * have at most datalength characters, or 13 when datalength is 0. Example: datalength 5
     * rejects 123456 and reports 5 as the limit.
     */
    public boolean checkNum(String coverType, StringBuilder errSb, String val, String name, int precision, int datalength, int radixIndex) {
        boolean checkNum = SWCNumberValidateUtils.isRealNumber(val);
        if (!checkNum) {
            if (SWCStringUtils.equals("2", coverType)) {
                errSb.append(name).append('-');
            }
            errSb.append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。", "CalResultCoverImportTask_4", systemType, new Object[0]));
            return false;
        }
        // numFlag is computed up front but used only when there is no fraction part; a negative
        // datalength makes it false, so no length limit applies.
        boolean numFlag = (datalength > 0 && val.length() > datalength) || (datalength == 0 && val.length() > 13);
        if (radixIndex > 0) {
            String radixValue = val.substring(radixIndex + 1);
            if (precision > 0 && radixValue.length() > precision) {
                if (SWCStringUtils.equals("2", coverType)) {
                    errSb.append(name).append('-');
                }
                errSb.append(ResManager.loadKDString("填写的精度长度超过薪酬项目精度要求{0}位，", "CalResultCoverImportTask_18", systemType, new Object[]{precision}));
                return false;
            }
        } else {
            if (numFlag) {
                if (SWCStringUtils.equals("2", coverType)) {
                    errSb.append(name).append('-');
                }
                errSb.append(ResManager.loadKDString("填写的精度长度超过薪酬项目精度要求{0}位，", "CalResultCoverImportTask_18", systemType, new Object[]{datalength}));
                return false;
            }
        }
        return true;
    }


}

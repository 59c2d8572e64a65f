/*
 * Builds two Excel workbooks for a data migration task with the Apache POI streaming API. The
 * first is a blank import template: its header row comes from the migration template's column
 * definitions, and it is downloaded through the form view. The second is an error workbook: it
 * repeats an uploaded file's header, adds a leading failure-reason column and writes only the rows
 * that failed, then stores the file and returns its URL. Both paths share createCell for header
 * cells, batchSetDefaulColumnStyle for text-typed columns, and a tripled column width. Each builds
 * its rows and styles before the workbook is stored, and storing happens inside
 * try-with-resources, before the workbook closes.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 数据迁移任务默认模板导出，复用CalResultCoverImportService代码
 *
 */
public class ImportTaskGuideExportService {
    /**
     * Shared logger for begin, end and failure messages of both exports.
     */
    private static final Log logger = LogFactory.getLog(ImportTaskGuideExportService.class);
    // 每次在缓存最多行数
    private static final int PAGE_SIZE = 500;

    // 模板校验错误标识
    private static final String TPLERROR = "1";

    /**
     * Picks which fixed leading columns the error workbook treats as text and widens. Only
     * getImportErrorExcelFile reads it; the template export ignores it.
     */
    private boolean isMulTimeOnePeriod;

    /**
     * The default layout is the one without the extra fixed column used by the multi-time mode.
     */
    public ImportTaskGuideExportService() {
        this.isMulTimeOnePeriod = false;
    }

    public ImportTaskGuideExportService(boolean isMulTimeOnePeriod) {
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    /**
     *
     * 导出EXCEL模板数据
     * 
     * @param view
     */
    public void exportExcelTemplate(IFormView view) {
        logger.info("begin exportExcelTemplate");
        // try-with-resources closes the workbook only after flushAllAndDownload has stored it, so
        // storing must stay inside this block.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(PAGE_SIZE)) {
            FormShowParameter parameter = view.getFormShowParameter();
            // The three custom parameters are cast directly, so the form must have been opened
            // with these keys holding a Long, a String and a Long.
            Long migrationTplId = (Long) parameter.getCustomParam("migrationtplId");
            String writeTaskType = (String) parameter.getCustomParam("writetasktype");
            Long importTaskId = (Long) parameter.getCustomParam("importTaskId");
            String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            // The file name gets the current date as yyyyMMdd, for example a suffix such as
            // 20240105.
            String exportFileName = MessageFormat.format(ResManager.loadKDString("历史数据迁移任务_数据导入模板_{0}",
                    "ImportTaskGuideExportService_1", "swc-hsas-business", new Object[0]), dateStr);
            // 创建excel
            createImportTaskDataSheet(migrationTplId, workbook, writeTaskType, importTaskId);
            // 将文件流输出到浏览器.
            flushAllAndDownload(workbook, exportFileName, view);
        } catch (Exception e) {
            // Any failure, including a bad parameter cast or an error while building the sheet, is
            // logged and shown to the user as a notification instead of propagating.
            logger.error("ImportTaskGuideExportService  error : ", e);
            String failMsg = ResManager.loadKDString("下载导入模板失败。", "ImportTaskGuideExportService_0", "swc-hsas-business",
                    new Object[0]);
            view.showErrorNotification(failMsg);
        }
        logger.info("end exportExcelTemplate");
    }

    /**
     *
     * 创建导入excel数据导入模板
     * 
     * @param migrationTplId
     * @param wb
     * @param writeTaskType
     * @param importTaskId
     */
    private void createImportTaskDataSheet(Long migrationTplId, SXSSFWorkbook wb, String writeTaskType,
        Long importTaskId) {
        // Loads only id, number and startline of the migration template; startline decides where
        // the header row goes.
        DynamicObject migrationData =
            ImportTaskUtils.getMigrationTplData(migrationTplId, "id,number,startline", null);
        // The header row is created at zero-based index startLine - 2, which is sheet row
        // startLine - 1, directly above the first data row. For startline 3 the header lands at
        // index 1, the second sheet row.
        int startLine = migrationData.getInt("startline");
        String sheetName = ResManager.loadKDString("数据导入模板", "ImportTaskGuideExportService_2", "swc-hsas-business", new Object[0]);
        // Setting the random access window to -1 keeps every row in memory instead of flushing it,
        // so the whole sheet stays available until it is stored.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // 关闭自动刷新
        sheet.setRandomAccessWindowSize(-1);
        // 批注
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // 创建表头行
        SXSSFRow headRow = sheet.createRow(startLine - 2);
        // All header styles share the same grey fill and left alignment and differ only in show
        // type. Each is created once here and reused for every header cell.
        CellStyle headDateStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.DATE.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        CellStyle headTextStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        CellStyle headRequriedNumStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.NUM.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // One font is shared by the required-text and required-number styles, so changing its
        // colour affects both.
        Font font = sheet.getWorkbook().createFont();
        CellStyle requrriedStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                true);
        font.setColor((short) 10);
        requrriedStyle.setFont(font);
        headRequriedNumStyle.setFont(font);

        // Preset items are looked up by their id from the column head map when the column's
        // itemType is "0".
        Map<Long, PresetItemEnum> itemEnumMap = PresetItemEnum.getPresetItemEnumMap();
        // 获取导入列头信息
        List<Map<String, String>> columnHeadList = ImportTaskUtils.getColumnHeadList(migrationTplId, importTaskId);
        // 设置文本格式的列
        List<Integer> textIndexList = new ArrayList<>(columnHeadList.size());
        Set<Integer> allIndexSet = new HashSet<>(columnHeadList.size());
        PresetItemEnum presetItemEnum = null;

        // Each column head map supplies columnIndex, datatypeid, name, itemType, comment and, for
        // preset items, id; the first two are parsed as numbers.
        for (Map<String, String> columnHead : columnHeadList) {
            String columnIndexStr = columnHead.get("columnIndex");
            String dataTypeIdStr = columnHead.get("datatypeid");
            String name = columnHead.get("name");
            String itemType = columnHead.get("itemType");
            String comment = columnHead.get("comment");
            int columnIndex = Integer.parseInt(columnIndexStr);
            // When two heads share a columnIndex, the first one wins and later ones are skipped,
            // because the set add returns false for a repeat.
            if (!allIndexSet.add(columnIndex) || textIndexList.contains(columnIndex)) {
                continue;
            }
            // Columns whose data type is STRING are collected so they can later get the default
            // text style for the whole column.
            if (Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                // 数据类型为文本
                textIndexList.add(columnIndex);
            }
            // Preset columns take their caption, required flag and style from the enum rather than
            // from the head map. The continue keeps them from also being written as ordinary
            // columns.
            if("0".equals(itemType)){
                presetItemEnum = itemEnumMap.get(Long.valueOf(columnHead.get("id")));
                CellStyle style = getFixCellStyle(presetItemEnum, requrriedStyle, headDateStyle,
                        headTextStyle, headRequriedNumStyle);
                // Required preset columns get a leading "*" in the caption. getDataType never
                // returns null, so a cell comment is always attached.
                createCell(comment, headRow, columnIndex, presetItemEnum.getImportColumnName(), presetItemEnum.isRequire(), style, getDataType(presetItemEnum), drawingPatriarch);
                continue;
            }
            // 增加批注
            createCell(comment, headRow, columnIndex, name, false, headTextStyle, dataTypeIdStr,
                drawingPatriarch);
        }
        // 设置列宽
        for (Integer indexValue : allIndexSet) {
            // Every written column is widened to three times its current width. For example, a
            // width of 2048 units becomes 6144.
            int index = indexValue;
            // 扩大三倍
            int columnWidth = sheet.getColumnWidth(index);
            sheet.setColumnWidth(index, columnWidth * 3);
        }
        // 设置默认文本格式的列
        batchSetDefaulColumnStyle(sheet, textIndexList, getTextCellStyle(sheet));
    }

    /**
     * Maps the preset data type to a show type code: DATE gives DATE, NUMBERIC gives NUM, and
     * anything else falls back to TEXT.
     */
    private String getDataType(PresetItemEnum presetItemEnum){
        if(presetItemEnum.getDataTypeId().longValue() == DataTypeEnum.DATE.getDbId()){
            return SWCShowType.DATE.getCode();
        } else if(presetItemEnum.getDataTypeId().longValue() == DataTypeEnum.NUMBERIC.getDbId()){
            return SWCShowType.NUM.getCode();
        }
        return SWCShowType.TEXT.getCode();
    }

    /**
     * Required columns get the coloured font: numeric ones use the number style and all others use
     * the text style, so a required date column is styled as text. Optional columns use the date
     * style only for DATE and the plain text style otherwise.
     */
    private CellStyle getFixCellStyle(PresetItemEnum presetItemEnum, CellStyle requrriedStyle, CellStyle headDateStyle, CellStyle headTextStyle, CellStyle headRequriedNumStyle){
        if(presetItemEnum.isRequire()){
            if(presetItemEnum.getDataTypeId().longValue() == DataTypeEnum.NUMBERIC.getDbId()){
                return headRequriedNumStyle;
            }
            return requrriedStyle;
        } else {
            if(presetItemEnum.getDataTypeId().longValue() == DataTypeEnum.DATE.getDbId()){
                return headDateStyle;
            }
            return headTextStyle;
        }
    }

    /**
     * 创建单元格
     * 
     * @param comment
     * @param headRow
     * @param cellIndex
     * @param name
     * @param isRequried
     * @param cellStyle
     * @param dataType
     * @param drawingPatriarch
     */
    private void createCell(String comment, SXSSFRow headRow, int cellIndex, String name, boolean isRequried,
        CellStyle cellStyle, String dataType, SXSSFDrawing drawingPatriarch) {
        // 创建单元格
        SXSSFCell cell = headRow.createCell(cellIndex);
        // A required flag prefixes the caption, so a name of Amount is written as *Amount.
        String value = "";
        if(isRequried){
            value = "*"+name;
        } else {
            value = name;
        }
        cell.setCellValue(value);
        // 头部样式
        cell.setCellStyle(cellStyle);
        // A null dataType means no comment. createHeadRow passes null, so the header of the error
        // workbook carries no cell comments.
        if (dataType != null) {
            // 增加批注
            cell.setCellComment(getComment(comment, drawingPatriarch, cell));
        }
    }

    /**
     *
     * 获取批注
     *
     * @param commentStr
     * @param drawingPatriarch
     * @param cell
     * @return
     */
    private Comment getComment(String commentStr, SXSSFDrawing drawingPatriarch, SXSSFCell cell) {
        // The comment box is anchored at the cell and stretches one column to the right and two
        // rows down. A cell at column 3, row 1 gives a box from column 3, row 1 to column 4, row
        // 3.
        Comment comment =
                drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(),
                        cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(),
                        cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        comment.setString(new XSSFRichTextString(commentStr));
        return comment;
    }

    /**
     *
     * 获取批注描述
     *
     * @param dataType
     * @return
     */
    private String assembleCommentText(String dataType) {
        String text;
        if (SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            // 数字格式
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", "swc-hsas-business", new Object[0]);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            // 日期格式，格式为YYYY-MM-DD。
            text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "CalResultCoverImportService_60", "swc-hsas-business",
                new Object[0]);
        } else {
            // 请填写文本格式。
            text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", "swc-hsas-business", new Object[0]);
        }
        return text;
    }

    /**
     * 保存文件并进行下载
     *
     * @param wb
     * @param fileName
     * @param view 表单视图
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        // If the store call returns an empty URL, nothing is downloaded and the user gets no
        // message.
        String url = SWCExportDataHelper.storeFile(wb, fileName);
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * dataRowList and the dataHeadList maps are keyed by zero-based source column. The sheet
     * shifts every source column one place right, because column 0 holds the failure reason. An
     * empty string is returned when building or storing fails.
     */
    public String getImportErrorExcelFile(List<Map<Integer, String>> dataHeadList,
            List<Map<Integer, String>> dataRowList, List<Map<String, String>> errDataList, int headIndex,
            String writeTaskType, Map<Integer, List<Map<String, String>>> columnIndexMap, boolean hasWorkStartDate) {
        logger.info("getImportErrorExcelFile begin");
        String url = "";
        // The row window is sized to hold the header, every data row and two spare rows. For
        // headIndex 0 and 10 rows that is 12.
        int rowNum = headIndex + dataRowList.size() + 2;
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(rowNum)) {
            String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            String exportFileName = MessageFormat.format(ResManager.loadKDString("历史数据迁移任务_数据导入失败结果_{0}",
                    "ImportTaskGuideExportService_3", "swc-hsas-business", new Object[0]), dateStr);
            String sheetName = ResManager.loadKDString("数据导入模板", "ImportTaskGuideExportService_2", "swc-hsas-business", new Object[0]);
            SXSSFSheet sheet = workbook.createSheet(sheetName);
            // With the window set to -1, no row is ever flushed, so the window size passed to the
            // constructor has no effect on the row limit.
            sheet.setRandomAccessWindowSize(-1);
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
            // The header must exist before the text column styles and widths are applied, because
            // the data rows are written last.
            createHeadRow(dataHeadList, headIndex, sheet, drawingPatriarch, writeTaskType, isMulTimeOnePeriod);
            // 批量设置文本列格式
            batchSetDefaulColumnStyle(sheet,
                    getTextColumnIndexList(columnIndexMap, writeTaskType, isMulTimeOnePeriod), getTextCellStyle(sheet));
            // 设置列宽
            Set<Integer> allIndexSet = new HashSet<>(columnIndexMap.size() + 12);
            // Map keys are source columns, so each is shifted by one to match its sheet column.
            for (Integer indexValue : columnIndexMap.keySet()) {
                int index = indexValue;
                allIndexSet.add(index + 1);
            }
            // Historical data import adds sheet columns 1 to 12, or 1 to 13 in the multi-time
            // mode, to the widened set; other task types add 1 to 4. Columns already present are
            // not added twice.
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                if (isMulTimeOnePeriod) {
                    allIndexSet.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13));
                } else {
                    allIndexSet.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
                }
            }else {
                allIndexSet.addAll(Lists.newArrayList(1, 2, 3, 4));
            }
            // The failure-reason column is widened four times instead of three, and it is kept out
            // of the set so it is not widened again.
            sheet.setColumnWidth(0, sheet.getColumnWidth(0) * 4);
            for (Integer indexValue : allIndexSet) {
                int index = indexValue;
                // 扩大三倍
                int columnWidth = sheet.getColumnWidth(index);
                sheet.setColumnWidth(index, columnWidth * 3);
            }
            // Data rows are written after the styles and widths are set and before the file is
            // stored.
            addDataRow(dataRowList, errDataList, headIndex, workbook, sheet);
            // The workbook is stored inside the try block, so it is still open when written.
            url = SWCExportDataHelper.storeFile(workbook, exportFileName);
        } catch (Exception e) {
            logger.error("getImportErrorExcelFile  error : ", e);
        }
        logger.info("getImportErrorExcelFile end");
        return url;
    }

    /**
     * 根据文本格式获取导入列的索引
     * 
     * @param columnIndexMap
     * @param writeTaskType
     * @param isMulTimeOnePeriod
     * @return
     */
    private List<Integer> getTextColumnIndexList(Map<Integer, List<Map<String, String>>> columnIndexMap,
            String writeTaskType, boolean isMulTimeOnePeriod) {
        // The fixed list already holds sheet columns, so it is not shifted, unlike the map keys
        // added below.
        List<Integer> textIndexList = new ArrayList<>(columnIndexMap.size() + 12);
        // 部分默认列格式设置为文本
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            // For historical data import, the multi-time mode treats sheet columns 1 to 5 and 8 to
            // 12 as text, leaving out 6 and 7. The single-time mode treats 1 to 5 and 7 to 12 as
            // text, leaving out only 6.
            if (isMulTimeOnePeriod) {
                textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 8, 9, 10, 11, 12));
            } else {
                textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12));
            }

        }else {
            textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4));
        }
        // A source column counts as text when the first entry in its list has a STRING data type;
        // empty lists and a missing datatypeid are skipped.
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            List<Map<String, String>> paramMapList = entry.getValue();
            if (CollectionUtils.isEmpty(paramMapList)) {
                continue;
            }
            // 取第一个的数据类型
            String dataTypeIdStr = paramMapList.get(0).get("datatypeid");
            if (SWCStringUtils.isEmpty(dataTypeIdStr)
                    || Long.parseLong(dataTypeIdStr) != DataTypeEnum.STRING.getDbId()) {
                // 数据类型不为文本
                continue;
            }
            // The key is shifted by one so that source column 0 becomes sheet column 1.
            textIndexList.add(entry.getKey() + 1);
        }
        return textIndexList;
    }

    /**
     * 批量设置导入列的格式
     * 
     * @param sheet
     * @param indexList
     * @param cellStyle
     */
    private void batchSetDefaulColumnStyle(SXSSFSheet sheet, List<Integer> indexList, CellStyle cellStyle) {
        // Sets the default style for whole columns, so cells typed in later by the user also get
        // this format.
        for (Integer indexValue : indexList) {
            int index = indexValue;
            sheet.setDefaultColumnStyle(index, cellStyle);
        }
    }

    /**
     * 获取默认文本列格式
     * 
     * @param sheet
     * @return
     */
    private CellStyle getTextCellStyle(SXSSFSheet sheet) {
        // Creates a new style each time it is called; each export calls it once and shares the
        // result across all text columns.
        CellStyle textCellStyle = sheet.getWorkbook().createCellStyle();
        textCellStyle.setDataFormat((short) 49);
        return textCellStyle;
    }

    /**
     *
     * 添加数据行
     *
     * @param dataRowList
     * @param errDataList
     * @param headIndex
     * @param wb
     * @param sheet
     */
    private void addDataRow(List<Map<Integer, String>> dataRowList, List<Map<String, String>> errDataList,
            int headIndex, SXSSFWorkbook wb, SXSSFSheet sheet) {
        // errDataList must hold at least one entry, because the template-error flag is read from
        // its first element.
        Map<Integer, List<String>> errorMap = getErrorMap(errDataList);
        // 模板错误导致全部导入失败
        boolean isTplError = TPLERROR.equals(errDataList.get(0).get("isAll"));
        // tplIndex keeps the header position, because template-level errors are keyed by that
        // index rather than by a data row.
        int tplIndex = headIndex;
        // Output rows start just below the header. Only failing rows are written, and they are
        // packed together with no gaps.
        headIndex++;
        // 创建错误列样式
        CellStyle errColumnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text",
            HorizontalAlignment.LEFT, wb, (short) 9, true);
        Font font = wb.createFont();
        font.setColor((short)10);
        errColumnStyle.setFont(font);
        CellStyle columnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text",
                HorizontalAlignment.LEFT, wb, (short) 9, true);
        List<String> errorList = null;
        Map<Integer, String> rowMap = null;
        SXSSFRow dataRow = null;
        SXSSFCell cell = null;
        // A dataRowList index matches the dataIndex of the error entries. For example, errors with
        // dataIndex 4 belong to the fifth data row, and rows with no errors are skipped.
        int length = dataRowList.size();
        for (int index = 0; index < length; index++) {
            // When the template is in error, every data row is given the header-index error list,
            // so all rows are written with the same reason.
            errorList = errorMap.get(index);
            if (isTplError) {
                // 模板错误导致全部导入失败，全部的错误都为模板对应的错误
                errorList = errorMap.get(tplIndex);
            }
            if (errorList == null) {
                // 无错误数据，无需导出
                continue;
            }
            // 错误导出信息拼接
            rowMap = dataRowList.get(index);
            dataRow = sheet.createRow(headIndex);
            headIndex++;
            cell = dataRow.createCell(0);
            cell.setCellStyle(errColumnStyle);
            cell.setCellValue(getErrorMsg(errorList));
            // Source column keys are shifted by one so the values line up under the shifted header
            // cells.
            for (Map.Entry<Integer, String> entry : rowMap.entrySet()) {
                cell = dataRow.createCell(entry.getKey() + 1);
                cell.setCellStyle(columnStyle);
                cell.setCellValue(entry.getValue());
            }
        }
    }

    /**
     *
     * 拼接错误原因字符串
     *
     * @param errorList
     * @return
     */
    private String getErrorMsg(List<String> errorList) {
        // Numbers each message from 1 and ends each with a space. The list ["a", "b"] becomes "1.
        // a 2. b ".
        StringBuilder key = new StringBuilder();
        int index = 1;
        for (String msg : errorList) {
            key.append(index).append('.').append(' ').append(msg).append(' ');
            index++;
        }
        return key.toString();
    }

    /**
     *
     * 获取错误信息
     *
     * @param errDataList
     * @return
     */
    private Map<Integer, List<String>> getErrorMap(List<Map<String, String>> errDataList) {
        // Groups error messages by their dataIndex string, parsed as an integer, keeping the order
        // they arrive in. Two entries with dataIndex "4" give key 4 with both messages.
        Map<Integer, List<String>> errorMap = new HashMap<>(16);
        List<String> tempList = null;
        for (Map<String, String> tempMap : errDataList) {
            tempList = errorMap.getOrDefault(Integer.valueOf(tempMap.get("dataIndex")), new ArrayList<>());
            tempList.add(tempMap.get("errMsg"));
            errorMap.put(Integer.valueOf(tempMap.get("dataIndex")), tempList);
        }
        return errorMap;
    }

    /**
     *
     * 创建模板头行
     *
     * @param dataHeadList
     * @param headIndex
     * @param sheet
     * @param drawingPatriarch
     * @param writeTaskType
     * @param isMulTimeOnePeriod
     */
    private void createHeadRow(List<Map<Integer, String>> dataHeadList, int headIndex, SXSSFSheet sheet,
            SXSSFDrawing drawingPatriarch, String writeTaskType, boolean isMulTimeOnePeriod) {
        // 创建表头行
        SXSSFRow headRow = sheet.createRow(headIndex);
        // Column 0 always holds the fixed failure-reason caption in the plain grey header style.
        CellStyle headTextStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
            HorizontalAlignment.LEFT, sheet.getWorkbook(),
            HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 第一列固定为“失败原因”列
        SXSSFCell errMsgCell = headRow.createCell(0);
        // Only the first map in dataHeadList is used as the header row.
        errMsgCell.setCellValue(ResManager.loadKDString("失败原因", "CalResultCoverImportService_58", "swc-hsas-business", new Object[0]));
        errMsgCell.setCellStyle(headTextStyle);
        Font font = sheet.getWorkbook().createFont();
        CellStyle requrriedStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                true);
        font.setColor((short)10);
        requrriedStyle.setFont(font);

        // The required set is compared against the unshifted source column keys, before the +1
        // shift applied when the cells are written.
        Set<Integer> requireFixColumnSet = ImportTaskUtils.getExportTplRequireColumnSet(writeTaskType, isMulTimeOnePeriod);
        Map<Integer, String> headMap = dataHeadList.get(0);
        CellStyle style = null;
        for (Map.Entry<Integer, String> entry : headMap.entrySet()) {
            // Required columns differ only by the coloured font; no "*" prefix is added, because
            // createCell is called with the required flag false.
            if (requireFixColumnSet.contains(entry.getKey())) {
                style = requrriedStyle;
            } else {
                style = headTextStyle;
            }
            // Passes a null dataType so no comment is attached, and shifts the column one place
            // right of the failure-reason column.
            createCell("", headRow, entry.getKey() + 1, entry.getValue(), false, style, null, drawingPatriarch);
        }
    }
}

/*
 * Builds the downloadable Excel import template for salary files from an import configuration.
 * getImportTemplate opens a streaming workbook sized by a cached system parameter and lets
 * ExportHelper write the header, the field rows and a hidden dropdown sheet. It then
 * post-processes the header cells in row index 2: addExtentTips attaches tips and setMustFill adds
 * or removes the leading '*' marker. Both steps merge hard-coded defaults with the entity's own
 * maps, where entity values win, and match cells by the lowercase key after the last '#'.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.ExportHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class SalaryFileImportHelper {
    /**
     * 日志
     */
    public static final Log logger = LogFactory.getLog(SalaryFileImportHelper.class);

    /**
     * 根据导入配置，生成导入模板
     *
     * @param importEntityRel 导入配置实体
     * @return 写出模板文件的结果，发生IO异常时为null
     */
    @SdkDeprecated
    public static String getImportTemplate(ImportEntityRel importEntityRel) {
        try {
            // The window size is read through the parameter cache; when the key is absent,
            // MapUtils falls back to "100000".
            String systemParamKey = "SALARYFILEIMPORT_RANDOMACCESSWINDOWSIZE";
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(systemParamKey);
            Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            String randomAccessWindowSizeStr = MapUtils.getString(systemParam, systemParamKey, "100000");
            Integer randomAccessWindowSize = Integer.parseInt(randomAccessWindowSizeStr);
            // SXSSF keeps only the latest window-size rows of a sheet in memory and flushes older
            // ones to disk, where getRow can no longer read them, so the window must exceed the
            // header rows that tips and required markers revisit.
            SXSSFWorkbook wb = new SXSSFWorkbook(randomAccessWindowSize);
            SXSSFSheet sheet = wb.createSheet("sheet1");
            sheet.setRandomAccessWindowSize(randomAccessWindowSize);
            // The second sheet is passed to writeEntityField as the dropdown sheet and is hidden
            // by its index, so only sheet1 shows.
            SXSSFSheet dropDownHiddenSheet = wb.createSheet("dropdown_items_sheet");
            wb.setSheetHidden(wb.getSheetIndex("dropdown_items_sheet"), true);
            dropDownHiddenSheet.setRandomAccessWindowSize(randomAccessWindowSize);
            ExportSheetStyle style = new ExportSheetStyle(wb);
            // 写入表头
            ExportHelper.writeHeader(wb, sheet, style, importEntityRel);

            // 写入实体字段
            ExportHelper.writeEntityField(wb, sheet, dropDownHiddenSheet, style, importEntityRel);
            // 设置标签提示
            addExtentTips(wb, sheet, importEntityRel.getMainEntity().getFieldTipMap());
            // 设置强制输入提示
            setMustFill(wb, sheet, importEntityRel.getMainEntity().getFieldMustMap());
            // An IOException from any step is logged and turned into a null return instead of the
            // writeFile result.
            return ExportHelper.writeFile(wb, importEntityRel.getMainEntity().getEntityId());
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Matches each header cell's marker to the merged map: true adds the '*' and must-input style
     * when missing, false strips it and restores the title style, and unmapped keys leave the cell
     * as is. Example: "*Date#hsas_salaryfile.bsed" with the default FALSE becomes
     * "Date#hsas_salaryfile.bsed".
     */
    private static void setMustFill(SXSSFWorkbook wb, SXSSFSheet sheet, Map<String, Boolean> fieldMustMap) {
        Map<String, Boolean> mustFillField = getMustFillField();
        // 若有设置，则实体字段的输入要求覆盖默认的输入要求
        mustFillField.putAll(fieldMustMap);
        logger.info("fieldMustMap = {}", JSONObject.toJSONString(mustFillField));
        SXSSFRow row = sheet.getRow(2);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            SXSSFCell cell = row.getCell(i);
            String cellValue = cell.getStringCellValue();
            String[] split = cellValue.split("#");
            int length = split.length;
            // " Name # HSAS_SALARYFILE.BSED " yields "hsas_salaryfile.bsed"; a value with no '#'
            // is used whole as the key.
            String key = split[length - 1].trim().toLowerCase();
            if (mustFillField.containsKey(key)) {
                Boolean isMust = mustFillField.get(key);
                // The startsWith checks mean a starred required cell or an unstarred optional cell
                // is never rewritten.
                if (isMust && !cellValue.startsWith("*")) {
                    cell.setCellValue("*" + cellValue);
                    cell.setCellStyle(new ExportSheetStyle(wb).getTitleMustInputStyle());
                }
                if (!isMust && cellValue.startsWith("*")) {
                    cell.setCellValue(cellValue.substring(1));
                    cell.setCellStyle(new ExportSheetStyle(wb).getTitleStyle());
                }
            }
        }
    }

    /**
     * Header cells whose key has a tip get it as the tooltip of a DOCUMENT-type hyperlink, and the
     * same text is written, highlighted, into the cell above in row index 1.
     */
    private static void addExtentTips(SXSSFWorkbook wb, SXSSFSheet sheet, Map<String, String> fieldTipsMap) {
        SXSSFRow row = sheet.getRow(2);
        SXSSFRow tipsRow = sheet.getRow(1);
        Map<String, String> resultMap = getTipsMap();
        // Entity tips replace the defaults for the same key; the other defaults stay.
        resultMap.putAll(fieldTipsMap);
        logger.info("fieldTipsMap = {}", JSONObject.toJSONString(resultMap));
        for (int i = 0; i < row.getLastCellNum(); i++) {
            SXSSFCell cell = row.getCell(i);
            String cellValue = cell.getStringCellValue();
            String[] split = cellValue.split("#");
            int length = split.length;
            String key = split[length - 1].trim().toLowerCase();
            if (resultMap.containsKey(key)) {
                XSSFHyperlink tips = (XSSFHyperlink) wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
                String cellTips = resultMap.get(key);
                tips.setTooltip(cellTips);
                cell.setHyperlink(tips);
                SXSSFCell tipsCell = tipsRow.getCell(i);
                // The tips row may have no cell at this column, so one is created before writing.
                if (tipsCell == null) {
                    tipsCell = tipsRow.createCell(i);
                }

                XSSFRichTextString tipsRichText = new XSSFRichTextString(cellTips);
                tipsCell.setCellStyle(new ExportSheetStyle(wb).getTextHighLightStyle());
                tipsCell.setCellValue(tipsRichText);
            }
        }
    }

    /**
     * Default tips for five salary-file fields, each loaded through ResManager by its resource id
     * in the swc-hsas-business project.
     */
    private static Map<String, String> getTipsMap() {
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("hsas_salaryfile.number",
                ResManager.loadKDString("添加新数据时，档案编号非必填；更新已有薪资档案时，档案编号必填。", "SalaryFileImportHelper_0",
                        "swc-hsas-business", (Object[]) new String[0]));
        resultMap.put("hsas_salaryfile.depemp.number",
                ResManager.loadKDString(
                        "请填写计薪人员任职经历的业务编码；当员工调走或离职后，需要填写业务编码查询历史任职；不填写时，将默认取员工最新的主任职。",
                        "SalaryFileImportHelper_1", "swc-hsas-business", (Object[]) new String[0]));
        resultMap.put("hsas_salaryfile.adminorg.number",
                ResManager.loadKDString("填写挂靠行政组织，若未填写，则默认使用岗位的行政组织。",
                        "SalaryFileImportHelper_2", "swc-hsas-business", (Object[]) new String[0]));
        resultMap.put("hsas_salaryfile.bsed",
                ResManager.loadKDString("若未填写生效日期，则默认使用岗位的开始日期。",
                        "SalaryFileImportHelper_3", "swc-hsas-business", (Object[]) new String[0]));
        resultMap.put("hsas_salaryfile.isupdatepayenddate",
                ResManager.loadKDString(
                        "当变更档案且算薪状态为停止算薪时，自动更新关联组织团队信息算薪结束日期为档案生效日期前一天（如果该任职还需要创建其他薪资核算组的档案，请填“是”）。",
                        "SalaryFileImportHelper_4", "swc-hsas-business", (Object[]) new String[0]));
        return resultMap;
    }

    /**
     * These three fields are optional unless the entity's map marks them required; a fresh mutable
     * map is returned because setMustFill merges into it.
     */
    private static Map<String, Boolean> getMustFillField() {
        Map<String, Boolean> mustFillField = new HashMap<>();
        mustFillField.put("hsas_salaryfile.depemp.number", Boolean.FALSE);
        mustFillField.put("hsas_salaryfile.adminorg.number", Boolean.FALSE);
        mustFillField.put("hsas_salaryfile.bsed", Boolean.FALSE);
        return mustFillField;
    }
}

/*
 * Writes a bank-offer batch as an Excel workbook: when heads are shown, one row per non-empty
 * title entry of the template (cells of head type "1" take the value of their field, others their
 * text), then a row of column titles and one row per pay detail.
 */
package kd.swc.hsas.business.bankoffer.strategy;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;

/**
 * Excel报盘
 */
public class ExcelExportService extends BaseExportService {

    public ExcelExportService(DataPackage dataPackage) {
        super(dataPackage);
    }

    @Override
    protected String getFileExtension() {
        return ".xlsx";
    }

    @Override
    protected byte[] writeFile(Map<String, String> headValues, List<List<String>> rows) throws Exception {
        DynamicObject tpl = dataPackage.getBankOfferTpl();
        // Both resources close once the bytes are taken; an XSSFWorkbook keeps the whole sheet in
        // memory until then.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("sheet1");
            int rowIndex = 0;
            // Head rows appear only when isshowhead is set, and title entries flagged isempty are
            // skipped without leaving a blank row.
            if (tpl.getBoolean("isshowhead")) {
                for (DynamicObject title : tpl.getDynamicObjectCollection("exceltitleent")) {
                    if (title.getBoolean("isempty")) {
                        continue;
                    }
                    Row row = sheet.createRow(rowIndex++);
                    int cellIndex = 0;
                    for (DynamicObject head : title.getDynamicObjectCollection("headcontententity")) {
                        // A type "1" cell looks up the lower-cased first segment of its
                        // selectfield, the same key that getHeadValues and extractMessage use. A
                        // missing value becomes an empty cell.
                        String value = "1".equals(head.getString("headtype"))
                                ? headValues.get(BankOfferHelper.getBaseDataValue(head.getString("selectfield")))
                                : head.getString("subheadcontent");
                        row.createCell(cellIndex++).setCellValue(value == null ? "" : value);
                    }
                }
            }
            // The column-title row follows the head rows directly and uses each export field's
            // name, in the same order as the row values.
            Row titleRow = sheet.createRow(rowIndex++);
            List<BankOfferExportFiledDTO> fields = dataPackage.getExportFields();
            for (int i = 0; i < fields.size(); i++) {
                titleRow.createCell(i).setCellValue(fields.get(i).getFieldName());
            }
            for (List<String> values : rows) {
                Row row = sheet.createRow(rowIndex++);
                // Every value is written as a text cell, so numbers and padded values keep their
                // exact text, such as 000123.
                for (int i = 0; i < values.size(); i++) {
                    row.createCell(i).setCellValue(values.get(i));
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}

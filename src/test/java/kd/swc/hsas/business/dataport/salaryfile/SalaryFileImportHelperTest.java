/*
 * Tests that the salary-file import template is written as an xlsx workbook at the returned URL.
 * The sheet has a title row, a tip row and a header row, with header hyperlink tooltips and
 * required markers, plus a hidden dropdown sheet. Tip and required settings configured on the main
 * entity override the metadata defaults.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

class SalaryFileImportHelperTest {

    /** The salary-file template, with default and configured tips and required marks. */
    @Test
    void writesImportTemplate() throws Exception {
        ImportEntity entity = new ImportEntity();
        entity.setEntityId("hsas_salaryfile");
        // Tips are keyed by entity-and-field path; bsed ends up as the header in column 4.
        entity.setFieldTipMap(Collections.singletonMap("hsas_salaryfile.bsed", "自定义提示"));
        // Forcing adminorg to required shows up as a leading asterisk on its header.
        entity.setFieldMustMap(Collections.singletonMap("hsas_salaryfile.adminorg.number", Boolean.TRUE));
        ImportEntityRel rel = new ImportEntityRel();
        rel.setMainEntity(entity);

        // Only a URL comes back, so the workbook is downloaded from it and parsed.
        String url = SalaryFileImportHelper.getImportTemplate(rel);

        try (InputStream in = new URL(url).openStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheet("sheet1");
            // Row 0 holds the title: the entity caption and number joined by " # ".
            assertEquals("薪资档案 # hsas_salaryfile", sheet.getRow(0).getCell(0).getStringCellValue());
            List<String> headers = new ArrayList<>();
            // Row 2 holds headers of the form caption#path, and their column order is asserted.
            for (Cell cell : sheet.getRow(2)) {
                headers.add(cell.getStringCellValue());
            }
            // depemp is required in the metadata but optional by default; adminorg the other way round
            assertEquals(Arrays.asList("档案编号#hsas_salaryfile.number", "任职经历#hsas_salaryfile.depemp.number",
                "*挂靠行政组织#hsas_salaryfile.adminorg.number", "*薪资核算组#hsas_salaryfile.payrollgroup.number",
                "生效日期#hsas_salaryfile.bsed", "更新算薪结束日期#hsas_salaryfile.isupdatepayenddate", "用工关系类型#hsas_salaryfile.laborreltype"), headers);
            Row tips = sheet.getRow(1);
            // The configured tip appears both in the tip row and as the tooltip of the header's
            // hyperlink at row 2, column 4.
            assertEquals("自定义提示", tips.getCell(4).getStringCellValue());
            assertEquals("自定义提示", sheet.getHyperlink(2, 4).getTooltip());
            // Column 0 gets a default tip text, while column 3 has no tip cell at all.
            assertTrue(tips.getCell(0).getStringCellValue().startsWith("添加新数据时"));
            assertNull(tips.getCell(3));
            // Dropdown choices live on a hidden sheet; the first choice listed is read from row 1,
            // column 0.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("dropdown_items_sheet")));
            assertEquals("否", wb.getSheet("dropdown_items_sheet").getRow(1).getCell(0).getStringCellValue());
            // The main sheet carries exactly two data validations.
            assertEquals(2, sheet.getDataValidations().size());
        }
    }
}

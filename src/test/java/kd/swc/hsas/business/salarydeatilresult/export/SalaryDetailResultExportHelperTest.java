/*
 * Tests the export helper by writing into a streaming SXSSF workbook, serialising it, and reading
 * it back as XSSF to check cell text, types, styles and validations. grid() supplies item metadata
 * keyed by unique code, while row maps key item values by the lower-cased code without underscores
 * (slnet01), with a _sign suffix for the currency sign. Each write call returns the next free row
 * index, which is passed as the start of the next call, so rows are written in order. The widths
 * map is shared by all the calls and collects column widths as cells are written.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import static kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture.date;
import static kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SalaryDetailResultExportHelperTest {

    /**
     * Builds an item metadata map with the keys the tests feed to the helper; scale may be null,
     * as for the date item.
     */
    private static Map<String, Object> item(String code, String name, int seq, String dataType, Integer scale) {
        Map<String, Object> item = new HashMap<>();
        item.put("uniquecode", code);
        item.put("name", name);
        item.put("seq", seq);
        item.put("dataType", dataType);
        item.put("scale", scale);
        return item;
    }

    /**
     * Insertion order is Net, Days, Date, but the expected header puts Days first, so columns
     * follow seq (1, 2, 3), not map order.
     */
    private static Map<String, Map<String, Object>> grid() {
        Map<String, Map<String, Object>> grid = new LinkedHashMap<>();
        grid.put("SL_Net_01", item("SL_Net_01", "实发工资", 2, "amount", 2));
        grid.put("SL_Days_01", item("SL_Days_01", "出勤天数", 1, "num", 14));
        grid.put("FT_Date_01", item("FT_Date_01", "入职日期", 3, "date", null));
        return grid;
    }

    /**
     * SXSSF rows cannot be read back once flushed, so the workbook is written to bytes, its
     * temporary files are disposed, and the bytes are reparsed. After this the SXSSF workbook is
     * no longer usable, and only sheet 0 is returned.
     */
    private static XSSFSheet reopen(SXSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.dispose();
        return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
    }

    private static String text(XSSFRow row, int col) {
        // XSSFRow.getCell returns null for a missing cell, so this is only used where a string
        // cell is expected.
        return row.getCell(col).getStringCellValue();
    }

    /** Summary block, header row and data rows, read back from the written workbook. */
    @Test
    void writesSummaryHeaderAndRows() throws IOException {
        DynamicObject currency = obj("bd_currency", "name", "人民币", "number", "CNY");
        // Kept in memory only, never saved; the helper reads the summary values straight from this
        // object.
        DynamicObject taskInfo = obj("hsas_calpayrolltask", "name", "2026年1月",
                "payrollgroupv", obj("hsas_payrollgrp", "name", "总部薪资组", "currency", currency),
                "STARTDATE", date("2026-01-01"), "ENDDATE", date("2026-01-31"), "payrolldate", date("2026-01-31"),
                "exratedate", date("2026-01-15"));
        SalaryDetailResultExportHelper helper = new SalaryDetailResultExportHelper();
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet sheet = wb.createSheet("p1");
        Map<Integer, Integer> widths = new HashMap<>();
        // Six summary rows occupy 0 to 5, so the returned next row is 6. Read back, they hold the
        // task name, the group name, the period as "start - end", the payroll month,
        // "name（number）" of the currency, and the exchange-rate date.
        assertEquals(6, helper.writeAbstractRows(sheet, taskInfo, widths, 0));

        Map<String, String> head = new LinkedHashMap<>();
        head.put("filenumber", "档案编号");
        head.put("salaryfileNum", "档案号");
        head.put("calstatus", "核算状态");
        head.put("salaryfilev.laborreltype", "用工关系");
        head.put("onholdstatus", "停缓发");
        head.put("isproration", "是否分段");
        head.put("SL_Net_01", "重复列");
        // Seven head entries plus three grid items would give ten, but the written header has nine
        // columns: the head key SL_Net_01 collides with a grid item, and the grid's name wins over
        // "重复列". That is six head fields plus three items, and the next row is 7.
        assertEquals(7, helper.write2ExportHead(sheet, head, grid(), widths, 6));

        Map<String, Object> r1 = new HashMap<>();
        r1.put("filenumber", "F001");
        r1.put("calstatus", "5");
        r1.put("salaryfilev.laborreltype", "2");
        r1.put("onholdstatus", "9");
        r1.put("isproration", Boolean.TRUE);
        r1.put("slnet01", "1234.5");
        // The sign key feeds the amount cell's number format, so the value is written as a number
        // with a currency format rather than as text.
        r1.put("slnet01_sign", "¥");
        // Fifteen decimal places against the item's scale of 14.
        r1.put("sldays01", new BigDecimal("21.123456789012345"));
        r1.put("ftdate01", date("2026-01-15"));
        Map<String, Object> r2 = new HashMap<>();
        r2.put("filenumber", "F002");
        r2.put("onholdstatus", "2");
        r2.put("slnet01", "");
        // Returns the same sheet instance; false means export mode, so no action-type handling or
        // validations are applied.
        assertSame(sheet, helper.write2ExportContent(sheet, 7, "p1", "第1页", Arrays.asList(r1, r2), head, grid(),
                widths, false));

        XSSFSheet read = reopen(wb);
        assertEquals("核算任务", text(read.getRow(0), 0));
        assertEquals("2026年1月", text(read.getRow(0), 1));
        assertEquals("总部薪资组", text(read.getRow(1), 1));
        assertEquals("2026-01-01 - 2026-01-31", text(read.getRow(2), 1));
        assertEquals("2026-01", text(read.getRow(3), 1));
        assertEquals("人民币（CNY）", text(read.getRow(4), 1));
        assertEquals("2026-01-15", text(read.getRow(5), 1));

        XSSFRow header = read.getRow(6);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < header.getLastCellNum(); i++) {
            captions.add(text(header, i));
        }
        assertEquals(Arrays.asList("档案编号", "档案号", "核算状态", "用工关系", "停缓发", "是否分段", "出勤天数", "实发工资", "入职日期"),
                captions);
        assertEquals(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                header.getCell(0).getCellStyle().getFillForegroundColor());
        assertEquals(10, header.getCell(1).getCellStyle().getFont().getColor());

        XSSFRow row = read.getRow(7);
        assertEquals("F001", text(row, 0));
        // salaryfileNum has no value in r1, so its cell is blank rather than an empty string.
        assertEquals(CellType.BLANK, row.getCell(1).getCellType());
        // Coded values are written as captions ("5" for calstatus, "2" for laborreltype, TRUE for
        // isproration). The unknown onholdstatus "9" is kept as is, while "2" in r2 maps to a
        // caption.
        assertEquals("全部核算完成", text(row, 2));
        assertEquals("实习生", text(row, 3));
        assertEquals("9", text(row, 4));
        assertEquals("是", text(row, 5));
        // With scale 14 the days column uses the text format "@", so all fifteen decimals survive
        // as a string instead of being rounded.
        assertEquals("21.123456789012345", text(row, 6));
        XSSFCell net = row.getCell(7);
        // The string "1234.5" becomes a numeric cell, and the sign "¥" plus scale 2 give the
        // format ¥#,##0.00.
        assertEquals(CellType.NUMERIC, net.getCellType());
        assertEquals(1234.5, net.getNumericCellValue());
        assertEquals("¥#,##0.00", net.getCellStyle().getDataFormatString());
        assertEquals("2026-01-15", text(row, 8));
        assertEquals("停", text(read.getRow(8), 4));
        // An empty amount string gives a blank cell, not 0.
        assertEquals(CellType.BLANK, read.getRow(8).getCell(7).getCellType());
        // The width stored for column 6 is the one computed from r1's days string.
        assertEquals(SalaryDetailResultExportHelper.getColumnWidth("21.123456789012345"), widths.get(6));
    }

    /** Import mode: the action-type column is forced and gets two drop-down validations. */
    @Test
    void importModeForcesActionTypeAndAddsValidations() throws IOException {
        SalaryDetailResultExportHelper helper = new SalaryDetailResultExportHelper();
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet sheet = wb.createSheet("p1");
        Map<String, String> head = new LinkedHashMap<>();
        head.put("filenumber", "档案编号");
        head.put("actiontype", "操作类型");
        Map<Integer, Integer> widths = new HashMap<>();
        // With no grid, only the head columns are written.
        helper.write2ExportHead(sheet, head, null, widths, 0);
        helper.write2ExportContent(sheet, 1, "p1", "p1", Collections.emptyList(), head, null, widths, true);
        // An empty record list adds no drop-down validations.
        assertEquals(0, sheet.getDataValidations().size());

        Map<String, Object> editable = new HashMap<>();
        editable.put("filenumber", "F001");
        // Even though the record asks for "累加", the expected output below is "覆盖", so the value in
        // the row is overridden.
        editable.put("actiontype", "累加");
        editable.put("isallowedit", true);
        Map<String, Object> locked = new HashMap<>();
        locked.put("filenumber", "F002");
        // Writing starts again at row 1, so the two records land in rows 1 and 2. Only the record
        // with isallowedit true gets the selectable value; the other gets "--".
        helper.write2ExportContent(sheet, 1, "p1", "p1", Arrays.asList(editable, locked), head, null, widths, true);
        XSSFSheet read = reopen(wb);
        assertEquals("覆盖", text(read.getRow(1), 1));
        assertEquals("--", text(read.getRow(2), 1));
        List<? extends DataValidation> validations = read.getDataValidations();
        // One validation offers 覆盖/累加 with a prompt, the other allows only "--". Their order
        // matches the editable and locked cases.
        assertEquals(2, validations.size());
        assertEquals(Arrays.asList("覆盖", "累加"),
                Arrays.asList(validations.get(0).getValidationConstraint().getExplicitListValues()));
        assertEquals("操作类型为累加时，请先清空单元格数据，再填写累加值。", validations.get(0).getPromptBoxText());
        assertEquals(Collections.singletonList("--"),
                Arrays.asList(validations.get(1).getValidationConstraint().getExplicitListValues()));
    }

    /** Widths, cell types, style keys and formats, template lookup and value parsing. */
    @Test
    void cellTypingAndStyleUtilities() {
        // A four-character caption gives 900 and a forty-digit string gives 2200.
        assertEquals(900, SalaryDetailResultExportHelper.getColumnWidth("核算任务"));
        assertEquals(2200, SalaryDetailResultExportHelper.getColumnWidth("1234567890123456789012345678901234567890"));
        // Only amount without the flag maps to NUMERIC here; the flag forces num to STRING, and
        // date or a missing type is always STRING.
        assertEquals(CellType.NUMERIC, SalaryDetailResultExportHelper.getCellType("amount", false));
        assertEquals(CellType.STRING, SalaryDetailResultExportHelper.getCellType("num", true));
        assertEquals(CellType.STRING, SalaryDetailResultExportHelper.getCellType("date", false));
        assertEquals(CellType.STRING, SalaryDetailResultExportHelper.getCellType(null, false));
        // The key has the form dataType#scale#sign; a null item falls back to text with scale 0
        // and the literal null sign.
        assertEquals("text#0#null", SalaryDetailResultExportHelper.getCellStyleKey(null, null));
        Map<String, Map<String, Object>> grid = grid();
        assertEquals("amount#2#¥", SalaryDetailResultExportHelper.getCellStyleKey(grid.get("SL_Net_01"), "¥"));

        SXSSFWorkbook wb = new SXSSFWorkbook();
        // Text gets "@", date gets yyyy-MM-dd, num with scale 3 gets #,##0.000, and amount with
        // scale 2 and sign ¥ gets ¥#,##0.00; the days item with scale 14 gets "@".
        assertEquals("@", SalaryDetailResultExportHelper.getDefaultCellStyle(null, null, wb).getDataFormatString());
        assertEquals("yyyy-MM-dd",
                SalaryDetailResultExportHelper.getDefaultCellStyle(grid.get("FT_Date_01"), null, wb).getDataFormatString());
        assertEquals("#,##0.000", SalaryDetailResultExportHelper
                .getDefaultCellStyle(item("x", "x", 0, "num", 3), null, wb).getDataFormatString());
        assertEquals("¥#,##0.00",
                SalaryDetailResultExportHelper.getDefaultCellStyle(grid.get("SL_Net_01"), "¥", wb).getDataFormatString());
        assertEquals("@",
                SalaryDetailResultExportHelper.getDefaultCellStyle(grid.get("SL_Days_01"), null, wb).getDataFormatString());

        // Lookup works on the lower-cased code without underscores, so "slnet01" finds SL_Net_01;
        // a null grid or an unknown key gives null.
        assertNull(SalaryDetailResultExportHelper.getItemInfo(null, "slnet01"));
        assertNull(SalaryDetailResultExportHelper.getItemInfo(grid, "slother01"));
        assertSame(grid.get("SL_Net_01"), SalaryDetailResultExportHelper.getItemInfo(grid, "slnet01"));

        SXSSFCell cell = wb.createSheet("s").createRow(0).createCell(0);
        // A date given as epoch milliseconds is written as formatted text.
        SalaryDetailResultExportHelper.parseCellValue(cell, date("2026-01-15").getTime(), "date", false, null);
        assertEquals("2026-01-15", cell.getStringCellValue());
        // Scientific notation is expanded: with the flag set and sign ¥, "1.5E+3" becomes the
        // string ¥1500.
        SalaryDetailResultExportHelper.parseCellValue(cell, "1.5E+3", "amount", true, "¥");
        assertEquals("¥1500", cell.getStringCellValue());
        // The same cell is overwritten each time; without the flag, num is stored as the numeric
        // 12.25.
        SalaryDetailResultExportHelper.parseCellValue(cell, "12.25", "num", false, null);
        assertEquals(12.25, cell.getNumericCellValue());
        wb.dispose();
    }
}

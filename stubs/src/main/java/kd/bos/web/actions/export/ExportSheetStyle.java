// Stand-in for the host platform's export sheet styles: title, required-title (red) and highlighted-text cell styles of a workbook.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final Workbook workbook;

    public ExportSheetStyle(Workbook workbook) {
        this.workbook = workbook;
    }

    public CellStyle getTitleStyle() {
        return titleStyle(IndexedColors.BLACK.getIndex());
    }

    public CellStyle getTitleMustInputStyle() {
        return titleStyle(IndexedColors.RED.getIndex());
    }

    public CellStyle getTextHighLightStyle() {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setWrapText(true);
        return style;
    }

    private CellStyle titleStyle(short color) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        font.setColor(color);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }
}

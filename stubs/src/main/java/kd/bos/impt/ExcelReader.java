// Stand-in for the host platform's Excel reader: reads the first sheet with POI and hands each row to the handler.
package kd.bos.impt;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (text != null && !text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }
}

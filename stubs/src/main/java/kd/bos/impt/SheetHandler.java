// Stand-in for the host platform's spreadsheet row handler: receives each parsed row of a sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** One sheet row: its 0-based number and its non-empty cells as {column index: text}. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}

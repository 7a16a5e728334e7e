// Stand-in for the host platform: receives the rows an ExcelReader reads.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    private int rowCount;

    /** Called once per non-empty row, in order. */
    public abstract void handleRow(ParsedRow row);

    /** Called before the rows with the number of rows in the sheet. */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    /** One row: its 0-based number and its cell texts by 0-based column (blank cells left out). */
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

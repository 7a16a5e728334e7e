// Stand-in for the host platform: reads a workbook and hands its rows to a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Reads the first sheet with POI; each cell as the text it shows. */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            handler.setRowCount(sheet.getLastRowNum() + 1);
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell, evaluator);
                    if (text != null && !text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                if (!data.isEmpty()) {
                    handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
                }
            }
        }
    }
}

package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reads the import template's sheet.
 */
public class CostCfgImportSheetHandler {

    /** Row 0 of the template holds the tips, row 1 the headers. */
    private static final int HEADER_ROW = 1;

    private CostCfgImportSheetHandler() {
    }

    /**
     * The header row's texts as written ("* " marks included), in column order, without trailing
     * blanks; empty when the sheet has no header row.
     */
    public static List<String> getExcelHeader(Sheet sheet) {
        List<String> headers = new ArrayList<>(16);
        // A null sheet or a missing header row gives an empty list, not an exception.
        Row row = sheet == null ? null : sheet.getRow(HEADER_ROW);
        // POI returns -1 from getLastCellNum for a row with no cells.
        if (row == null || row.getLastCellNum() < 0) {
            return headers;
        }
        DataFormatter formatter = new DataFormatter();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            // Missing cells become "" so that each list index matches its column index.
            headers.add(cell == null ? "" : formatter.formatCellValue(cell));
        }
        // Only trailing blank or whitespace-only headers are dropped; blanks in between stay, so
        // positions remain aligned.
        while (!headers.isEmpty() && headers.get(headers.size() - 1).trim().isEmpty()) {
            headers.remove(headers.size() - 1);
        }
        return headers;
    }
}

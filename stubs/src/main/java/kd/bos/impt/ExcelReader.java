/* Stand-in for the host platform: reads a workbook sheet by sheet, row by row, as cell texts. */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        cells.add(formatter.formatCellValue(row.getCell(i)));
                    }
                    handler.row(sheet.getSheetName(), row.getRowNum() + 1, cells);
                }
            }
        }
        handler.end();
    }

    /** Receives the rows: the sheet name, the Excel row number (from 1), the cell texts; then the end. */
    public interface SheetHandler {
        void row(String sheet, int rowNum, List<String> cells);

        void end() throws IOException;
    }
}

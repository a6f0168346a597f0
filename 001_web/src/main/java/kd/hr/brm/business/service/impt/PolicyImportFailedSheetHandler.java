/*
 * Copies into a new workbook the header row of each sheet and those data rows that have log
 * messages, with the joined messages in an extra last column, then uploads the workbook. The
 * messages come from the per-sheet loggers filled during the import, keyed by the row numbers the
 * reader passes in. end must come after all rows, since it writes and closes the workbook.
 */
package kd.hr.brm.business.service.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader.SheetHandler;

/**
 * 有日志的行连同日志(末列)写入新工作簿
 */
public class PolicyImportFailedSheetHandler implements SheetHandler {
    private final ImportContext ctx;
    private final ImportLogger importLogger;
    private final FileService fileService;
    private final Map<String, ImportLogger> importLoggerMap;
    private final XSSFWorkbook workbook = new XSSFWorkbook();

    public PolicyImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService fileService,
            Map<String, ImportLogger> importLoggerMap) {
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.fileService = fileService;
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void row(String sheet, int rowNum, List<String> cells) {
        List<ImportLogger.ImportLog> logs = importLoggerMap.get(sheet).getLogCache().get(rowNum);
        // Row 1 is always kept so each output sheet has its header; data rows without messages are
        // dropped.
        if (rowNum > 1 && (logs == null || logs.isEmpty())) {
            return;
        }
        Sheet out = rowNum == 1 ? workbook.createSheet(sheet) : workbook.getSheet(sheet);
        // Appending at the current row count packs the kept rows together, whatever their numbers
        // in the source.
        Row row = out.createRow(out.getPhysicalNumberOfRows());
        for (int i = 0; i < cells.size(); i++) {
            row.createCell(i).setCellValue(cells.get(i));
        }
        // The header row holds cells.size() + 1 cells, so its last cell number minus one is the
        // error column. Example: four header fields put the messages at index 4, joined with a
        // full-width semicolon.
        row.createCell(rowNum == 1 ? cells.size() : out.getRow(0).getLastCellNum() - 1).setCellValue(rowNum == 1 ? "错误信息"
            : logs.stream().map(ImportLogger.ImportLog::getMessage).collect(Collectors.joining("；")));
    }

    @Override
    public void end() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        importLogger.setFailedFile(fileService.upload("failed/" + ctx.getLogId() + ".xlsx", new ByteArrayInputStream(out.toByteArray())));
    }
}

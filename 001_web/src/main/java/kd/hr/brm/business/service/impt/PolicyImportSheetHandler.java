/*
 * Turns each sheet row into a JSON record keyed by the header fields and queues it for the import
 * under the given url, counting rows in that sheet's logger. Row 1 of a sheet replaces the shared
 * header keys, so rows must arrive with row 1 first. end tells the context that parsing for this
 * url is done.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader.SheetHandler;
import kd.hr.brm.common.enums.PolicyImportEntityEnum;

/**
 * 页签名为页签编码，第 1 行为字段标识，第 2 行起为数据
 */
public class PolicyImportSheetHandler implements SheetHandler {
    private final ImportContext ctx;
    private final String url;
    private final Map<String, ImportLogger> importLoggerMap;
    private List<String> keys;

    public PolicyImportSheetHandler(ImportContext ctx, String url, Map<String, ImportLogger> importLoggerMap) {
        this.ctx = ctx;
        this.url = url;
        this.importLoggerMap = importLoggerMap;
        // Each sheet the enum names has a logger from the start, so a failure met before its rows
        // (an unreadable workbook, say) can still be logged; sheets met later keep theirs.
        for (PolicyImportEntityEnum entity : PolicyImportEntityEnum.values()) {
            importLoggerMap.put(entity.getSheetNum(), new ImportLogger(entity.getSheetNum()));
        }
    }

    @Override
    public void row(String sheet, int rowNum, List<String> cells) {
        if (rowNum == 1) {
            keys = cells;
            // putIfAbsent keeps the loggers already made for the enum sheets.
            importLoggerMap.putIfAbsent(sheet, new ImportLogger(sheet));
            return;
        }
        JSONObject data = new JSONObject();
        // Cells past the header are ignored, and a blank cell leaves its key out, so the checks
        // see that field as missing.
        for (int i = 0; i < cells.size() && i < keys.size(); i++) {
            if (StringUtils.isNotBlank(cells.get(i))) {
                data.put(keys.get(i), cells.get(i).trim());
            }
        }
        ImportLogger logger = importLoggerMap.get(sheet);
        logger.setTotal(logger.getTotal() + 1);
        // queryAllDataBeforeImport later reads the data and sheetNum fields of this record.
        JSONObject row = new JSONObject().fluentPut("rownum", rowNum).fluentPut("sheetNum", sheet).fluentPut("data", data);
        ctx.getDataQueue(url).add(new ImportBillData(row, rowNum, rowNum));
    }

    @Override
    public void end() {
        ctx.setResolveComplete(url);
    }
}

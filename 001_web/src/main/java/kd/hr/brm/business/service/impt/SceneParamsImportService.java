/*
 * Checks a scene row and, if it passes, adds a scene with its number, name and status to the run's
 * scene collection; saveTmp writes that collection to the temporary entity and empties it.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/**
 * 场景导入
 */
public class SceneParamsImportService extends BaseImportService {
    public void build(String importType, int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, Long logId, int batchId) {
        begin(rowNum, rowData, importLogger, allPreData);
        remember(logId, batchId);
        if (required("number", "name") & exists("brm_scene", importType)) {
            rows(allPreData, "sceneColForSave").add(head(newRow("brm_scene", null, null), "sceneAudit"));
        }
    }

    public void saveTmp(Map<String, Object> allPreData) {
        save(allPreData, rows(allPreData, "sceneColForSave"));
    }
}

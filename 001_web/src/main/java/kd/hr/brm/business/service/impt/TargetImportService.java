/*
 * Checks a target row, builds a target with its scene reference and its condition and result
 * fields, and queues it in the run's target collection; saveTmp writes and empties that
 * collection.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;

/**
 * 指标导入
 */
public class TargetImportService extends BaseImportService {
    public void build(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, Long logId, int batchId) {
        begin(rowNum, rowData, importLogger, allPreData);
        remember(logId, batchId);
        // The import type comes from the run options, and uniqueName needs the target name map
        // loaded beforehand.
        if (required("number", "name", "scene") & exists("brm_target", importOption.get("importtype")) & uniqueName("brm_target")
            & refExists("brm_scene", "scene")) {
            DynamicObject target = head(newRow("brm_target", null, null), "targetAudit");
            target.set("scene", ref("brm_scene", "scene"));
            copy(target, "conditions", "result", "elseresult");
            rows(allPreData, "targetColForSave").add(target);
        }
    }

    public void saveTmp(Map<String, Object> allPreData) {
        save(allPreData, rows(allPreData, "targetColForSave"));
    }
}

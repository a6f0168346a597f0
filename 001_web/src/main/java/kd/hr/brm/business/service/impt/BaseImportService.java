/*
 * Shared per-row checks and building steps for the import services. A caller first calls begin
 * with the row, its number, its logger and the run's shared map, so every later check reads that
 * row and logs against that row number. remember then adds the log and batch ids that save writes
 * out. Each check logs a message and returns false on failure, so callers can chain checks with
 * the non-short-circuit & and get every failure of a row logged. Built rows are collected in the
 * shared map, and save writes them to the temporary entity keyed by log id, entity and number.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 导入服务的公共校验与构建，按行进行
 */
public abstract class BaseImportService {
    private static final String PROJECT = "hrmp-brm-business";

    protected Map<String, Object> importOption;
    /**
     * Shared by all rows of a run: existing records per entity, imported numbers, name owners, ids
     * and the collections waiting for save.
     */
    protected Map<String, Object> allPreData;
    protected JSONObject rowData;
    private int rowNum;
    private ImportLogger logger;

    public void setImportOption(Map<String, Object> importOption) {
        this.importOption = importOption;
    }

    protected void begin(int rowNum, JSONObject rowData, ImportLogger logger, Map<String, Object> allPreData) {
        this.rowNum = rowNum;
        this.rowData = rowData;
        this.logger = logger;
        this.allPreData = allPreData;
    }

    protected void remember(Long logId, int batchId) {
        allPreData.put("logId", logId);
        allPreData.put("batchId", batchId);
    }

    /**
     * Always returns false, so a failing check can end with it.
     */
    private boolean fault(String message) {
        logger.log(rowNum, message);
        return false;
    }

    protected boolean required(String... keys) {
        boolean ok = true;
        for (String key : keys) {
            // Every blank key logs its own message, and ok is never set back, so one blank key
            // fails the row.
            if (StringUtils.isBlank(rowData.getString(key))) {
                ok = fault(ResManager.loadKDString("%s 不能为空。", "BaseImportService_0", PROJECT, key));
            }
        }
        return ok;
    }

    /** 新增时编码不能已存在，覆盖时须已存在 */
    protected boolean exists(String entity, Object importType) {
        // Other types such as overridenew pass, and so does a row without a number; the lookup
        // uses the records that queryAllDataBeforeImport loaded.
        String number = rowData.getString("number");
        boolean exist = PolicyDataPreHandler.existing(allPreData, entity).containsKey(number);
        if (number != null && exist && "new".equals(importType)) {
            return fault(ResManager.loadKDString("编码 %s 已存在。", "BaseImportService_1", PROJECT, number));
        }
        if (number != null && !exist && "override".equals(importType)) {
            return fault(ResManager.loadKDString("编码 %s 不存在，无法覆盖。", "BaseImportService_2", PROJECT, number));
        }
        return true;
    }

    protected boolean uniqueName(String entity) {
        String name = rowData.getString("name");
        String number = rowData.getString("number");
        // The name map must already be in allPreData from queryAllPolicyAndTargetName. putIfAbsent
        // claims the name for this number whatever the other checks decide. Example: a stored name
        // N is owned by P1; a row P2 named N gets owner P1 and fails, while a row P1 named N
        // passes.
        String owner = name == null ? null : ((Map<String, String>) allPreData.get("names_" + entity)).putIfAbsent(name, number);
        return owner == null || owner.equals(number) || fault(ResManager.loadKDString("名称 %s 已被编码 %s 使用。", "BaseImportService_3", PROJECT, name, owner));
    }

    protected boolean refExists(String entity, String key) {
        String number = rowData.getString(key);
        // A blank reference passes here and is left to required; otherwise the number must already
        // be stored, or be imported this run as a row of its own entity.
        return number == null || PolicyDataPreHandler.existing(allPreData, entity).containsKey(number)
            || PolicyDataPreHandler.imported(allPreData, entity).contains(number)
            || fault(ResManager.loadKDString("%s %s 不存在，也不在本次导入中。", "BaseImportService_4", PROJECT, key, number));
    }

    /** 编码、名称与状态(需审核为 A，否则 C)；覆盖时沿用已有数据的 id */
    protected DynamicObject head(DynamicObject row, String auditKey) {
        // Matching uses the row's own entity. Copying the stored pk makes the saved data replace
        // that record.
        DynamicObject exist = PolicyDataPreHandler.existing(allPreData, row.getDataEntityType().getName()).get(rowData.getString("number"));
        if (exist != null) {
            row.set("id", exist.getPkValue());
        }
        copy(row, "number", "name");
        if (auditKey != null) {
            // Anything but Boolean.TRUE gives C, including a missing option; setImportOption must
            // run before this line.
            row.set("status", Boolean.TRUE.equals(importOption.get(auditKey)) ? "A" : "C");
        }
        return row;
    }

    protected DynamicObject ref(String entity, String key) {
        DynamicObject ref = PolicyDataPreHandler.existing(allPreData, entity).get(rowData.getString(key));
        // An unknown number yields an unsaved object carrying only that number, and a blank key
        // yields null.
        return ref != null || rowData.getString(key) == null ? ref : newRow(entity, rowData.getString(key), null);
    }

    protected static DynamicObject newRow(String entity, String number, String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        row.set("name", name);
        return row;
    }

    protected void copy(DynamicObject row, String... keys) {
        for (String key : keys) {
            row.set(key, rowData.getString(key));
        }
    }

    protected static DynamicObjectCollection rows(Map<String, Object> allPreData, String key) {
        // Created on first use, so callers can add rows without setting up the key.
        return (DynamicObjectCollection) allPreData.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }

    /** 存入临时存储 brm_importtmp，同一编码只留最后一份 */
    protected static void save(Map<String, Object> allPreData, Collection<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            // Deleting by log id, entity and number before each save keeps only the latest copy
            // when a number is saved again in the same run.
            DeleteServiceHelper.delete("brm_importtmp", new QFilter[] {new QFilter("logid", "=", allPreData.get("logId")),
                new QFilter("entitynumber", "=", entity), new QFilter("number", "=", row.getString("number"))});
            DynamicObject tmp = newRow("brm_importtmp", row.getString("number"), null);
            tmp.set("logid", allPreData.get("logId"));
            tmp.set("batchid", allPreData.get("batchId"));
            tmp.set("entitynumber", entity);
            tmp.set("data", row);
            SaveServiceHelper.save(new DynamicObject[] {tmp});
        }
        // The caller's collection is emptied, so a later save call does not write these rows
        // again.
        rows.clear();
    }
}

/*
 * Loads, before any rows are built, the stored records that the import checks compare against, and
 * keeps them in the run's shared map. queryAllPolicyAndTargetName maps each stored policy and
 * target name to its number. queryAllDataBeforeImport collects the numbers that the parsed rows
 * mention and loads those records per entity. The checks in BaseImportService read them through
 * existing and imported, which create their entries on first use.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导入前查询校验所需的已有数据
 */
public final class PolicyDataPreHandler {
    private PolicyDataPreHandler() {
    }

    public static void queryAllPolicyAndTargetName(Map<String, Object> allPreData) {
        for (String entity : new String[] {"brm_policy_edit", "brm_target"}) {
            Map<String, String> names = new HashMap<>();
            // With no filter, every record is read; when two records share a name, the later one
            // wins.
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "number,name", null)) {
                names.put(row.getString("name"), row.getString("number"));
            }
            allPreData.put("names_" + entity, names);
        }
    }

    public static void queryAllDataBeforeImport(Map<String, Object> allPreData, List<ImportBillData> rows) {
        Map<String, Set<String>> numbers = new HashMap<>();
        for (ImportBillData row : rows) {
            JSONObject data = row.getData().getJSONObject("data");
            // A row's own number belongs to the entity named by its sheet, while the scene and
            // policy columns reference those two entities. Example: a target-sheet row with number
            // T1 and scene S1 adds T1 under brm_target and S1 under brm_scene.
            String[][] refs = {{row.getData().getString("sheetNum"), "number"}, {"brm_scene", "scene"}, {"brm_policy_edit", "policy"}};
            for (String[] ref : refs) {
                if (data.getString(ref[1]) != null) {
                    numbers.computeIfAbsent(ref[0], key -> new HashSet<>()).add(data.getString(ref[1]));
                }
            }
            if (data.getString("number") != null) {
                imported(allPreData, refs[0][0]).add(data.getString("number"));
            }
        }
        numbers.forEach((entity, nums) -> {
            // One load per entity, with all fields, limited to the collected numbers.
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "*", new QFilter[] {new QFilter("number", "in", nums)})) {
                existing(allPreData, entity).put(row.getString("number"), row);
            }
        });
    }

    static Map<String, DynamicObject> existing(Map<String, Object> allPreData, String entity) {
        return (Map<String, DynamicObject>) allPreData.computeIfAbsent(entity, key -> new HashMap<>());
    }

    static Set<String> imported(Map<String, Object> allPreData, String entity) {
        return (Set<String>) allPreData.computeIfAbsent("imported_" + entity, key -> new HashSet<>());
    }
}

/*
 * Builds policy heads, their business-unit and rule entries, and decision tables from the parsed
 * sheets, one row at a time, after the row checks of BaseImportService. Policies live in a map in
 * allPreData keyed by number, so entry rows attach to the same object whatever order the sheets
 * arrive in. The head row fills that object when it is reached. Numbers of accepted policies and
 * rules go into the caller's sets, which RuleExportTransferIdUtil later uses to pick the orgs to
 * check.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;

/**
 * 方案(含业务单元、规则分录)与决策表导入
 */
public class PolicyImportService extends BaseImportService {
    private static final String POLICY = "brm_policy_edit";

    public void buildPolicyForNew(int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
            Map<String, Object> allPreData, Long logId, int batchId) {
        buildPolicy("new", rowNum, rowData, importLogger, currHandlePolicyNums, allPreData, logId, batchId);
    }

    public void buildPolicyForUpdate(int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
            Map<String, Object> allPreData, Long logId, int batchId) {
        buildPolicy("override", rowNum, rowData, importLogger, currHandlePolicyNums, allPreData, logId, batchId);
    }

    public void buildPolicyForUpdateAndNew(int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
            Map<String, Object> allPreData, Long logId, int batchId) {
        buildPolicy("overridenew", rowNum, rowData, importLogger, currHandlePolicyNums, allPreData, logId, batchId);
    }

    private void buildPolicy(String importType, int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
            Map<String, Object> allPreData, Long logId, int batchId) {
        begin(rowNum, rowData, importLogger, allPreData);
        remember(logId, batchId);
        // Single & runs every check so each failing one logs; overridenew passes exists whether or
        // not the number is stored.
        if (required("number", "name", "scene", "policytype") & exists(POLICY, importType) & uniqueName(POLICY) & refExists("brm_scene", "scene")) {
            // head works on the shared policy object, so entries added earlier by bu or rule rows
            // are kept.
            DynamicObject policy = head(policy(rowData.getString("number")), "policyAudit");
            policy.set("scene", ref("brm_scene", "scene"));
            copy(policy, "policytype", "policymode", "orgparam");
            policy.set("enableminfirst", rowData.getBooleanValue("enableminfirst"));
            currHandlePolicyNums.add(rowData.getString("number"));
        }
    }

    public void buildBu(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        begin(rowNum, rowData, importLogger, allPreData);
        if (required("policy", "bu") & refExists(POLICY, "policy")) {
            DynamicObject bu = newRow("buentry", null, null);
            // The org is a fresh object holding the imported number and name, not a stored record;
            // it is resolved by number only when correct data is parsed.
            bu.set("bu", newRow("bos_org", rowData.getString("bu"), rowData.getString("buname")));
            // A bu row read before its policy's head row creates a placeholder policy that the
            // head row later fills.
            policy(rowData.getString("policy")).getDynamicObjectCollection("buentry").add(bu);
        }
    }

    public void buildRule(Map<String, Set<String>> currHandleRuleNumMap, int rowNum, JSONObject rowData, ImportLogger importLogger,
            Map<String, Object> allPreData) {
        begin(rowNum, rowData, importLogger, allPreData);
        if (required("policy", "rulenumber", "rulename") & refExists(POLICY, "policy")) {
            DynamicObject rule = orderAndOrgs(newRow("ruleentry", null, null));
            copy(rule, "rulenumber", "rulename", "filtercondition", "filterresult");
            policy(rowData.getString("policy")).getDynamicObjectCollection("ruleentry").add(rule);
            // Rule numbers are grouped under the policy number, which decides which rule entries
            // have their orgs checked.
            currHandleRuleNumMap.computeIfAbsent(rowData.getString("policy"), key -> new HashSet<>()).add(rowData.getString("rulenumber"));
        }
    }

    public void buildDecisionTab(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, int batchId) {
        begin(rowNum, rowData, importLogger, allPreData);
        // Only the batch id is set here; save reads the log id from allPreData, so an earlier
        // remember call in the run must have stored it.
        allPreData.put("batchId", batchId);
        if (required("policy", "number", "name") & exists("brm_decisiontable", importOption.get("importtype")) & refExists(POLICY, "policy")) {
            // No audit key is passed, so decision tables get no status.
            DynamicObject table = orderAndOrgs(head(newRow("brm_decisiontable", null, null), null));
            table.set("policy", ref(POLICY, "policy"));
            copy(table, "conditions", "results");
            rows(allPreData, "decisionTabForSave").add(table);
        }
    }

    /** 方案留在 allPreData，后续批次的分录仍可加入 */
    public void saveTmp(Map<String, Object> allPreData) {
        // A copy is passed because save clears the collection it is given.
        save(allPreData, new ArrayList<>(((Map<String, DynamicObject>) allPreData.getOrDefault("policyColForSave", new LinkedHashMap<>())).values()));
    }

    public void saveDecisionTabTmp(Map<String, Object> allPreData) {
        save(allPreData, rows(allPreData, "decisionTabForSave"));
    }

    private DynamicObject policy(String number) {
        Map<String, DynamicObject> policies = (Map<String, DynamicObject>) allPreData.computeIfAbsent("policyColForSave", key -> new LinkedHashMap<>());
        // Creates a placeholder with only the number when the policy has not been seen yet.
        return policies.computeIfAbsent(number, key -> newRow(POLICY, key, null));
    }

    /** adminorg 为逗号分隔的编码，adminorgname 为对应的名称 */
    private DynamicObject orderAndOrgs(DynamicObject row) {
        row.set("ruleorder", rowData.getInteger("ruleorder"));
        String[] numbers = StringUtils.split(rowData.getString("adminorg"), ',');
        String[] names = StringUtils.split(rowData.getString("adminorgname"), ',');
        // Names pair with numbers by position, and missing names stay null. Example: adminorg "O1,
        // O2" with adminorgname "Org A" gives O1 named Org A and O2 with no name. A null split
        // adds no orgs.
        for (int i = 0; numbers != null && i < numbers.length; i++) {
            DynamicObject org = newRow("adminorg", null, null);
            org.set("fbasedataid", newRow("haos_adminorghr", numbers[i].trim(), names != null && i < names.length ? names[i].trim() : null));
            row.getDynamicObjectCollection("adminorg").add(org);
        }
        return row;
    }
}

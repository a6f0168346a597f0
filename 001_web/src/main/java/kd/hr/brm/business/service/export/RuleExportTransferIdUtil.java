/*
 * Builds, in the given set, one check record for each organization that the handled import rows
 * point to by number. Business-unit orgs come from the policies whose numbers are in the handled
 * set. Admin orgs come from those policies' handled rules and from every decision table passed in.
 * Each org is then looked up by number in its own entity, to record whether it exists and whether
 * the stored name equals the imported one.
 */
package kd.hr.brm.business.service.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.brm.common.model.RuleImpCorrectData;

/**
 * 按编码解析导入数据引用的基础资料
 */
public class RuleExportTransferIdUtil {
    public void parseNumberForCorrectData(Set<RuleImpCorrectData> allCorrectDataSet, Set<String> currHandlePolicyNums,
            Map<String, Set<String>> currHandleRuleNumMap, DynamicObject[] policies,
            DynamicObject[] targets, DynamicObject[] decisionTabs) {
        // Decision tables need no filter, so they seed the list to which the matching rule entries
        // are later added.
        List<DynamicObject> withOrgs = new ArrayList<>(Arrays.asList(decisionTabs));
        for (DynamicObject policy : policies) {
            String number = policy.getString("number");
            if (currHandlePolicyNums.contains(number)) {
                policy.getDynamicObjectCollection("buentry").forEach(bu -> addCorrectData(allCorrectDataSet, bu.getDynamicObject("bu")));
            }
            // A policy with no handled rules gets an empty set, so none of its rule entries are
            // checked.
            Set<String> ruleNums = currHandleRuleNumMap.getOrDefault(number, Collections.emptySet());
            policy.getDynamicObjectCollection("ruleentry").stream().filter(rule -> ruleNums.contains(rule.getString("rulenumber"))).forEach(withOrgs::add);
        }
        withOrgs.forEach(row -> row.getDynamicObjectCollection("adminorg").forEach(org -> addCorrectData(allCorrectDataSet, org.getDynamicObject("fbasedataid"))));
    }

    private void addCorrectData(Set<RuleImpCorrectData> allCorrectDataSet, DynamicObject value) {
        String name = value.getString("name");
        // One load per org, filtered on number; when several records match, only the first is
        // compared by name, and matched stays null when none is found.
        DynamicObject[] found = BusinessDataServiceHelper.load(value.getDataEntityType().getName(), "number,name",
            new QFilter[] {new QFilter("number", "=", value.getString("number"))});
        allCorrectDataSet.add(new RuleImpCorrectData(value.getDataEntityType().getName(), value.getString("number"), name, found.length > 0,
            found.length > 0 ? Boolean.valueOf(Objects.equals(found[0].getString("name"), name)) : null));
    }
}

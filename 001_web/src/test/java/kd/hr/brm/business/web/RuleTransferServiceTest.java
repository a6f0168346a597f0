/*
 * Checks the rule text that RuleTransferService renders from stored policies, decision table rows
 * and targets. It covers the package line, rule names and annotations, the condition pattern, the
 * escaped JSON and whether an activation group is written. Before each test the example metadata
 * and data are loaded. The test then finds records by fixed id, renders them with a template from
 * getRuleTemplate and asserts on substrings of the output.
 */
package kd.hr.brm.business.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import host.DataStore;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

public class RuleTransferServiceTest {
    @Before
    public void loadData() throws Exception {
        // Reloads the example metadata and data before every test, so the records found by id
        // below start from the scripted values.
        Runner.run(JSON.parseObject("{'metadata':'metadata.json','data':'data.json'}"), Paths.get("../example/scripts"));
    }

    @Test
    public void decisionSetRuleHasConditionsEscapedResultAndAdminOrgConstraint() throws Exception {
        DynamicObject policy = DataStore.find("brm_policy_edit", 1500000000000000301L);
        // The last two arguments are scene then business app. getSimpleKey puts the app first,
        // which gives the package kd.hr.brm.rules.hrcs_salary.
        String text = RuleTransferService.getRuleRuntimeContent(policy, policy.getDynamicObjectCollection("ruleentry").get(0),
            RuleTransferService.getRuleTemplate("/template/rule"), "salary", "hrcs");
        assertTrue(text.startsWith("package kd.hr.brm.rules.hrcs_salary;"));
        assertTrue(text.contains("rule \"rule_1500000000000000311\""));
        assertTrue(text.contains("@ruleName(\"男员工\") @policyMode(\"FullMatch\") @minOrgFirst(\"true\")"));
        // The grouped conditions come first, and the admin org constraint is ANDed after them with
        // isOrIsSub over both orgs.
        assertTrue(text.contains("$input : Map(((this[\"emp.hrpi_employee.gender\"] == \"M\" && this[\"level\"] >= \"P5\"))"
            + " && this[\"emp.hrpi_employee.dept.number\"] isOrIsSub \"01!D01,01!D02\")"));
        // The result JSON sits inside a quoted string. The display value 加薪 "10%" has its quotes
        // escaped once by JSON as \" and again for the string, giving \\\".
        assertTrue(text.contains("\"[{\\\"displayValue\\\":\\\"加薪 \\\\\\\"10%\\\\\\\"\\\",\\\"param\\\":\\\"rate\\\",\\\"value\\\":\\\"0.1\\\"}]\""));
        assertTrue(text.contains("\\\"rExt\\\":{\\\"ruleNumber\\\":\\\"R01\\\",\\\"ruleOrder\\\":\\\"1\\\"},\\\"resultOrgNums\\\":[\\\"01!D01\\\",\\\"01!D02\\\"]"));
        // This FullMatch rule is written without an activation group. The FirstMatch decision
        // table test below expects one.
        assertFalse(text.contains("activation-group"));
    }

    @Test
    public void extJsonEscapesBackslashesAsResultJsonDoes() throws Exception {
        DynamicObject policy = DataStore.find("brm_policy_edit", 1500000000000000301L);
        DynamicObject rule = policy.getDynamicObjectCollection("ruleentry").get(0);
        // A rule number holding a quote and a backslash shows whether the ext JSON gets the same
        // two levels of escaping as the result JSON.
        rule.set("rulenumber", "R\"2\\x");
        String text = RuleTransferService.getRuleRuntimeContent(policy, rule, RuleTransferService.getRuleTemplate("/template/rule"), "salary", "hrcs");
        // R"2\x becomes R\"2\\x in JSON and then R\\\"2\\\\x inside the rule string. Passing text
        // as the message prints the whole output when the check fails.
        assertTrue(text, text.contains("\\\"ruleNumber\\\":\\\"R\\\\\\\"2\\\\\\\\x\\\""));
    }

    @Test
    public void decisionTableRowReadsItsOwnFieldsAndPolicy() throws Exception {
        DynamicObject row = DataStore.find("brm_decisiontable", 1500000000000000321L);
        // This overload is given no scene or app, yet the output holds scene salary and
        // group_hrcs_P002, so both are read from the stored records.
        String text = RuleTransferService.getRuleRuntimeContent(DataStore.find("brm_policy_edit", 1500000000000000302L), row,
            RuleTransferService.getRuleTemplate("/template/rule"));
        assertTrue(text.contains("@policyNumber(\"P002\") @scene(\"salary\")"));
        assertTrue(text.contains("@ruleName(\"高职级津贴\") @policyMode(\"FirstMatch\") @minOrgFirst(\"false\")"));
        // getActGroup joins app hrcs and policy number P002 into group_hrcs_P002.
        assertTrue(text.contains("salience -2\n    activation-group \"group_hrcs_P002\""));
        assertTrue(text.contains("$input : Map((this[\"level\"] == \"P7\"))"));
        // rExt for this row holds only ruleNumber, with no ruleOrder as in the decision set rule.
        assertTrue(text.contains("\\\"rExt\\\":{\\\"ruleNumber\\\":\\\"T01\\\"}}"));
    }

    @Test
    public void targetHasResultAndElseRules() throws Exception {
        DynamicObject target = DataStore.find("brm_target", 1500000000000000501L);
        String text = RuleTransferService.getTargetRuleRuntimeContent(target, RuleTransferService.getRuleTemplate("/template/targetRule"));
        // The result rule and the else rule share these conditions.
        String conditions = "this[\"level\"] >= \"P6\" || this[\"emp.hrpi_employee.dept.number\"] isOrIsSub \"01!D01\"";
        assertTrue(text.contains("rule \"target_1500000000000000501\"\n    @scene(\"salary\") @ruleType(\"targetRule\")"));
        assertTrue(text.contains("Map(" + conditions + ")\n    then\n        results.put(\"targetResult_1500000000000000501\", \"是\");"));
        assertTrue(text.contains("rule \"target_else_1500000000000000501\""));
        // The else rule negates the same conditions and puts 否 under the same targetResult_ key,
        // so the key gets 否 when the conditions fail.
        assertTrue(text.contains("Map(!(" + conditions + "))\n    then\n        results.put(\"targetResult_1500000000000000501\", \"否\");"));
        // With scene "scene" and app "app" passed explicitly, the text may differ from the default
        // only in the package and the @scene value.
        assertEquals(text.replace("hrcs_salary", "app_scene").replace("\"salary\"", "\"scene\""),
            RuleTransferService.getTargetRuleRuntimeContent(target, RuleTransferService.getRuleTemplate("/template/targetRule"), "scene", "app"));
    }
}

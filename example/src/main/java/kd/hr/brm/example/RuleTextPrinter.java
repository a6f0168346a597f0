/*
 * Renders rule text for JSON scripts named on the command line. Each script is handed to
 * Runner.run together with its own folder, which empties the store and reloads it with the
 * script's metadata and rows before the print items are read. Each item loads its rows by id and
 * fills a template through RuleTransferService. Runner.say then sends the text both to standard
 * output and to Runner.output().
 */
package kd.hr.brm.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;

/**
 * Prints rule text. A script's "metadata" and "data" are loaded as the runner does, then each item of its
 * "print" is rendered: {"policy": id, "rule": id} a rule of a decision-set policy, {"decisiontable": id} a
 * decision-table row, {"target": id} a target.
 */
public final class RuleTextPrinter {
    private RuleTextPrinter() {
    }

    public static void main(String[] args) throws IOException, TemplateException {
        // Scripts run one after another, and each run empties the store first, so an item can only
        // name rows that its own script loaded.
        for (String arg : args) {
            Path path = Paths.get(arg);
            JSONObject script = JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            Runner.run(script, path.toAbsolutePath().getParent());
            for (Object item : script.getJSONArray("print")) {
                print((JSONObject) item);
            }
        }
    }

    /**
     * The keys are tried in a fixed order. An item with target counts as a target even if it also
     * has policy, and an item with neither target nor decisiontable is read as a policy rule.
     */
    public static void print(JSONObject item) throws IOException, TemplateException {
        if (item.containsKey("target")) {
            Runner.say(RuleTransferService.getTargetRuleRuntimeContent(load("brm_target", item.get("target")),
                RuleTransferService.getRuleTemplate("/template/targetRule")));
        } else if (item.containsKey("decisiontable")) {
            DynamicObject row = load("brm_decisiontable", item.get("decisiontable"));
            DynamicObject policy = load("brm_policy_edit", row.getDynamicObject("policy").getPkValue());
            Runner.say(RuleTransferService.getRuleRuntimeContent(policy, row, RuleTransferService.getRuleTemplate("/template/rule")));
        } else {
            DynamicObject policy = load("brm_policy_edit", item.get("policy"));
            // Ids are compared as strings, so a rule given as a JSON number or as a string both
            // match. When nothing matches, the rule passed on is null.
            DynamicObject rule = policy.getDynamicObjectCollection("ruleentry").stream()
                .filter(row -> String.valueOf(row.getPkValue()).equals(item.getString("rule"))).findFirst().orElse(null);
            Runner.say(RuleTransferService.getRuleRuntimeContent(policy, rule, RuleTransferService.getRuleTemplate("/template/rule"),
                policy.getString("scene.number"), policy.getString("bizappid.number")));
        }
    }

    /**
     * Takes the first row of the query, so the id must exist in the store; an empty result fails
     * with ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter("id", "=", id)})[0];
    }
}

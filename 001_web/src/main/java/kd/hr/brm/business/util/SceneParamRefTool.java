/*
 * Finds where a scene parameter path is used by policy rules or decision tables, appending one
 * message line per use to the caller's buffer. Input parameters are looked for in conditions, and
 * any other ioType in results, using the items RuleTransferTool produces. Policies must carry the
 * rule entry fields that queryDefaultResultsPolicy loads, and tables need their policy reference
 * for its name.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 场景参数引用检查：政策规则、决策表是否使用了参数
 */
public final class SceneParamRefTool {
    private SceneParamRefTool() {
    }

    /**
     * 查询场景下的政策(含规则分录)
     */
    public static DynamicObject[] queryDefaultResultsPolicy(Long sceneId) {
        return BusinessDataServiceHelper.load("brm_policy_edit",
            "id,number,name,policytype,ruleentry.rulenumber,ruleentry.rulename,ruleentry.filtercondition,ruleentry.filterresult",
            new QFilter[] {new QFilter("scene.id", "=", sceneId)});
    }

    /**
     * 参数路径(或其下级路径)是否被政策规则或决策表使用：输入参数查条件，输出参数查结果；使用处写入errorMsg
     */
    public static boolean isReferred(Long sceneId, String paramPath, DynamicObject[] policies, DynamicObject[] decisionTabs,
        String ioType, StringBuilder errorMsg) {
        boolean input = "input".equals(ioType);
        boolean referred = false;
        for (DynamicObject policy : policies) {
            for (DynamicObject rule : policy.getDynamicObjectCollection("ruleentry")) {
                // Every matching rule is reported, not only the first, and each message ends with
                // CRLF.
                if (uses(input ? rule.getString("filtercondition") : rule.getString("filterresult"), input, paramPath)) {
                    errorMsg.append(String.format(ResManager.loadKDString("政策“%1$s”的规则“%2$s”使用了参数%3$s。", "SceneParamRefTool_0",
                        "hrmp-brm-business"), policy.getString("name"), rule.getString("rulename"), paramPath)).append("\r\n");
                    referred = true;
                }
            }
        }
        for (DynamicObject table : decisionTabs) {
            if (uses(input ? table.getString("conditions") : table.getString("results"), input, paramPath)) {
                // policy.name needs the table loaded with its policy reference, as
                // queryDecisionTabs does.
                errorMsg.append(String.format(ResManager.loadKDString("政策“%1$s”的决策表规则“%2$s”使用了参数%3$s。", "SceneParamRefTool_1",
                    "hrmp-brm-business"), table.getString("policy.name"), table.getString("name"), paramPath)).append("\r\n");
                referred = true;
            }
        }
        return referred;
    }

    private static boolean uses(String json, boolean input, String paramPath) {
        JSONArray items = input ? RuleTransferTool.transferConditionJson(json) : RuleTransferTool.transferResultJson(json);
        for (int i = 0; i < items.size(); i++) {
            String param = items.getJSONObject(i).getString("param");
            // A path matches itself and its children only: emp.age matches emp.age and
            // emp.age.year but not emp.ageGroup.
            if (param != null && (param.equals(paramPath) || param.startsWith(paramPath + "."))) {
                return true;
            }
        }
        return false;
    }
}

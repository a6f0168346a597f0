/*
 * Turns policy, rule-design and target-rule dynamic objects into rule text by filling FreeMarker
 * templates with parameter maps. Templates come from one shared Configuration that is created
 * lazily on first use of getRuleTemplate, through the synchronized init, and reads from the
 * /RuleTemplate classpath directory. Each public getRuleRuntimeContent or
 * getTargetRuleRuntimeContent overload builds a map (ordinary rules from a policy plus a rule
 * design, target rules from a target design alone) and hands it with a caller-supplied template to
 * transRule, which renders it to a string. Condition and result JSON are converted by
 * RuleTransferTool, and package, rule and map-key names come from RuleNamesTool.
 */
package kd.hr.brm.business.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.util.RuleTransferTool;
import kd.hr.brm.common.tools.RuleNamesTool;

/**
 * 规则转换服务
 */
public class RuleTransferService {

    /**
     * 模板文件配置项初始化加载
     */
    private volatile static Configuration ruleTempCfg = null;

    /**
     * 政策模式
     */
    private static final String POLICY_MODE = "policyMode";
    /**
     * 政策id
     */
    private static final String POLICY_ID = "policyId";

    private final static Log LOGGER = LogFactory.getLog(RuleTransferService.class);

    /**
     * Passed to setClassForTemplateLoading, so templates are looked up on the classpath under this
     * directory; the leading slash makes the path absolute rather than relative to this class's
     * package.
     */
    private static final String TEMPLATE_ROOT_DIR = "/RuleTemplate";

    /**
     * 加锁控制线程安全
     */
    public synchronized static void init() {
        // Checked again under the class lock so that a thread that waited while another thread
        // initialized finds the configuration set and does not build a second one.
        if (ruleTempCfg == null) {
            initRuleTransferUtil();
        }
    }

    /**
     * 模板文件配置项初始化加载
     */
    @SuppressWarnings("deprecation")
    private static void initRuleTransferUtil() {
        LOGGER.info("template init start...");
        // Both the configuration and its object wrapper are pinned to the 2.3.22 compatibility
        // level, so template behaviour does not shift when the FreeMarker library is upgraded.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_22);
        cfg.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_22));
        cfg.setClassForTemplateLoading(RuleTransferService.class, TEMPLATE_ROOT_DIR);
        // Published only once configured, so a thread on the unlocked fast path never sees it half set.
        ruleTempCfg = cfg;
    }

    /**
     * 获取模板文件
     * 
     * @param templateName 模板文件名称
     * @return 模板文件
     * @throws IOException
     */
    public static Template getRuleTemplate(String templateName) throws IOException {
        // 判断模板配置项是否存在，不存在初始化
        if (ruleTempCfg == null) {
            // The unlocked null check lets calls skip the class lock once the configuration
            // exists; the field is volatile, so the reference written by init is visible to this
            // thread.
            init();
        }
        // The name is resolved under /RuleTemplate; an unknown name surfaces as an IOException
        // (FreeMarker's not-found exception extends it).
        return ruleTempCfg.getTemplate(templateName);
    }

    /**
     * 获取规则条件结果参数
     *
     * @param sceneNumber 业务场景
     * @param bizAppNumber 业务应用
     * @param policyDy 政策动态对象
     * @param ruleDesign 规则动态对象
     * @return 规则参数封装Map对象
     */
    private static Map<String, Object> getRuleValueMap(String sceneNumber, String bizAppNumber, DynamicObject policyDy,
        DynamicObject ruleDesign) {
        // Decision-set rules take the scene and application numbers from the caller rather than
        // from the policy object.
        return getRuleValueMap(policyDy, ruleDesign, "decision_set", sceneNumber, bizAppNumber);
    }

    /**
     * 获取规则条件结果参数
     * 
     * @param policyDy 政策动态对象
     * @param ruleDesign 规则动态对象
     * @return 规则参数封装Map对象
     */
    private static Map<String, Object> getRuleValueMap(DynamicObject policyDy, DynamicObject ruleDesign) {
        // Decision-table rules read the scene and application numbers from the policy's own scene
        // and bizappid references.
        return getRuleValueMap(policyDy, ruleDesign, "decision_table", policyDy.getString("scene.number"),
            policyDy.getString("bizappid.number"));
    }

    /**
     * 获取规则条件结果参数
     * 
     * @param policyDy 政策动态对象
     * @param ruleDesign 规则动态对象
     * @return 规则参数封装Map对象
     */
    private static Map<String, Object> getRuleValueMap(DynamicObject policyDy, DynamicObject ruleDesign,
        String policyType, String sceneNumber, String bizAppNumber) {
        // 封装模板所用参数Map对象
        Map<String, Object> ruleValueMap = Maps.newHashMapWithExpectedSize(16);
        // 政策模式
        String policyMode = policyDy.getString("policymode");
        // 规则名称
        String ruleDisName;
        String ruleNumber;
        // 规则条件
        String conditions;
        // 规则结果
        String results;
        // Any policyType other than "decision_set" takes the else branch and reads the
        // decision-table field names.
        if ("decision_set".equals(policyType)) {
            ruleDisName = ruleDesign.getString("rulename");
            ruleNumber = ruleDesign.getString("rulenumber");
            conditions = ruleDesign.getString("filtercondition");
            results = ruleDesign.getString("filterresult");
        }
        else {
            ruleDisName = ruleDesign.getString("name");
            ruleNumber = ruleDesign.getString("number");
            conditions = ruleDesign.getString("conditions");
            results = ruleDesign.getString("results");
        }

        // 行政组织优先分配模式
        boolean minOrgFirst = policyDy.getBoolean("enableminfirst");
        // 政策编号
        ruleValueMap.put("policyNumber", policyDy.getString("number"));
        // 业务场景
        ruleValueMap.put("scene", sceneNumber);
        // Ordinary rules are tagged "rule", while getTargetRuleValueMap uses "targetRule", letting
        // one template branch on the kind.
        ruleValueMap.put("ruleType", "rule");
        ruleValueMap.put("checkId", policyDy.getPkValue().toString());
        // The package name is derived from the application and scene pair, so every rule built for
        // the same pair lands in the same package.
        ruleValueMap.put("packageName", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(bizAppNumber, sceneNumber)));
        // 规则名称
        ruleValueMap.put("ruleDesignId", ruleDesign.getPkValue().toString());
        // ruleOrder always goes into the template map but is copied into the rule extension JSON
        // only when organization-first mode is on.
        ruleValueMap.put("ruleOrder", ruleDesign.getString("ruleorder"));
        ruleValueMap.put("ruleDisName", ruleDisName);
        ruleValueMap.put("ruleDrlName", RuleNamesTool.getRuleDrlName(ruleDesign.getPkValue().toString()));
        ruleValueMap.put("minOrgFirst", minOrgFirst);
        ruleValueMap.put("actGroup", RuleNamesTool.getActGroup(bizAppNumber, policyDy.getString("number")));

        JSONObject extJSONObj = new JSONObject();
        JSONObject policyExtJSONObj = new JSONObject();
        // 若启用行政组织优先分配模式 政策模式强制为FullMatch
        if (policyDy.getBoolean("enableminfirst")) {
            policyExtJSONObj.put(POLICY_MODE, "FullMatch");
            ruleValueMap.put("policyMode", "FullMatch");
        }
        else {
            policyExtJSONObj.put(POLICY_MODE, policyMode);
            ruleValueMap.put("policyMode", policyMode);
        }
        // policyId is the policy's "id" field read as a string, while checkId above uses the
        // primary-key value.
        policyExtJSONObj.put(POLICY_ID, policyDy.getString("id"));

        JSONObject ruleExtJSONObj = new JSONObject();
        ruleExtJSONObj.put("ruleNumber", ruleNumber);
        if (policyDy.getBoolean("enableminfirst")) {
            ruleExtJSONObj.put("ruleOrder", ruleDesign.getString("ruleorder"));
        }
        // The extension JSON ends up shaped like
        // {"pExt":{"policyMode":"FullMatch","policyId":"1"},"rExt":{"ruleNumber":"R1","ruleOrder":"2"},"resultOrgNums":[...]},
        // with ruleOrder and resultOrgNums present only in organization-first mode.
        extJSONObj.put("pExt", policyExtJSONObj);
        extJSONObj.put("rExt", ruleExtJSONObj);

        JSONArray params = RuleTransferTool.transferConditionJson(conditions);
        // An empty condition array leaves "params" absent from the map rather than empty, unlike
        // target rules, which always set it.
        if (!params.isEmpty()) {
            ruleValueMap.put("params", params);
        }
        JSONArray resultArray = RuleTransferTool.transferResultJson(results);
        // 将对象序列化并转义
        ruleValueMap.put("resultJSONStr", escapeJson(resultArray.toString()));

        if (minOrgFirst) {
            String adminOrgField = policyDy.getString("orgparam");
            if (StringUtils.isNotEmpty(adminOrgField)) {
                // Replaces the last path segment with "number", e.g. "emp.adminorg.id" becomes
                // "emp.adminorg.number"; a null or empty value is stored unchanged, and a
                // non-empty value without a dot makes lastIndexOf return -1, so substring throws.
                adminOrgField = adminOrgField.substring(0, adminOrgField.lastIndexOf(".")) + ".number";
            }
            ruleValueMap.put("adminOrgField", adminOrgField);
            // Organization matching uses the is-or-is-subordinate operator, so the listed
            // organizations match together with their subordinate ones.
            ruleValueMap.put("adminOrgOpt", RuleOperatorEnum.IS_OR_IS_SUB.getValue());
            // Collects the base-data ids of the organizations picked on the rule's adminorg
            // multi-select entries.
            List<Long> adminOrgIds = ruleDesign.getDynamicObjectCollection("adminorg").stream()
                .map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            Map<String, String> result = RuleEngineHelper.getStructNumber(adminOrgIds);
            // 输出字符串
            List<String> numberList = new ArrayList<>(result.values());
            // Numbers are joined in the order the returned map yields its values, e.g. A01 and A02
            // become "A01,A02"; an empty selection gives "".
            String adminOrgValue = Joiner.on(",").join(numberList);
            ruleValueMap.put("adminOrgValue", adminOrgValue);
            ruleValueMap.put("adminOrgValueType", "2");
            // The same number list is placed in the extension JSON so it is carried with the
            // rule's results.
            extJSONObj.put("resultOrgNums", numberList);
        }
        // Serialized only after the organization block, because that block may add resultOrgNums
        // to extJSONObj.
        ruleValueMap.put("extJSONStr", escapeJson(extJSONObj.toString()));
        return ruleValueMap;
    }

    /**
     * Escapes JSON for a string literal of the rule text. Backslashes are doubled before quotes are
     * escaped; in the reverse order the backslashes added for the quotes would be doubled again.
     * Example: a"b\c becomes a\"b\\c.
     */
    private static String escapeJson(String json) {
        // replaceAll takes a regex and a replacement string: "\\\\" matches one backslash and
        // "\\\\\\\\" writes two, while "\\\\\"" writes a backslash before each quote.
        return json.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
    }

    /**
     * 获取目标规则条件结果参数
     * 
     * @param targetDesign 目标规则动态对象
     * @return 规则参数封装Map对象
     */
    private static Map<String, Object> getTargetRuleValueMap(DynamicObject targetDesign) {
        // 业务场景
        DynamicObject scene = targetDesign.getDynamicObject("scene");
        // Scene and bizapp must be set on the target design; a null reference fails here with a
        // NullPointerException before any map is built.
        String sceneNumber = scene.getString("number");
        // 业务应用
        DynamicObject bizApp = targetDesign.getDynamicObject("bizapp");
        String bizAppNumber = bizApp.getString("number");
        return getTargetRuleValueMap(targetDesign, sceneNumber, bizAppNumber);
    }

    /**
     * 获取目标规则条件结果参数
     *
     * @param targetDesign 目标规则动态对象
     * @param sceneNumber 业务场景编码
     * @param bizAppNumber 业务应用编码
     * @return 规则参数封装Map对象
     */
    private static Map<String, Object> getTargetRuleValueMap(DynamicObject targetDesign, String sceneNumber,
        String bizAppNumber) {
        // 封装模板所用参数Map对象
        Map<String, Object> ruleValueMap = Maps.newHashMapWithExpectedSize(16);

        ruleValueMap.put("scene", sceneNumber);
        // Target rules have no policy, so they always use FullMatch.
        ruleValueMap.put("policyMode", "FullMatch");
        ruleValueMap.put("ruleType", "targetRule");
        ruleValueMap.put("checkId", targetDesign.getPkValue().toString());
        ruleValueMap.put("packageName", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(bizAppNumber, sceneNumber)));
        ruleValueMap.put("ruleDrlName", RuleNamesTool.getTargetRuleDrlName(targetDesign.getPkValue().toString()));
        // The then-rule and else-rule names both derive from the target's primary key, so each
        // target gets its own pair.
        ruleValueMap.put("ruleElseName", RuleNamesTool.getTargetRuleElseName(targetDesign.getPkValue().toString()));
        String conditions = targetDesign.getString("conditions");
        JSONArray params = RuleTransferTool.transferConditionJson(conditions);
        // Unlike ordinary rules, params is stored even when the converted array is empty.
        ruleValueMap.put("params", params);
        ruleValueMap.put("resultFieldName", RuleNamesTool.getTargetMapKey(targetDesign.getPkValue().toString()));
        ruleValueMap.put("resultFieldValue", RuleTransferTool.transferTargetResult(targetDesign));
        // The result and else branches share one map key, so whichever branch fires writes the
        // same entry.
        ruleValueMap.put("elseFieldName", RuleNamesTool.getTargetMapKey(targetDesign.getPkValue().toString()));
        ruleValueMap.put("elseFieldValue", RuleTransferTool.transferTargetElse(targetDesign));
        return ruleValueMap;
    }

    /**
     * 转换规则文件
     * 
     * @param paramValues 模板参数
     * @param template 转换模板
     * @return 规则文件内容
     * @throws IOException
     * @throws TemplateException
     */
    private static String transRule(Map<String, Object> paramValues, Template template)
        throws IOException, TemplateException {
        Writer writer = null;
        try {
            writer = new StringWriter();
            // 生成模板文件
            template.process(paramValues, writer);
            // The result is the whole rendered text; if process throws, the exception propagates
            // and the finally block still closes the writer.
            return writer.toString();
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * 获取规则文件内容
     * 
     * @param policyDy 政策动态对象
     * @param ruleDesign 规则动态对象
     * @param template 规则模板
     * @return 规则文件内容
     * @throws IOException
     * @throws TemplateException
     */
    public static String getRuleRuntimeContent(DynamicObject policyDy, DynamicObject ruleDesign, Template template,
        String sceneNum, String appNum) throws IOException, TemplateException {
        // 获取规则文件参数
        Map<String, Object> ruleValueMap = getRuleValueMap(sceneNum, appNum, policyDy, ruleDesign);
        // 生成规则文件
        return transRule(ruleValueMap, template);
    }

    /**
     * 获取规则文件内容
     * 
     * @param policyDy 政策动态对象
     * @param ruleDesign 规则动态对象
     * @param template 规则模板
     * @return 规则文件内容
     * @throws IOException
     * @throws TemplateException
     */
    public static String getRuleRuntimeContent(DynamicObject policyDy, DynamicObject ruleDesign, Template template)
        throws IOException, TemplateException {
        // 获取规则文件参数
        Map<String, Object> ruleValueMap = getRuleValueMap(policyDy, ruleDesign);
        // 生成规则文件
        return transRule(ruleValueMap, template);
    }

    /**
     * 获取目标规则文件内容
     *
     * @param targetDesign 目标规则动态对象
     * @param template 规则模板
     * @return 规则文件内容
     */
    public static String getTargetRuleRuntimeContent(DynamicObject targetDesign, Template template)
        throws IOException, TemplateException {
        // 获取规则文件参数
        Map<String, Object> targetValueMap = getTargetRuleValueMap(targetDesign);
        // 生成规则文件
        return transRule(targetValueMap, template);
    }

    /**
     * 获取目标规则文件内容
     * 
     * @param targetDesign 目标规则动态对象
     * @param template 规则模板
     * @param sceneNumber 业务场景编码
     * @param bizAppNumber 业务应用编码
     * @return 规则文件内容
     * @throws IOException
     * @throws TemplateException
     */
    public static String getTargetRuleRuntimeContent(DynamicObject targetDesign, Template template,
        String sceneNumber, String bizAppNumber) throws IOException, TemplateException {
        // 获取规则文件参数
        Map<String, Object> targetValueMap = getTargetRuleValueMap(targetDesign, sceneNumber, bizAppNumber);
        // 生成规则文件
        return transRule(targetValueMap, template);
    }

}

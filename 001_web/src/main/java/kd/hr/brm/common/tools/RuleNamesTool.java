/*
 * Builds the names written into generated rule text by joining fixed prefixes to the given numbers
 * and ids. Only getSimpleKey also rewrites characters.
 */
package kd.hr.brm.common.tools;

/**
 * 规则文件中的命名：包名、规则名、激活组与指标结果键，各类名称前缀不同
 */
public final class RuleNamesTool {
    private RuleNamesTool() {
    }

    /**
     * 业务应用与场景组成的键，只含字母、数字与下划线
     */
    public static String getSimpleKey(String bizAppNumber, String sceneNumber) {
        // \W matches any character other than an ASCII letter, digit or underscore, so "hr-cs" and
        // "salary" give "hr_cs_salary". A null part becomes the text "null".
        return (bizAppNumber + "_" + sceneNumber).replaceAll("\\W", "_");
    }

    public static String getPackageDefaultName(String simpleKey) {
        return "kd.hr.brm.rules." + simpleKey;
    }

    public static String getRuleDrlName(String ruleDesignId) {
        return "rule_" + ruleDesignId;
    }

    public static String getActGroup(String bizAppNumber, String policyNumber) {
        return "group_" + bizAppNumber + "_" + policyNumber;
    }

    public static String getTargetRuleDrlName(String targetId) {
        return "target_" + targetId;
    }

    public static String getTargetRuleElseName(String targetId) {
        return "target_else_" + targetId;
    }

    public static String getTargetMapKey(String targetId) {
        return "targetResult_" + targetId;
    }
}

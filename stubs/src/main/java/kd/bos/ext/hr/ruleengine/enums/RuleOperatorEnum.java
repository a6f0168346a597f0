/* Stand-in for the host platform: the operators of rule conditions; the value is the operator in the rule text. */
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    EQUAL("==", "等于"),
    NOT_EQUAL("!=", "不等于"),
    GREATER(">", "大于"),
    GREATER_EQUAL(">=", "大于等于"),
    LESS("<", "小于"),
    LESS_EQUAL("<=", "小于等于"),
    CONTAINS("contains", "包含"),
    IS_OR_IS_SUB("isOrIsSub", "等于或下级");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The operator with this value; null when there is none. */
    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }
}

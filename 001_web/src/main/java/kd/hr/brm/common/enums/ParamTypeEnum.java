/*
 * Lists the scene parameter types, each with the lower-case text that getValue returns.
 */
package kd.hr.brm.common.enums;

/**
 * 场景参数类型
 */
public enum ParamTypeEnum {
    STRING("string"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    BOOLEAN("boolean"),
    DATE("date"),
    ENUM("enum"),
    BASEDATA("basedata"),
    DYNAMICOBJECT("dynamicobject");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
